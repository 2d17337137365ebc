package unnamed;

/**
 * Field keys of a mail's table, and of each attachment's table.
 */
public final class MailFields {
	public static final int FOLDER_ID = 1;
	public static final int DATE = 2;
	public static final int SUBJECT = 3;
	public static final int BODY = 4;
	public static final int UNREAD = 5;
	public static final int DRAFT = 6;
	public static final int SENDERS = 7;
	public static final int ATTACHMENTS = 8;
	// recipients of kind k are at RECIPIENTS + k (0 to, 1 cc), comma separated
	public static final int RECIPIENTS = 10;

	public static final int ATTACHMENT_NAME = 1;
	public static final int ATTACHMENT_DATA = 2;
}
