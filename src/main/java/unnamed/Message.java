package unnamed;

/**
 * A one-way message for the Messenger: a command and its fields.
 */
public final class Message {
	public final short command;
	public final AccountTable fields = new AccountTable();

	public Message(short command) {
		this.command = command;
	}

	public void setField(int field, Object value) {
		this.fields.put(field, value);
	}
}
