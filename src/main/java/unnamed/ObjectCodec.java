/*
 * Encodes values into a tagged binary form and back. Each value is a one-byte tag (1 for Integer
 * up to 9 for ProtocolException) followed by its body. Tables and lists recurse through writeValue
 * and readValue, so readValue must consume exactly what writeValue wrote, in the same order.
 * Serializer reuses these methods for byte-array, mail, table and map-item data.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Binary form of an AccountTable: the entry count, then for each entry its int key, a type tag
 * and the value. Values are Integer, Short, Long, Boolean, String, byte[], nested tables, lists
 * and ProtocolException (error replies).
 */
public final class ObjectCodec {
	/**
	 * The table itself goes through writeValue, so the stream begins with tag 7 before the entry
	 * count, and decode returns an Object that the caller must cast.
	 */
	public static void encode(AccountTable table, OutputStream out) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		writeValue(dos, table);
		dos.flush();
	}

	public static Object decode(byte[] data) throws IOException {
		return readValue(new DataInputStream(new ByteArrayInputStream(data)));
	}

	public static void writeValue(DataOutputStream dos, Object value) throws IOException {
		if (value instanceof Integer) {
			dos.writeByte(1);
			dos.writeInt(((Integer) value).intValue());
		} else if (value instanceof Short) {
			dos.writeByte(2);
			dos.writeShort(((Short) value).shortValue());
		} else if (value instanceof Long) {
			dos.writeByte(3);
			dos.writeLong(((Long) value).longValue());
		} else if (value instanceof Boolean) {
			dos.writeByte(4);
			dos.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof String) {
			dos.writeByte(5);
			// writeUTF uses a two-byte length, so a string whose encoded form exceeds 65535 bytes
			// fails here with an IOException.
			dos.writeUTF((String) value);
		} else if (value instanceof byte[]) {
			dos.writeByte(6);
			dos.writeInt(((byte[]) value).length);
			dos.write((byte[]) value);
		} else if (value instanceof AccountTable) {
			AccountTable table = (AccountTable) value;
			// Example: the table {3: "Hi"} becomes 07, count 00000001, key 00000003, then 05 and
			// the UTF bytes 0002 'H' 'i'.
			int[] keys = table.keys();
			dos.writeByte(7);
			dos.writeInt(keys.length);
			for (int i = 0; i < keys.length; i++) {
				dos.writeInt(keys[i]);
				writeValue(dos, table.get(keys[i]));
			}
		} else if (value instanceof AccountList) {
			AccountList list = (AccountList) value;
			dos.writeByte(8);
			dos.writeInt(list.size());
			for (int i = 0; i < list.size(); i++) {
				writeValue(dos, list.get(i));
			}
		} else if (value instanceof ProtocolException) {
			ProtocolException error = (ProtocolException) value;
			dos.writeByte(9);
			dos.writeUTF(error.category);
			dos.writeByte(Status.getCode(error.status));
			// A null message is written as an empty string and read back as null, so the two
			// cannot be told apart.
			dos.writeUTF(error.getMessage() == null ? "" : error.getMessage());
		} else {
			throw new IOException("Cannot encode " + value);
		}
	}

	public static Object readValue(DataInputStream dis) throws IOException {
		// Any unknown tag raises an IOException instead of returning a value.
		int tag = dis.readByte();
		switch (tag) {
		case 1: return new Integer(dis.readInt());
		case 2: return new Short(dis.readShort());
		case 3: return new Long(dis.readLong());
		case 4: return new Boolean(dis.readBoolean());
		case 5: return dis.readUTF();
		case 6: {
			byte[] data = new byte[dis.readInt()];
			dis.readFully(data);
			return data;
		}
		case 7: {
			int count = dis.readInt();
			AccountTable table = new AccountTable(count);
			for (int i = 0; i < count; i++) {
				int key = dis.readInt();
				table.put(key, readValue(dis));
			}
			return table;
		}
		case 8: {
			int count = dis.readInt();
			AccountList list = new AccountList();
			for (int i = 0; i < count; i++) {
				list.add(readValue(dis));
			}
			return list;
		}
		case 9: {
			String category = dis.readUTF();
			Status status = Status.fromCode(dis.readByte());
			String message = dis.readUTF();
			return new ProtocolException(category, status, message.length() == 0 ? null : message);
		}
		default:
			throw new IOException("Unknown value tag " + tag);
		}
	}
}
