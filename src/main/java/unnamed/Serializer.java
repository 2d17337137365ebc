/*
 * Turns application objects into bytes for the record stores and back. write picks a type byte by
 * instanceof and then writes the object's fields in a fixed order. read switches on that byte and
 * must read the same fields in the same order, so a field added on one side must be added on the
 * other too. Nullable strings are a presence boolean followed by UTF, and raw data, mail fields
 * and tables are passed on to ObjectCodec.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Stored form of the application's objects: a type byte, then the object's fields. A type it
 * does not know, either way, is a SyncException.
 */
public final class Serializer {
	/**
	 * These type bytes are stored in records, so changing one makes records written with the old
	 * value read as another type or fail.
	 */
	private static final byte INTEGER = 1, LONG = 2, SETTINGS = 3, ACCOUNT = 4, RESOURCE = 5, FOLDER = 6,
			HEADER = 7, MAIL = 8, MAP_ITEM = 9, TABLE = 10;

	public static byte[] serialize(Object object) throws IOException, SyncException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		write(dos, object);
		dos.flush();
		return baos.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException, SyncException {
		// Null or empty data, such as PersistentStore.getRecord gives for an empty record, becomes
		// an IOException here instead of an end-of-stream error partway through a read.
		if (data == null || data.length == 0) {
			throw new IOException("No data");
		}
		return read(new DataInputStream(new ByteArrayInputStream(data)));
	}

	public static void write(DataOutputStream dos, Object object) throws IOException, SyncException {
		if (object instanceof Integer) {
			dos.writeByte(INTEGER);
			// Example: Integer 7 is written as type byte 1 and then 00000007, five bytes in all.
			dos.writeInt(((Integer) object).intValue());
		} else if (object instanceof Long) {
			dos.writeByte(LONG);
			dos.writeLong(((Long) object).longValue());
		} else if (object instanceof Settings) {
			dos.writeByte(SETTINGS);
			writeString(dos, ((Settings) object).relayAddress);
		} else if (object instanceof Account) {
			Account a = (Account) object;
			dos.writeByte(ACCOUNT);
			dos.writeInt(a.id);
			writeString(dos, a.name);
			writeString(dos, a.userName);
			writeString(dos, a.serviceName);
			writeString(dos, a.serverHost);
			writeString(dos, a.serverAddress);
			// Addresses are stored through toString and rebuilt with new Address on read.
			writeString(dos, a.address);
			writeString(dos, a.locale);
			dos.writeByte(a.status);
			dos.writeBoolean(a.syncAtUnread);
			dos.writeInt(a.syncCount);
			dos.writeInt(a.newMessageCount);
			dos.writeInt(a.unseenCount);
			// preferences and settings are written without null checks, so an account must have
			// both.
			dos.writeBoolean(a.preferences.shareActivity);
			dos.writeInt(a.settings.daysToKeep);
		} else if (object instanceof Resource) {
			dos.writeByte(RESOURCE);
			writeString(dos, ((Resource) object).uri);
			ObjectCodec.writeValue(dos, ((Resource) object).data);
		} else if (object instanceof Folder) {
			// Only the folder's record fields are stored; the index vectors and the dirty flag are
			// not, so they come back empty and false.
			Folder f = (Folder) object;
			dos.writeByte(FOLDER);
			dos.writeShort(f.recordId);
			dos.writeShort(f.folderId);
			dos.writeShort(f.parentId);
			writeString(dos, f.getName());
			dos.writeBoolean(f.isDefault);
			dos.writeInt(f.unreadCount);
		} else if (object instanceof MailHeader) {
			MailHeader h = (MailHeader) object;
			dos.writeByte(HEADER);
			dos.writeLong(h.date.getTime());
			writeString(dos, h.subject);
			dos.writeShort(h.folderId);
			dos.writeShort(h.localId);
			dos.writeShort(h.mailId);
			dos.writeBoolean(h.unread);
			dos.writeBoolean(h.deleted);
			dos.writeBoolean(h.toMe);
			dos.writeBoolean(h.fromMe);
			dos.writeByte(h.downloadStatus);
			dos.writeByte(h.flagStatus);
			dos.writeByte(h.operation);
		} else if (object instanceof MailMessage) {
			dos.writeByte(MAIL);
			ObjectCodec.writeValue(dos, ((MailMessage) object).fields);
		} else if (object instanceof SyncMapItem) {
			SyncMapItem m = (SyncMapItem) object;
			dos.writeByte(MAP_ITEM);
			dos.writeInt(m.getSyncId());
			dos.writeInt(m.getFolderId());
			ItemIdentifier nativeId = m.getNativeId();
			// An ItemId is marked true and stored with all three of its ids; any other native id
			// is written as a ContainerId, so it must be one.
			if (nativeId instanceof ItemId) {
				dos.writeBoolean(true);
				dos.writeInt(((ItemId) nativeId).localId);
				dos.writeInt(((ItemId) nativeId).folderId);
				dos.writeInt(((ItemId) nativeId).mapRecordId);
			} else {
				dos.writeBoolean(false);
				dos.writeInt(((ContainerId) nativeId).folderId);
			}
			dos.writeBoolean(m.getData() != null);
			if (m.getData() != null) ObjectCodec.writeValue(dos, m.getData());
			// Only the unread flag survives, and null flags are read back as unread false.
			dos.writeBoolean(m.getFlags() != null && m.getFlags().unread);
		} else if (object instanceof AccountTable) {
			dos.writeByte(TABLE);
			ObjectCodec.writeValue(dos, object);
		} else {
			throw new SyncException("Not supported type " + (object == null ? "null" : object.getClass().getName()));
		}
	}

