package unnamed;

/**
 * Stores objects that a peer uploads. Each method answers NOT_FOUND for an object it does not
 * take.
 */
public interface UploadReceiver {
	public Status setObjectInfo(Object objectId, int totalSize, Object info);

	public Status setObjectData(Object objectId, int offset, byte[] chunk, int totalSize, boolean lastChunk);

	public Status releaseResources(Object objectId);
}
