package unnamed;

/*
* This class is used as the basis for building stream 
* management handlers.
*/
public interface SessionHandler {
	public void handle(boolean incoming, Packet packet);

	public String getName();

	public int getId();

	public int transform(byte[] data, int length, byte[] keys, int offset);

	/**
	 * Resets the handler.
	 */
	public void reset();
}
