package unnamed;

/**
 * Sends one-way messages. to is null for the relay itself.
 */
public interface Messenger {
	public void send(byte accountId, Address from, int sessionId, Address to, Message message);
}
