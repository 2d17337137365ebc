package unnamed;

/**
 * The store that the sync engine (ConnectionManager) reads items from and writes them to.
 */
public interface SyncDataStore {
	public Status getItem(ContainerIdentifier containerId, ItemIdentifier item, EntryData[] data);

	public Status addItem(ContainerIdentifier containerId, EntryData md, ItemIdentifier[] items, ItemFlags[] flags);

	public Status getMapItemByNativeId(ItemIdentifier nativeId, SyncMapItem[] item);

	public Status addMapItem(SyncMapItem item);

	public int nextSyncId();

	public boolean onItemDelivery(ContainerIdentifier containerId, ItemIdentifier item, SyncHelper orig, Status result);

	public void onPackageDelivery(short operation, Object token, Status result);

	public void freeUpSpace();
}
