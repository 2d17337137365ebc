package unnamed;

/**
 * Result of an operation, carried as one code byte. 0 is success; 1 (NOT_FOUND) and 2 (IGNORED)
 * are neither success nor error; 3 and up are errors. Codes 16 to 31 are nacks from the relay,
 * whose code is also their reason code (for example 19 connection error, 25 relogin needed).
 */
public final class Status {
	public static final Status SUCCESS = new Status((byte) 0);
	public static final Status OK = SUCCESS;
	public static final Status NOT_FOUND = new Status((byte) 1);
	public static final Status IGNORED = new Status((byte) 2);
	public static final Status FAIL = new Status((byte) 3);
	public static final Status INVALID = new Status((byte) 4);
	// Code 5: the item comes back to this phone as a push.
	public static final Status ABORTED = new Status((byte) 6);
	public static final Status FILE_TOO_LARGE = new Status((byte) 7);
	public static final Status NOT_IMPLEMENTED = new Status((byte) 8);
	public static final Status SERIALIZE_ERROR = new Status((byte) 9);
	public static final Status DESERIALIZE_ERROR = new Status((byte) 10);

	private static final Status[] known = { SUCCESS, NOT_FOUND, IGNORED, FAIL, INVALID, null,
		ABORTED, FILE_TOO_LARGE, NOT_IMPLEMENTED, SERIALIZE_ERROR, DESERIALIZE_ERROR };

	private final byte code;

	private Status(byte code) {
		this.code = code;
	}

	public static Status fromCode(byte code) {
		if (code >= 0 && code < known.length && known[code] != null) {
			return known[code];
		}
		return new Status(code);
	}

	public static boolean isError(Status status) {
		return status == null || status.code >= 3 || status.code < 0;
	}

	public static boolean succeeded(Status status) {
		return status != null && status.code == 0;
	}

	public static boolean isNack(Status status) {
		return status != null && status.code >= 16 && status.code < 32;
	}

	// Nacks and aborted sends may succeed when tried again later.
	public static boolean isTemporary(Status status) {
		return isNack(status) || ABORTED.equals(status);
	}

	public static int getCode(Status status) {
		return status.code;
	}

	public static byte getReasonCode(Status status) {
		return isNack(status) ? status.code : 0;
	}

	public boolean equals(Object other) {
		return other instanceof Status && ((Status) other).code == this.code;
	}

	public int hashCode() {
		return this.code;
	}

	public String toString() {
		return Integer.toHexString(this.code & 0xff);
	}
}
