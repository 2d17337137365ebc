/*
 * Wraps a MIDP RecordStore behind one lazily held handle. Every operation goes through open(),
 * which reuses the handle while it still answers and otherwise opens the store with creation
 * enabled. Methods are synchronized on the instance, so one object serializes its own calls. Only
 * addRecord and setRecord let RecordStoreFullException through, so callers can react to a full
 * store; other RMS errors become log lines and a neutral result.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A named RecordStore, opened (and created) when first used and opened again after it was closed
 * or deleted. Failures other than a full store are logged and answered with null, 0 or -1.
 */
public final class PersistentStore {
	private final Logger logger = Logger.getInstance();
	private final String name;
	private final long timeout;
	/**
	 * Captured once in the constructor, before any open() could create the store.
	 */
	private final boolean existed;
	private RecordStore store;
	private RecordEnumeration enumeration;

	public PersistentStore(String name, long timeout) {
		this.name = name;
		this.timeout = timeout;
		this.existed = exists();
	}

	private synchronized RecordStore open() throws RecordStoreException {
		if (this.store != null) {
			try {
				// getName throws RecordStoreNotOpenException on a closed handle, which makes it a
				// cheap probe.
				this.store.getName();
				return this.store;
			} catch (RecordStoreNotOpenException e) {
				// closed through another handle: open it again
			}
		}
		// Passing true creates the store, so even a read on a store that was never made creates an
		// empty one.
		this.store = RecordStore.openRecordStore(this.name, true);
		return this.store;
	}

	// true when the store was there as this object was made
	public boolean existed() {
		return this.existed;
	}

	public boolean exists() {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(this.name)) return true;
		}
		return false;
	}

	public String getName() {
		return this.name;
	}

	public synchronized void close() {
		if (this.store != null) {
			try {
				this.store.closeRecordStore();
			} catch (RecordStoreException e) {
				// already closed
			}
			this.store = null;
		}
	}

	public synchronized void delete() {
		// RMS refuses to delete a store that is still open, so the handle is closed first; the
		// exists check skips the delete when there is nothing to remove.
		close();
		try {
			if (exists()) RecordStore.deleteRecordStore(this.name);
		} catch (RecordStoreException e) {
			this.logger.error("Cannot delete store " + this.name, e);
		}
	}

	public void deleteStore() {
		delete();
	}

	public void clear() {
		delete();
	}

	public synchronized int getNumRecords() {
		try {
			return open().getNumRecords();
		} catch (RecordStoreException e) {
			this.logger.error("getNumRecords " + this.name, e);
			return 0;
		}
	}

	public synchronized int getNextRecordId() {
		try {
			// This is the id that the next addRecord will get, as long as nothing is added in
			// between.
			return open().getNextRecordID();
		} catch (RecordStoreException e) {
			this.logger.error("getNextRecordId " + this.name, e);
			return -1;
		}
	}

	public synchronized int getSizeAvailable() {
		try {
			return open().getSizeAvailable();
		} catch (RecordStoreException e) {
			this.logger.error("getSizeAvailable " + this.name, e);
			return 0;
		}
	}

	// null when the record is missing or empty
	public synchronized byte[] getRecord(int id) {
		try {
			// RMS returns null for a record with no data; a missing id throws
			// InvalidRecordIDException, which is a RecordStoreException and so lands in the catch
			// below.
			return open().getRecord(id);
		} catch (RecordStoreException e) {
			this.logger.debug("No record " + id + " in " + this.name);
			return null;
		}
	}

	public synchronized int addRecord(byte[] data, int offset, int length) throws RecordStoreFullException {
		try {
			return open().addRecord(data, offset, length);
		} catch (RecordStoreFullException e) {
			throw e;
		} catch (RecordStoreException e) {
			this.logger.error("addRecord " + this.name, e);
			return -1;
		}
	}

	// null data leaves an empty record
	public synchronized void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreFullException {
		try {
			// With null data, the offset and length must both be 0, since they index the empty
			// array.
			open().setRecord(id, data == null ? new byte[0] : data, offset, length);
		} catch (RecordStoreFullException e) {
			throw e;
		} catch (RecordStoreException e) {
			this.logger.error("setRecord " + id + " " + this.name, e);
		}
	}

	public synchronized void deleteRecord(int id) {
		try {
			open().deleteRecord(id);
		} catch (RecordStoreException e) {
			this.logger.error("deleteRecord " + id + " " + this.name, e);
		}
	}

	// Records in the order the RecordStore gives them, with no filter.
	public synchronized RecordEnumeration enumerateRecords() {
		try {
			// keepUpdated false gives a snapshot, so changes made after this call do not show in
			// it; the handle is kept so that releaseEnumeration can destroy it.
			this.enumeration = open().enumerateRecords(null, null, false);
			return this.enumeration;
		} catch (RecordStoreException e) {
			this.logger.error("enumerateRecords " + this.name, e);
			return null;
		}
	}

	public synchronized void releaseEnumeration() {
		if (this.enumeration != null) {
			this.enumeration.destroy();
			this.enumeration = null;
		}
	}
}
