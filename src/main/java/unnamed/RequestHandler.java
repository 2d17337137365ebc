package unnamed;

/**
 * Takes the requests that arrive on one channel of the relay link. dest is where the reply goes;
 * token is handed back to Transport.reply.
 */
public interface RequestHandler {
	public Status handleRequest(Address dest, byte channelId, Object token, short commandId, AccountTable message);
}
