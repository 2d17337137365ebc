package unnamed;

/**
 * The data of one synchronized item: a table of fields.
 */
public class EntryData {
	public final AccountTable fields;

	public EntryData(AccountTable fields) {
		this.fields = fields;
	}
}
