package unnamed;

/**
 * Error categories of a ProtocolException. Each is also the key of its text in Strings.
 */
public final class ErrorCategory {
	public static final String INTERNAL = "error.internal";
	public static final String FILE_SIZE = "error.fileSize";
	public static final String SEND = "error.send";
	public static final String ABORT = "error.abort";
	public static final String CONNECTION_ERROR = "error.connection";
	public static final String SEND_FAILED = "error.sendFailed";
}
