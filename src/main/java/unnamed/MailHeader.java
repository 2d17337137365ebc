package unnamed;

import java.util.Date;

/**
 * What a folder list shows of a mail. localId is the header's record id in its folder's header
 * store, mailId the body's record id in the folder's mail store.
 */
public final class MailHeader {
	public Date date;
	public String subject;
	public short folderId;
	public short localId;
	public short mailId;
	public boolean unread;
	public boolean deleted;
	public boolean toMe;
	public boolean fromMe;
	public byte downloadStatus;
	public byte flagStatus;
	public byte operation;

	public MailHeader(short folderId) {
		this.folderId = folderId;
		this.date = new Date(0);
		this.subject = "";
	}

	public MailHeader(MailMessage md, short mailId, short localId) {
		this.folderId = (short) md.getInt(MailFields.FOLDER_ID, -1);
		this.date = md.getDate();
		this.subject = md.getSubject();
		this.unread = md.isUnread();
		this.mailId = mailId;
		this.localId = localId;
	}

	public ItemId getItemId() {
		return new ItemId(this.localId, this.folderId, -1);
	}
}
