/*
 * Carries framed requests, responses and one-way messages over one socket to the relay. open
 * connects and starts a reader thread running run(), which reads frames and dispatches them. send,
 * reply and the one-way send all go through write, which writes a whole frame under this object's
 * lock. The pending table ties each outgoing request id to its handler, token and address until a
 * response, a send failure or close removes it. close swaps the table out and aborts what it held.
 */
package unnamed;

import com.seven.client.Z7Socrates;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The link to the relay, a socket to Settings.relayAddress. Each frame is: type (0 request, 1
 * response, 2 one-way message), channel, service, command, id, account id, session id, from and
 * to addresses ("" for none), then the length and the ObjectCodec form of the body. A response
 * carries the id of its request. Requests go to the RequestHandler of their channel; responses to
 * the ResponseHandler their request was sent with. When the link closes, every request still
 * waiting is aborted.
 */
public final class Transport implements Messenger, Runnable {
	public static final byte REQUEST = 0, RESPONSE = 1, MESSAGE = 2;
	// reason 19: no connection
	private static final Status NOT_CONNECTED = Status.fromCode((byte) 19);

	private final Logger logger = Logger.getInstance();
	private final Z7Socrates app;
	private final Hashtable handlers = new Hashtable();
	/**
	 * Maps request id to {handler, token, to}. close replaces the table rather than clearing it,
	 * so requests sent after a close land in a fresh table.
	 */
	private Hashtable pending = new Hashtable();
	private StreamConnection connection;
	private DataInputStream in;
	private DataOutputStream out;
	private int nextId;

	public Transport(Z7Socrates app) {
		this.app = app;
	}

	public void register(byte channelId, RequestHandler handler) {
		this.handlers.put(new Byte(channelId), handler);
	}

	public synchronized boolean isOpen() {
		return this.out != null;
	}

	/**
	 * Connects when not connected. With announce, the app is told that the link opened.
	 */
	public void open(boolean announce) throws IOException, ProtocolException {
		synchronized (this) {
			// Returning here leaves the whole method, so an already open link neither logs nor
			// calls linkOpened, even with announce.
			if (this.out != null) {
				return;
			}
			Address relay = Z7Socrates.settings == null ? null : Z7Socrates.settings.relayAddress;
			if (relay == null) {
				throw new ProtocolException(ErrorCategory.CONNECTION_ERROR, NOT_CONNECTED, "No relay address");
			}
			this.connection = (StreamConnection) Connector.open("socket://" + relay.getHost());
			this.in = this.connection.openDataInputStream();
			this.out = this.connection.openDataOutputStream();
			// Both streams are set before the reader starts, since run reads this.in first.
			new Thread(this).start();
		}
		this.logger.info("Relay link open");
		if (announce) {
			this.app.linkOpened();
		}
	}

	public void close() {
		Hashtable waiting;
		synchronized (this) {
			if (this.connection == null) {
				return;
			}
			try {
				this.in.close();
				this.out.close();
				this.connection.close();
			} catch (IOException e) {
				// closing anyway
			}
			this.connection = null;
			this.out = null;
			waiting = this.pending;
			this.pending = new Hashtable();
		}
		// The aborts run outside the lock, each with the address and token its request was sent
		// with.
		for (Enumeration e = waiting.elements(); e.hasMoreElements();) {
			Object[] request = (Object[]) e.nextElement();
			((ResponseHandler) request[0]).onAbort((Address) request[2], request[1]);
		}
	}

	public Status send(byte channelId, Address to, short serviceId, short commandId, AccountTable message,
			ResponseHandler handler, Object token) {
		Integer id;
		synchronized (this) {
			// The pre-increment makes the first id 1. The entry is put before writing, so a
			// response that arrives at once finds it.
			id = new Integer(++this.nextId);
			this.pending.put(id, new Object[] { handler, token, to });
		}
		Status status = write(REQUEST, channelId, serviceId, commandId, id.intValue(), (byte) 0, 0, null, to, message);
		if (Status.isError(status)) {
			Object request;
			synchronized (this) {
				request = this.pending.remove(id);
			}
			// If write hit an IOException, it already called close, which handed this request to
			// onAbort; remove then finds nothing, so the handler gets one callback, not two. A
			// write on a link that is already closed leaves the entry in place, so onSendFailed
			// gets code 19.
			if (request != null) {
				handler.onSendFailed(to, token, (byte) Status.getCode(status));
			}
		} else {
			handler.onSendComplete(to, token);
		}
		return status;
	}

