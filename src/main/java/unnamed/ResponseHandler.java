package unnamed;

/**
 * Hears what became of one request sent over the relay link; token is the one given to send.
 */
public interface ResponseHandler {
	public Status handleResponse(Object token, short commandId, AccountTable message);

	public void onSendComplete(Address dest, Object token);

	public void onSendFailed(Address dest, Object token, byte status);

	public void onAbort(Address dest, Object token);
}
