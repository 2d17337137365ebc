package unnamed;

/**
 * connection is the relay link while the relay pushes to the account, else null.
 */
public final class ConnectionState {
	public Transport connection;
}