	public Status reply(byte channelId, Address to, short serviceId, short commandId, AccountTable message, Object token) {
		// The token is the Integer id that run handed to the RequestHandler, so the response
		// carries its request's id.
		return write(RESPONSE, channelId, serviceId, commandId, ((Integer) token).intValue(), (byte) 0, 0, null, to, message);
	}

	public void send(byte accountId, Address from, int sessionId, Address to, Message message) {
		// One-way frames use id 0 and are not put in pending, and the result of write is dropped.
		write(MESSAGE, (byte) 0, (short) 0, message.command, 0, accountId, sessionId, from, to, message.fields);
	}

	private Status write(byte type, byte channelId, short serviceId, short commandId, int id, byte accountId,
			int sessionId, Address from, Address to, AccountTable body) {
		Frame frame = new Frame(type, channelId, serviceId, commandId, id, accountId, body);
		frame.sessionId = sessionId;
		frame.from = from == null ? "" : from.toString();
		frame.to = to == null ? "" : to.toString();
		try {
			// Writing the whole frame under the lock keeps frames from different threads from
			// interleaving, as Frame.write requires.
			synchronized (this) {
				if (this.out == null) {
					return NOT_CONNECTED;
				}
				frame.write(this.out);
			}
			return Status.SUCCESS;
		} catch (IOException e) {
			this.logger.error("Relay link write failed", e);
			close();
			return NOT_CONNECTED;
		}
	}

	// Reads frames until the link closes.
	public void run() {
		// This is the stream this thread reads. close runs at the end only if it is still the
		// link's stream, so the reader of an older link does not close a newer one.
		DataInputStream input = this.in;
		try {
			while (true) {
				Frame frame = Frame.read(input);
				Integer id = new Integer(frame.id);
				if (frame.type == RESPONSE) {
					Object[] request;
					synchronized (this) {
						// A response whose id is gone, for example because close already aborted
						// it, is dropped.
						request = (Object[]) this.pending.remove(id);
					}
					if (request != null) {
						((ResponseHandler) request[0]).handleResponse(request[1], frame.commandId, frame.body);
					}
				} else if (frame.type == REQUEST) {
					// With no from address, the source is the relay host, then '/', then the
					// account id; for example, host h and account 3 give h/3.
					Address source = new Address(frame.from.length() > 0 ? frame.from
							: Z7Socrates.settings.relayAddress.getHost() + "/" + frame.accountId);
					RequestHandler handler = (RequestHandler) this.handlers.get(new Byte(frame.channelId));
					if (handler != null) {
						handler.handleRequest(source, frame.channelId, id, frame.commandId, frame.body);
					} else {
						this.logger.warn("No handler for channel " + frame.channelId);
					}
				}
			}
		} catch (IOException e) {
			// End of stream and read errors both end up here, and the link is closed below.
			this.logger.info("Relay link closed: " + e);
		} catch (RuntimeException e) {
			this.logger.error("Relay link failed", e);
		}
		if (input == this.in) {
			close();
		}
	}

	/**
	 * One frame of the link, as the comment on this class lays it out.
	 */
	public static final class Frame {
		public byte type, channelId, accountId;
		public short serviceId, commandId;
		public int id, sessionId;
		public String from = "", to = "";
		public AccountTable body;

		public Frame(byte type, byte channelId, short serviceId, short commandId, int id, byte accountId,
				AccountTable body) {
			this.type = type;
			this.channelId = channelId;
			this.serviceId = serviceId;
			this.commandId = commandId;
			this.id = id;
			this.accountId = accountId;
			this.body = body;
		}

		public static Frame read(DataInputStream in) throws IOException {
			Frame frame = new Frame(in.readByte(), in.readByte(), in.readShort(), in.readShort(), in.readInt(),
					in.readByte(), null);
			frame.sessionId = in.readInt();
			frame.from = in.readUTF();
			frame.to = in.readUTF();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			frame.body = (AccountTable) ObjectCodec.decode(data);
			return frame;
		}

		// The caller keeps other writers off the stream meanwhile.
		public void write(DataOutputStream out) throws IOException {
			// The body is encoded first so that its length can be written before it.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			ObjectCodec.encode(this.body, data);
			out.writeByte(this.type);
			out.writeByte(this.channelId);
			out.writeShort(this.serviceId);
			out.writeShort(this.commandId);
			out.writeInt(this.id);
			out.writeByte(this.accountId);
			out.writeInt(this.sessionId);
			out.writeUTF(this.from);
			out.writeUTF(this.to);
			out.writeInt(data.size());
			out.write(data.toByteArray());
			out.flush();
		}
	}
}
