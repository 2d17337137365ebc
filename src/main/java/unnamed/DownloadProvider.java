package unnamed;

/**
 * Serves objects that a peer downloads. Each method answers NOT_FOUND for an object it does not
 * know; results go into the one-element arrays.
 */
public interface DownloadProvider {
	public Status getObjectInfo(Object objectId, int[] pSize, Object[] pInfo);

	public Status getObjectData(Object objectId, int offset, int size, byte[][] pChunk, int[] pTotalSize,
			boolean[] pLastChunk);

	public Status releaseResources(Object objectId);
}
