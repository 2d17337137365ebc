package unnamed;

/**
 * An error of the relay protocol: a category, the status that caused it and an optional message.
 * Error replies carry it in field 4.
 */
public final class ProtocolException extends Exception {
	public final String category;
	public final Status status;

	public ProtocolException(String category, Status status) {
		this(category, status, null);
	}

	public ProtocolException(String category, Status status, String message) {
		super(message);
		this.category = category;
		this.status = status;
	}

	public String toString() {
		return this.category + " " + this.status + (getMessage() == null ? "" : " " + getMessage());
	}
}
