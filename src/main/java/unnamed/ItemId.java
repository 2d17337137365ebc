package unnamed;

/**
 * A mail by its header id and folder. mapRecordId is the record of its sync map item and takes
 * no part in equality.
 */
public final class ItemId implements ItemIdentifier {
	public final int localId;
	public final int folderId;
	public final int mapRecordId;

	public ItemId(int localId, int folderId, int mapRecordId) {
		this.localId = localId;
		this.folderId = folderId;
		this.mapRecordId = mapRecordId;
	}

	public boolean equals(Object other) {
		return other instanceof ItemId && ((ItemId) other).localId == this.localId
				&& ((ItemId) other).folderId == this.folderId;
	}

	public int hashCode() {
		return this.folderId * 1009 + this.localId;
	}

	public String toString() {
		return this.folderId + "/" + this.localId + " (map " + this.mapRecordId + ")";
	}
}
