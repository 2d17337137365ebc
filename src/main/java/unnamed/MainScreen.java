/*
 * Builds one implicit list on each refresh: the active account's folders come first, one item
 * each, then up to a page of headers from the folder at folderIndex. Selecting an item below the
 * folder count switches folders. A header item, or a missing account or storage, leaves the list
 * as it is or empty. The most recently constructed screen is kept statically so that the static
 * refresh, reset and showAlert reach it.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The main screen: the active account's folders with their unread counts, then the headers of the
 * shown folder (the Inbox at first), newest first. Selecting a folder shows its mail.
 */
public final class MainScreen extends ResourceListener implements CommandListener {
	private static final int PAGE = 10;
	private static MainScreen instance;
	private final Z7Socrates app;
	private final Command exit = new Command(Strings.get("command.exit"), Command.EXIT, 1);
	private Account account;
	private AttachmentUpload upload;
	private int folderCount;

	public MainScreen(Z7Socrates app) {
		super(Strings.get("app.title"));
		this.app = app;
		instance = this;
		addCommand(this.exit);
		setCommandListener(this);
	}

	public static MainScreen getInstance() {
		return instance;
	}

	/**
	 * Does nothing until a screen has been constructed.
	 */
	public static void refresh() {
		if (instance != null) instance.refresh(0);
	}

	// forgets the upload shown in the title
	public static void reset() {
		if (instance != null) {
			instance.upload = null;
			instance.refresh(0);
		}
	}

	public static void showAlert(AlertMessage alert) {
		Z7Socrates.showAlert(alert, instance);
	}

	public Account getAccount() {
		return this.account;
	}

	public void attach(AttachmentUpload upload) {
		this.upload = upload;
		refresh(0);
	}

	public synchronized void refresh(int position) {
		// The account is read again on every refresh, so a switch of active account shows up at
		// the next change event.
		this.account = Z7Socrates.getBusinessSoup().accounts.getActiveAccount();
		deleteAll();
		if (this.account == null || this.account.getStorage() == null) {
			return;
		}
		AccountDataCache storage = this.account.getStorage();
		String title = this.account.name;
		if (this.account.getUnreadCount() > 0) {
			title += " [" + this.account.getUnreadCount() + "]";
		}
		// progress only while the upload is under way, that is registered with its service
		if (this.upload != null && this.upload.service.uploadTasks.items.contains(this.upload)) {
			title += " (" + this.upload.progress + "%)";
		}
		setTitle(title);
		this.folderCount = storage.folders.size();
		for (int i = 0; i < this.folderCount; i++) {
			Folder f = storage.getFolder(i);
			append(f.getName() + (f.unreadCount > 0 ? " (" + f.unreadCount + ")" : ""), null);
		}
		// Keeps the index in range after folders went away by falling back to the first folder.
		if (this.folderIndex >= this.folderCount) {
			this.folderIndex = 0;
		}
		// Headers fill at most PAGE slots, starting from position; the loop below stops at the
		// first unfilled slot.
		MailHeader[] headers = storage.fetchHeaders(new MailHeader[PAGE], position, this.folderIndex, true);
		for (int i = 0; i < headers.length && headers[i] != null; i++) {
			append((headers[i].unread ? "* " : "  ") + headers[i].subject, null);
		}
	}

	public void onChange(int accountId, Object item, int contentType) {
		refresh(0);
	}

	public void onMapItemChanged(int accountId, SyncMapItem item, int operation) {
		refresh(0);
	}

	public void accountsChanged() {
		if (Z7Socrates.getBusinessSoup().accounts.getActiveAccount() == null) {
			Z7Socrates.showScreen(new ReloginTask(this.app, null));
		} else {
			refresh(0);
		}
	}

	/**
	 * An implicit list also reports a selection as a command. With three folders, items 0 to 2 are
	 * folders, so picking item 1 shows folder 1, and picking item 3, a header, changes nothing.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == this.exit) {
			this.app.exit();
		} else if (getSelectedIndex() >= 0 && getSelectedIndex() < this.folderCount) {
			this.folderIndex = getSelectedIndex();
			refresh(0);
		}
	}
}
