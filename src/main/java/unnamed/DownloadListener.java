package unnamed;

/**
 * Hears the replies to download requests sent through a TransferService.
 */
public interface DownloadListener {
	public void onInfo();

	public void onInfoError(ProtocolException error);

	public void onChunkReceived(int offset, byte[] chunk, boolean lastChunk);

	public void onChunkError(int offset, int size, ProtocolException error);

	public void onCanceled();

	public void onCancelError(ProtocolException error);
}
