/*
 * Tests the transfer service of a phone app by running two accounts against the relay in the same
 * process, for uploads, downloads and peer requests. Each test calls start first, which builds a
 * fresh app and resets the static app, accounts and heard list that the other helpers and asserts
 * read. Uploads go out by saving Outbox mail with attachment URLs made by file, and downloads are
 * checked through the events the listener records. Peer requests come from a raw socket that sends
 * frames through the relay to the phone's own account. Holding the relay's monitor stalls its
 * synchronized handlers, so a request stays unanswered while the test closes the connection.
 */
package unnamed;

import static org.junit.Assert.*;

import com.seven.client.Z7Socrates;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class TransferTest {
	private static Z7Socrates app;
	private static Account[] acc;
	// what the download listener heard
	private static final Vector heard = new Vector();

	/**
	 * Records every callback in arrival order: a string for info or cancel, the exception for each
	 * error, and Object[] { offset, chunk, last } for a chunk.
	 */
	private static final DownloadListener listener = new DownloadListener() {
		public void onInfo() { heard.add("info"); }
		public void onInfoError(ProtocolException e) { heard.add(e); }
		public void onChunkReceived(int offset, byte[] chunk, boolean last) { heard.add(new Object[] { offset, chunk, last }); }
		public void onChunkError(int offset, int size, ProtocolException e) { heard.add(e); }
		public void onCanceled() { heard.add("canceled"); }
		public void onCancelError(ProtocolException e) { heard.add(e); }
	};

	/**
	 * Waits until the relay holds b's endpoint with a connected phone, so mail to b is pushed and
	 * requests to b are forwarded. heard is cleared before the listener is added, so events from
	 * earlier tests are dropped.
	 */
	private static TransferService start(String a, String b) throws Exception {
		app = Phone.fresh();
		acc = new Account[] { Phone.login(a, "mail", "example.org"), Phone.login(b, "mail", "example.org") };
		Phone.await(() -> Phone.relay.endpoint(b + "@example.org") != null
				&& Phone.relay.endpoint(b + "@example.org").phone != null);
		heard.clear();
		app.getTransferService().addDownloadListener(listener);
		return app.getTransferService();
	}

	private static String file(String name, byte[] data) throws Exception {
		File f = new File(Phone.files, "root1/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return "file:///root1/" + name;
	}

	private static byte[] bytes(int n) {
		byte[] data = new byte[n];
		// Byte i is (byte) (i * 7), so any chunk can be checked against its offset; for example,
		// byte 40 is (byte) 280.
		for (int i = 0; i < n; i++) data[i] = (byte) (i * 7);
		return data;
	}

	private static int pending(TransferService service) throws Exception {
		// Reads the private pendingRequests table by reflection, so a test can show that no
		// request is left registered after a failure.
		java.lang.reflect.Field f = TransferService.class.getDeclaredField("pendingRequests");
		f.setAccessible(true);
		return ((ObjectTable) f.get(service)).map.size();
	}

	private static MailMessage withAttachment(String to, String url) {
		// Builds a mail with one attachment entry whose name field holds the URL rather than a
		// plain file name.
		MailMessage md = Phone.mail("with file", 2, 0, false);
		md.set(MailFields.RECIPIENTS, to);
		AccountTable attachment = new AccountTable();
		attachment.put(MailFields.ATTACHMENT_NAME, url);
		AccountList attachments = new AccountList();
		attachments.add(attachment);
		md.set(MailFields.ATTACHMENTS, attachments);
		return md;
	}

	@Test
	public void attachmentIsUploadedInChunksThenMailGoesToSent() throws Exception {
		TransferService service = start("ann", "bob");
		byte[] data = bytes(10000);
		AccountDataCache out = acc[0].getStorage();
		AttachmentUpload upload;
		// Holding the relay's monitor delays the relay's handling of the upload, so the task is
		// still listed when it is read.
		synchronized (Phone.relay) {
			out.saveNewMail(new MailHeader((short) 2), withAttachment("bob@example.org", file("a.txt", data)));
			Phone.await(() -> service.uploadTasks.size() > 0);
			upload = (AttachmentUpload) service.uploadTasks.get(0);
		}
		Phone.await(() -> out.headerAt(0, 3) != null && !upload.connection.isOpen());
		// The relay stores the upload under the sender's address and the file name; bob's copy,
		// checked below, carries only the name and no data.
		assertArrayEquals(data, (byte[]) Phone.relay.objects.get("ann@example.org/a.txt"));
		// Folder 1 is the Outbox, folder 3 is Sent and folder 0 is the Inbox, going by which
		// folder each assert reads.
		assertEquals(-1, out.getFolder(1).getIdAt(0));
		assertFalse(out.getMailBody(out.headerAt(0, 3).mailId, 5).fields.getBoolean(MailFields.DRAFT, true));
		assertEquals(0, service.uploadTasks.size());
		Phone.await(() -> acc[1].getStorage().headerAt(0, 0) != null);
		AccountTable sent = (AccountTable) acc[1].getStorage().getMailBody(acc[1].getStorage().headerAt(0, 0).mailId, 1).getAttachments().get(0);
		assertEquals("a.txt", sent.getString(MailFields.ATTACHMENT_NAME, null));
		assertNull(sent.get(MailFields.ATTACHMENT_DATA));

		Phone.await(() -> !app.accountListener.getTitle().endsWith("%)"));

		// The URL points at no file, so the upload fails, an alert appears and the mail stays in
		// the Outbox.
		MailMessage missing = withAttachment("bob@example.org", "file:///root1/missing.txt");
		out.saveNewMail(new MailHeader((short) 2), missing);
		Phone.await(() -> Z7Socrates.getCurrentScreen() instanceof AlertMessage
				&& ((AlertMessage) Z7Socrates.getCurrentScreen()).getString().equals(Strings.get("uploadError")));
		assertEquals("with file", out.headerAt(0, 1).subject);
		assertEquals(0, service.uploadTasks.size());

		// a one-chunk attachment, then a plain mail: both reach Sent and bob, the link stays open.
		// The change is held at its connection manager for a second after getItem started the
		// upload, whose chunk must still go out after the change.
		MailMessage oneChunk = withAttachment("bob@example.org", file("b.txt", bytes(4096)));
		// The save runs on its own thread because it may block while the test holds the connection
		// manager's monitor; save.get() then rethrows any failure from it.
		Future<?> save = Executors.newSingleThreadExecutor().submit(() -> {
			out.saveNewMail(new MailHeader((short) 2), oneChunk);
			return null;
		});
		// Slot 1 of the Outbox is filled, because the failed mail still holds slot 0.
		Phone.await(() -> out.getFolder(1).getIdAt(1) != -1);
		synchronized (acc[0].getConnectionManager()) {
			Thread.sleep(1000);
		}
		save.get();
		MailMessage plain = Phone.mail("plain", 2, 0, false);
		plain.set(MailFields.RECIPIENTS, "bob@example.org");
		out.saveNewMail(new MailHeader((short) 2), plain);
		// Done when the third mail is in Sent and in bob's Inbox and Outbox slot 1 is empty again.
		Phone.await(() -> out.headerAt(2, 3) != null && acc[1].getStorage().headerAt(2, 0) != null
				&& out.getFolder(1).getIdAt(1) == -1);
		assertEquals("with file", out.headerAt(0, 1).subject);
		assertArrayEquals(bytes(4096), (byte[]) Phone.relay.objects.get("ann@example.org/b.txt"));
	}

	@Test
	public void uploadEndLeavesMailThatCannotGoToSent() throws Exception {
		TransferService service = start("ivy", "jon");
		AccountDataCache out = acc[0].getStorage();
		// the Sent copy cannot be stored: the mail stays in the Outbox
		try {
			synchronized (Phone.relay) {
				out.saveNewMail(new MailHeader((short) 2), withAttachment("jon@example.org", file("c.txt", bytes(10))));
				Phone.await(() -> service.uploadTasks.size() > 0);
				// With no free storage the Sent copy cannot be stored; finally resets free so
				// later tests are not affected.
				Phone.free = 0;
			}
			Phone.await(() -> service.uploadTasks.size() == 0);
		} finally {
			Phone.free = Integer.MAX_VALUE;
		}
		assertNull(out.headerAt(0, 3));
		assertEquals("with file", out.headerAt(0, 1).subject);
		assertNotNull(out.getMailBody(out.headerAt(0, 1).mailId, 2));

		// the recipient is offline: the mail went to Drafts while its file was uploaded
		Phone.relay.endpoints.put("gone@example.org", new relay.Relay.Endpoint());
		out.saveNewMail(new MailHeader((short) 2), withAttachment("gone@example.org", file("d.txt", bytes(10))));
		Phone.await(() -> service.uploadTasks.size() == 0 && out.headerAt(0, 2) != null);
		assertTrue(app.getConnection().isOpen());
		assertNull(out.headerAt(0, 3));
	}

	@Test
	public void uploadErrorsReachTheUpload() throws Exception {
		TransferService service = start("cal", "dee");
		Address relay = Z7Socrates.settings.relayAddress;
		AttachmentUpload upload = new AttachmentUpload(new MailHeader((short) 2), null, acc[0]);
		service.addUploadTask(upload);
		// The relay rejects a chunk whose offset plus length passes the total, answering 15 with
		// FILE_TOO_LARGE; here that is 10 + 5 bytes against a total of 8.
		service.sendUploadChunkRequest("x", relay, 10, new byte[5], 8, true);
		Phone.await(() -> service.uploadTasks.size() == 0);
		assertEquals(0, pending(service));

		service.addUploadTask(upload);
		synchronized (Phone.relay) {
			service.sendUploadChunkRequest("x", relay, 0, new byte[5], 8, false);
			// Closing the connection drops the task at once, since the asserts below do not wait.
			app.getConnection().close();
		}
		assertEquals(0, service.uploadTasks.size());
		assertEquals(0, pending(service));

		service.addUploadTask(upload);
		// On a closed connection the send reports an error at once and leaves no task or pending
		// entry.
		assertTrue(Status.isError(service.sendUploadChunkRequest("x", relay, 0, new byte[5], 8, false)));
		assertEquals(0, service.uploadTasks.size());
		assertEquals(0, pending(service));
	}

	@Test
	public void downloadsGiveChunksOrErrors() throws Exception {
		TransferService service = start("eli", "fox");
		Address relay = Z7Socrates.settings.relayAddress;
		Phone.relay.objects.put("obj", bytes(100));
		// For a 100-byte object, offset 40 and size 100 give min(100, 100 - 40) = 60 bytes, and 40
		// + 60 >= 100 marks the chunk as last.
		service.sendDownloadChunkRequest("obj", relay, 40, 100);
		Phone.await(() -> heard.size() == 1);
		Object[] chunk = (Object[]) heard.get(0);
		assertEquals(40, chunk[0]);
		assertEquals(60, ((byte[]) chunk[1]).length);
		assertEquals((byte) (40 * 7), ((byte[]) chunk[1])[0]);
		assertEquals(true, chunk[2]);

		service.sendDownloadChunkRequest("none", relay, 0, 10);
		Phone.await(() -> heard.size() == 2);
		assertEquals(Status.NOT_FOUND, ((ProtocolException) heard.get(1)).status);

		// A response whose token matches no pending request is answered INVALID.
		assertEquals(Status.INVALID, service.handleResponse(new AccountTable(), (short) 5, new AccountTable()));
		assertEquals(Status.INVALID, service.handleResponse("token", (short) 5, new AccountTable()));
		synchronized (Phone.relay) {
			service.sendDownloadChunkRequest("obj", relay, 0, 10);
			// The request pending at the relay fails as ABORTED when the connection closes, which
			// is event 2.
			app.getConnection().close();
		}
		assertEquals(Status.ABORTED, ((ProtocolException) heard.get(2)).status);
		// Sending on the closed connection fails and also reports a SEND error to the listener,
		// which makes four events in all.
		assertTrue(Status.isError(service.sendDownloadChunkRequest("obj", relay, 0, 10)));
		assertEquals(ErrorCategory.SEND, ((ProtocolException) heard.get(3)).category);
		assertEquals(4, heard.size());
		assertEquals(0, pending(service));
	}

	// A peer on the relay asks the phone's account for objects, frame by frame.
	private static AccountTable ask(DataOutputStream out, DataInputStream in, int command, AccountTable body) throws Exception {
		// Channel 2 is not the sync channel, so the relay forwards the frame to the connected
		// endpoint named in to. The frame id equals the command id.
		Transport.Frame frame = new Transport.Frame(Transport.REQUEST, (byte) 2, (short) 254, (short) command, command, (byte) 0, body);
		frame.to = "hue@example.org";
		frame.write(out);
		Transport.Frame answer = Transport.Frame.read(in);
		// The reply command travels in the frame and not in the body, so it is copied to key 100,
		// which no request field uses.
		answer.body.put(100, new Integer(answer.commandId));
		return answer.body;
	}

	private static AccountTable request(Object objectId, int offset, int size, byte[] chunk, int total) {
		AccountTable t = new AccountTable();
		t.put(1, new Short((short) 254));
		t.put(2, objectId);
		t.put(6, new Integer(offset));
		t.put(7, new Integer(size));
		t.put(9, chunk);
		t.put(5, new Integer(total));
		t.put(8, Boolean.TRUE);
		return t;
	}

	@Test
	public void peerRequestsAreServedByTheFirstThatKnowsTheObject() throws Exception {
		TransferService service = start("gil", "hue");
		String url = file("served.txt", bytes(50));
		// This receiver refuses every object, so the replies for "big" below are error replies.
		service.addUploadReceiver(new UploadReceiver() {
			public Status setObjectInfo(Object id, int total, Object info) { return Status.FILE_TOO_LARGE; }
			public Status setObjectData(Object id, int offset, byte[] chunk, int total, boolean last) { return Status.FILE_TOO_LARGE; }
			public Status releaseResources(Object id) { return Status.NOT_FOUND; }
		});
		// The peer never sends a profile update, so it has no endpoint; the relay routes each
		// reply back to it through its waiting table.
		Socket peer = new Socket("127.0.0.1", Phone.relay.getPort());
		DataOutputStream out = new DataOutputStream(peer.getOutputStream());
		DataInputStream in = new DataInputStream(peer.getInputStream());

		// Each reply command is the request command plus 1 on success or plus 2 on error.
		assertEquals(2, ask(out, in, 1, request(url, 0, 0, null, 0)).getInt(100, 0));
		// Offset 45 with size 10 in a 50-byte file yields the last 5 bytes, marked as last.
		AccountTable chunk = ask(out, in, 4, request(url, 45, 10, null, 0));
		assertEquals(5, chunk.getInt(100, 0));
		assertEquals(5, chunk.getBytes(9).length);
		assertTrue(chunk.getBoolean(8, false));
		assertEquals(50, chunk.getInt(5, 0));
		assertEquals(8, ask(out, in, 7, request(url, 0, 0, null, 0)).getInt(100, 0));
		assertEquals(9, ask(out, in, 7, request("other", 0, 0, null, 0)).getInt(100, 0));

		String copy = "file:///root1/copy.txt";
		// Commands 10, 13 and 16 begin a 3-byte object, write its chunk and release it, and the
		// file is then read back from disk.
		assertEquals(11, ask(out, in, 10, request(copy, 0, 0, null, 3)).getInt(100, 0));
		assertEquals(14, ask(out, in, 13, request(copy, 0, 0, new byte[] { 1, 2, 3 }, 3)).getInt(100, 0));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(Phone.files, "root1/copy.txt").toPath()));
		assertEquals(17, ask(out, in, 16, request(copy, 0, 0, null, 0)).getInt(100, 0));

		AccountTable tooLarge = ask(out, in, 10, request("big", 0, 0, null, 1 << 30));
		assertEquals(12, tooLarge.getInt(100, 0));
		assertEquals(ErrorCategory.INTERNAL, tooLarge.getError(4).category);
		tooLarge = ask(out, in, 13, request("big", 0, 0, new byte[1], 1));
		assertEquals(15, tooLarge.getInt(100, 0));
		assertEquals(ErrorCategory.FILE_SIZE, tooLarge.getError(4).category);
		assertEquals(18, ask(out, in, 16, request("big", 0, 0, null, 0)).getInt(100, 0));
		peer.close();

		// An unknown command, 99, is answered INVALID.
		assertEquals(Status.INVALID, service.handleRequest(null, (byte) 2, new Integer(1), (short) 99, new AccountTable()));
	}
}