	public static Object read(DataInputStream dis) throws IOException, SyncException {
		byte type = dis.readByte();
		switch (type) {
		case INTEGER:
			return new Integer(dis.readInt());
		case LONG:
			return new Long(dis.readLong());
		case SETTINGS: {
			Settings s = new Settings();
			String relay = readString(dis);
			s.relayAddress = relay == null ? null : new Address(relay);
			return s;
		}
		case ACCOUNT: {
			Account a = new Account();
			a.id = dis.readInt();
			a.name = readString(dis);
			a.userName = readString(dis);
			a.serviceName = readString(dis);
			a.serverHost = readString(dis);
			String serverAddress = readString(dis);
			a.serverAddress = serverAddress == null ? null : new Address(serverAddress);
			a.address = new Address(readString(dis));
			a.locale = readString(dis);
			a.status = dis.readByte();
			a.syncAtUnread = dis.readBoolean();
			a.syncCount = dis.readInt();
			a.newMessageCount = dis.readInt();
			a.unseenCount = dis.readInt();
			a.preferences.shareActivity = dis.readBoolean();
			a.settings.daysToKeep = dis.readInt();
			return a;
		}
		case RESOURCE:
			return new Resource(readString(dis), (byte[]) ObjectCodec.readValue(dis));
		case FOLDER: {
			// Java evaluates arguments left to right, so the three shorts are read in the order
			// they were written.
			Folder f = new Folder(dis.readShort(), dis.readShort(), dis.readShort());
			f.setName(readString(dis));
			f.isDefault = dis.readBoolean();
			f.unreadCount = dis.readInt();
			return f;
		}
		case HEADER: {
			// The date and subject come first in the stream, so they are read before the folder id
			// that the constructor needs.
			Date date = new Date(dis.readLong());
			String subject = readString(dis);
			MailHeader h = new MailHeader(dis.readShort());
			h.date = date;
			h.subject = subject;
			h.localId = dis.readShort();
			h.mailId = dis.readShort();
			h.unread = dis.readBoolean();
			h.deleted = dis.readBoolean();
			h.toMe = dis.readBoolean();
			h.fromMe = dis.readBoolean();
			h.downloadStatus = dis.readByte();
			h.flagStatus = dis.readByte();
			h.operation = dis.readByte();
			return h;
		}
		case MAIL:
			return new MailMessage(new EntryData((AccountTable) ObjectCodec.readValue(dis)));
		case MAP_ITEM: {
			int syncId = dis.readInt();
			int folderId = dis.readInt();
			// The three ItemId ints are read left to right as localId, folderId and mapRecordId,
			// matching write.
			ItemIdentifier nativeId = dis.readBoolean()
					? (ItemIdentifier) new ItemId(dis.readInt(), dis.readInt(), dis.readInt())
					: new ContainerId(dis.readInt());
			Object data = dis.readBoolean() ? ObjectCodec.readValue(dis) : null;
			return new SyncMapItem(syncId, folderId, nativeId, data, new ItemFlags(dis.readBoolean()));
		}
		case TABLE:
			// Returns whatever the codec reads after the type byte, which is an AccountTable for
			// what write produced.
			return ObjectCodec.readValue(dis);
		default:
			throw new SyncException("Not supported type " + type);
		}
	}

	private static void writeString(DataOutputStream dos, Object value) throws IOException {
		// Example: null is the single byte 0; "ab" is 1, then 0002 'a' 'b'.
		dos.writeBoolean(value != null);
		if (value != null) dos.writeUTF(value.toString());
	}

	private static String readString(DataInputStream dis) throws IOException {
		return dis.readBoolean() ? dis.readUTF() : null;
	}
}
