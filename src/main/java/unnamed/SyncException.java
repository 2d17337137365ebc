package unnamed;

/**
 * Thrown by Serializer for a type it does not support.
 */
public final class SyncException extends Exception {
	public SyncException(String message) {
		super(message);
	}
}
