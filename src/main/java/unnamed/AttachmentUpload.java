package unnamed;

import com.seven.client.Z7Socrates;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Displayable;

/**
 * Sends the file attachments of an outgoing mail to the relay, one chunk each time the Dispatcher
 * runs it. The TransferService moves it on when the relay confirms a chunk. An attachment's
 * object id is the sender's address, '/', and the file name.
 */
public final class AttachmentUpload implements Runnable {
	public static final int CHUNK_SIZE = 4096;

	public final Logger logger = Logger.getInstance();
	public final MailHeader message;
	public final MainScreen view;
	public final Account owner;
	public final TransferService service;

	public Vector attachments;
	public int attachmentIndex;
	// 2 while uploading
	public int mode;
	public int progress;
	public PendingTask task;
	public int totalSize;
	public int offset;
	public InputStream stream;
	public FileConnection connection;
	private String objectId;

	public AttachmentUpload(MailHeader message, Displayable view, Account owner) {
		this.message = message;
		this.view = view instanceof MainScreen ? (MainScreen) view : MainScreen.getInstance();
		this.owner = owner;
		this.service = Z7Socrates.getInstance().getTransferService();
	}

	// The upload is registered with the service once its first file is open.
	public void openAttachment(Attachment attachment, FileConnection fc) throws IOException {
		if (!fc.exists()) {
			fc.close();
			throw new IOException("No file " + attachment.getUrl());
		}
		if (this.connection == null) {
			this.service.addUploadTask(this);
		}
		this.connection = fc;
		this.totalSize = (int) fc.fileSize();
		this.objectId = this.owner.address + "/" + attachment.getName();
	}

	// Sends the chunk at offset.
	public void run() {
		try {
			if (this.stream == null) {
				this.stream = this.connection.openInputStream();
				this.stream.skip(this.offset);
			}
			int length = Math.min(CHUNK_SIZE, this.totalSize - this.offset);
			byte[] chunk = new byte[length];
			new DataInputStream(this.stream).readFully(chunk);
			this.progress = this.totalSize == 0 ? 100 : (this.offset + length) * 100 / this.totalSize;
			MainScreen.refresh();
			this.service.sendUploadChunkRequest(this.objectId, Z7Socrates.settings.relayAddress, this.offset, chunk,
					this.totalSize, this.offset + length >= this.totalSize);
		} catch (IOException e) {
			onError(new ProtocolException(ErrorCategory.INTERNAL, Status.FAIL, e.getMessage()));
		}
	}

	public void onChunkError(int offset, int size, ProtocolException error) {
		this.logger.warn("Chunk at " + offset + " (" + size + " bytes) failed: " + error);
		onError(error);
	}

	// The upload stops; the mail stays in the Outbox.
	public void onError(ProtocolException error) {
		this.logger.error("Upload failed: " + error);
		this.mode = 0;
		this.service.removeUploadTask(this);
		try {
			if (this.stream != null) this.stream.close();
			if (this.connection != null) this.connection.close();
		} catch (IOException e) {
			// closing anyway
		}
		MainScreen.showAlert(new AlertMessage(Strings.get("uploadError"), 1024));
	}
}
