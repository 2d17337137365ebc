package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A mail folder and its index. The index, record 1 of the folder's header store, has 100
 * entries of (short header id, long date); a negative date marks a free id. Header ids are the
 * header store's record ids, so they start at 2. In memory, pending holds the ids in use with
 * their dates in dates, newest first, and freeIds the ids not in use.
 */
public final class Folder implements FolderBase {
	public static final int INDEX_SIZE = 100;

	public short recordId;
	public short folderId;
	public short parentId;
	public boolean dirty;
	public boolean isDefault;
	public int unreadCount;
	private String name;

	public final Vector freeIds = new Vector();
	public final Vector dates = new Vector();
	public final Vector pending = new Vector();

	public Folder(short recordId, short folderId, short parentId) {
		this.recordId = recordId;
		this.folderId = folderId;
		this.parentId = parentId;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void incrementUnread() {
		this.unreadCount++;
	}

	public void decrementUnread() {
		if (this.unreadCount > 0) this.unreadCount--;
	}

	public synchronized byte[] addIndex(long date, short id) {
		int at = 0;
		while (at < this.dates.size() && ((Long) this.dates.elementAt(at)).longValue() >= date) {
			at++;
		}
		this.dates.insertElementAt(new Long(date), at);
		this.pending.insertElementAt(new Short(id), at);
		return indexBytes();
	}

	public synchronized byte[] removeIndex(long date, short id) {
		int at = this.pending.indexOf(new Short(id));
		if (at >= 0) {
			this.pending.removeElementAt(at);
			this.dates.removeElementAt(at);
			this.freeIds.addElement(new Short(id));
		}
		return indexBytes();
	}

	public static byte[] emptyIndex() {
		Folder empty = new Folder((short) -1, (short) -1, (short) 0);
		for (int i = 0; i < INDEX_SIZE; i++) {
			empty.freeIds.addElement(new Short((short) (i + 2)));
		}
		return empty.indexBytes();
	}

	private byte[] indexBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < this.pending.size(); i++) {
				dos.writeShort(((Short) this.pending.elementAt(i)).shortValue());
				dos.writeLong(((Long) this.dates.elementAt(i)).longValue());
			}
			for (int i = 0; i < this.freeIds.size(); i++) {
				dos.writeShort(((Short) this.freeIds.elementAt(i)).shortValue());
				dos.writeLong(-1);
			}
		} catch (IOException e) {
			// cannot happen on a byte array
		}
		return baos.toByteArray();
	}

	// header id at position i, newest first; -1 past the end
	public synchronized short getIdAt(int i) {
		return i >= 0 && i < this.pending.size() ? ((Short) this.pending.elementAt(i)).shortValue() : -1;
	}

	public synchronized short getOldestId() {
		return getIdAt(this.pending.size() - 1);
	}

	public synchronized boolean allNewerThan(long date) {
		return this.dates.size() > 0 && ((Long) this.dates.lastElement()).longValue() > date;
	}

	public synchronized short[] getPendingIds() {
		short[] ids = new short[this.pending.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = getIdAt(i);
		}
		return ids;
	}
}
