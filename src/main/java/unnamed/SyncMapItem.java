package unnamed;

/**
 * Joins a sync id, known to the relay, with the item it stands for on the phone.
 */
public final class SyncMapItem {
	private final int syncId;
	private final int folderId;
	private final ItemIdentifier nativeId;
	private final Object data;
	private final ItemFlags flags;
	// set while a delete of the item is on its way to the relay
	public boolean deleted;

	public SyncMapItem(int syncId, int folderId, ItemIdentifier nativeId, Object data, ItemFlags flags) {
		this.syncId = syncId;
		this.folderId = folderId;
		this.nativeId = nativeId;
		this.data = data;
		this.flags = flags;
	}

	public int getSyncId() { return this.syncId; }
	public int getFolderId() { return this.folderId; }
	public ItemIdentifier getNativeId() { return this.nativeId; }
	public Object getData() { return this.data; }
	public ItemFlags getFlags() { return this.flags; }
	public boolean isDeleted() { return this.deleted; }
}
