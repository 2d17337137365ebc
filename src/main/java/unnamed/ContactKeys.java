package unnamed;

/**
 * Contacts are tables with the name in field 1 and the mail address in field 2. The cache key
 * is the mail address in lower case, or the name when there is none.
 */
public final class ContactKeys {
	public static String keyOf(AccountTable contact) {
		return contact.getString(2, contact.getString(1, "")).toLowerCase();
	}
}
