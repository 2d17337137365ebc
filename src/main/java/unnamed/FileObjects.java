/*
 * Answers a TransferService for objects whose id is a file: URL: downloads read a file chunk by
 * chunk, uploads create or empty it and write chunks at their offsets. Each call opens its own
 * FileConnection and closes it in finally, so nothing is kept between calls. Other ids get
 * NOT_FOUND, and an IOException is logged and becomes FAIL.
 */
package unnamed;

import java.io.IOException;
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Serves and stores the objects whose id is a file: URL, through FileConnection.
 */
public final class FileObjects implements DownloadProvider, UploadReceiver {
	private final Logger logger = Logger.getInstance();

	private static boolean isFile(Object objectId) {
		return objectId instanceof String && ((String) objectId).startsWith("file:");
	}

	public Status getObjectInfo(Object objectId, int[] pSize, Object[] pInfo) {
		if (!isFile(objectId)) return Status.NOT_FOUND;
		try {
			FileConnection fc = (FileConnection) Connector.open((String) objectId, Connector.READ);
			try {
				// A missing file is FAIL, not NOT_FOUND, since the id did name a file.
				if (!fc.exists()) return Status.FAIL;
				pSize[0] = (int) fc.fileSize();
				pInfo[0] = fc.getName();
				return Status.SUCCESS;
			} finally {
				fc.close();
			}
		} catch (IOException e) {
			this.logger.error("Cannot read " + objectId, e);
			return Status.FAIL;
		}
	}

	public Status getObjectData(Object objectId, int offset, int size, byte[][] pChunk, int[] pTotalSize,
			boolean[] pLastChunk) {
		if (!isFile(objectId)) return Status.NOT_FOUND;
		try {
			FileConnection fc = (FileConnection) Connector.open((String) objectId, Connector.READ);
			try {
				if (!fc.exists()) return Status.FAIL;
				int total = (int) fc.fileSize();
				// The chunk is cut at the end of the file and never negative: total 10000, offset
				// 8192, size 4096 give length 1808; an offset past the end gives 0.
				int length = Math.max(0, Math.min(size, total - offset));
				byte[] chunk = new byte[length];
				DataInputStream in = fc.openDataInputStream();
				in.skip(offset);
				in.readFully(chunk);
				in.close();
				pChunk[0] = chunk;
				pTotalSize[0] = total;
				// In that example 8192 + 1808 reaches 10000, so this is the last chunk.
				pLastChunk[0] = offset + length >= total;
				return Status.SUCCESS;
			} finally {
				fc.close();
			}
		} catch (IOException e) {
			this.logger.error("Cannot read " + objectId, e);
			return Status.FAIL;
		}
	}

	public Status releaseResources(Object objectId) {
		// No file stays open between calls, so there is nothing to release.
		return isFile(objectId) ? Status.SUCCESS : Status.NOT_FOUND;
	}

	// A new object replaces the file of that name, if there is room for it.
	public Status setObjectInfo(Object objectId, int totalSize, Object info) {
		if (!isFile(objectId)) return Status.NOT_FOUND;
		try {
			FileConnection fc = (FileConnection) Connector.open((String) objectId, Connector.READ_WRITE);
			try {
				if (fc.exists()) {
					// An existing file is emptied rather than recreated, then checked for room
					// like a new one.
					fc.truncate(0);
				} else {
					fc.create();
				}
				return fits(fc, totalSize);
			} finally {
				fc.close();
			}
		} catch (IOException e) {
			this.logger.error("Cannot write " + objectId, e);
			return Status.FAIL;
		}
	}

	// A file with no room for totalSize bytes is removed again.
	private static Status fits(FileConnection fc, int totalSize) throws IOException {
		// When free space is below totalSize, the empty file is deleted again.
		if (totalSize > fc.availableSize()) {
			fc.delete();
			return Status.FILE_TOO_LARGE;
		}
		return Status.SUCCESS;
	}

	public Status setObjectData(Object objectId, int offset, byte[] chunk, int totalSize, boolean lastChunk) {
		if (!isFile(objectId)) return Status.NOT_FOUND;
		try {
			FileConnection fc = (FileConnection) Connector.open((String) objectId, Connector.READ_WRITE);
			try {
				// A chunk for a file that setObjectInfo never made creates it here, with the same
				// room check.
				if (!fc.exists()) {
					fc.create();
					if (!Status.succeeded(fits(fc, totalSize))) return Status.FILE_TOO_LARGE;
				}
				// Writing from the chunk's offset puts each chunk at its own place in the file.
				OutputStream out = fc.openOutputStream(offset);
				out.write(chunk);
				out.close();
				return Status.SUCCESS;
			} finally {
				fc.close();
			}
		} catch (IOException e) {
			this.logger.error("Cannot write " + objectId, e);
			return Status.FAIL;
		}
	}
}
