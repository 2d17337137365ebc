package unnamed;

import javax.microedition.lcdui.List;

/**
 * A screen that shows one account's folders and mail and follows their changes.
 */
public abstract class ResourceListener extends List {
	// position of the shown folder in the account's folder table
	public int folderIndex;

	protected ResourceListener(String title) {
		super(title, List.IMPLICIT);
	}

	public abstract Account getAccount();

	public abstract void refresh(int position);

	public abstract void onChange(int accountId, Object item, int contentType);

	public abstract void onMapItemChanged(int accountId, SyncMapItem item, int operation);
}
