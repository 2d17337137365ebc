/*
 * Packs and unpacks 32-bit ints most significant byte first; 0x01020304 is written as bytes 1, 2,
 * 3, 4.
 */
package unnamed;

/**
 * Big-endian 4-byte ints inside byte arrays.
 */
public final class ByteCodec {
	public static int readInt(byte[] data, int offset) {
		// The & 0xff masks keep bytes above 127 from sign-extending.
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
				| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	public static void writeInt(int value, byte[] data, int offset) {
		data[offset] = (byte) (value >>> 24);
		data[offset + 1] = (byte) (value >>> 16);
		data[offset + 2] = (byte) (value >>> 8);
		data[offset + 3] = (byte) value;
	}
}
