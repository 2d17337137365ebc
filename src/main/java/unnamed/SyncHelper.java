package unnamed;

/**
 * The sync view of a mail or a folder: its folder id and flags. Changing the folder id of a mail
 * changes the mail itself.
 */
public final class SyncHelper {
	private final MailMessage mail;
	private final Folder folder;

	public SyncHelper(MailMessage mail) {
		this.mail = mail;
		this.folder = null;
	}

	public SyncHelper(FolderBase folder) {
		this.mail = null;
		this.folder = (Folder) folder;
	}

	public int getFolderId() {
		return this.mail != null ? this.mail.getInt(MailFields.FOLDER_ID, -1) : this.folder.folderId;
	}

	public void setFolderId(int folderId) {
		if (this.mail != null) {
			this.mail.set(MailFields.FOLDER_ID, new Integer(folderId));
		} else {
			this.folder.folderId = (short) folderId;
		}
	}

	public ItemFlags getFlags() {
		return new ItemFlags(this.mail != null && this.mail.isUnread());
	}
}
