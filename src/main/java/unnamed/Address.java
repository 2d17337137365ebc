package unnamed;

/**
 * An endpoint address in the text form [user@]host[:port][/accountId]. The relay's own address
 * is host:port; an account reached through the relay adds /accountId.
 */
public final class Address {
	private final String text;

	public Address(String text) {
		this.text = text;
	}

	public int getAccountId() {
		int slash = this.text.indexOf('/');
		try {
			return slash < 0 ? 0 : Integer.parseInt(this.text.substring(slash + 1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// host[:port] without user and account id
	public String getHost() {
		int slash = this.text.indexOf('/');
		String host = slash < 0 ? this.text : this.text.substring(0, slash);
		return host.substring(host.indexOf('@') + 1);
	}

	public boolean isSameHost(Address other) {
		return other != null && getHost().equals(other.getHost());
	}

	public boolean equals(Object other) {
		return other instanceof Address && ((Address) other).text.equals(this.text);
	}

	public int hashCode() {
		return this.text.hashCode();
	}

	public String toString() {
		return this.text;
	}
}
