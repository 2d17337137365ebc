package unnamed;

/**
 * A mail attachment that still refers to a local file, by the file: URL it had when this was made.
 */
public final class Attachment {
	private final String url;

	public Attachment(AccountTable attachment) {
		this.url = attachment.getString(MailFields.ATTACHMENT_NAME, null);
	}

	public String getUrl() {
		return this.url;
	}

	public String getName() {
		return this.url.substring(this.url.lastIndexOf('/') + 1);
	}
}
