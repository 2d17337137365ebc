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
	private final Hashtable pending = new Hashtable();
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
			waiting = new Hashtable();
			for (Enumeration e = this.pending.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				waiting.put(key, this.pending.get(key));
			}
			this.pending.clear();
		}
		for (Enumeration e = waiting.elements(); e.hasMoreElements();) {
			Object[] request = (Object[]) e.nextElement();
			((ResponseHandler) request[0]).onAbort((Address) request[2], request[1]);
		}
	}

	public Status send(byte channelId, Address to, short serviceId, short commandId, AccountTable message,
			ResponseHandler handler, Object token) {
		Integer id;
		synchronized (this) {
			id = new Integer(++this.nextId);
			this.pending.put(id, new Object[] { handler, token, to });
		}
		Status status = write(REQUEST, channelId, serviceId, commandId, id.intValue(), (byte) 0, 0, null, to, message);
		if (Status.isError(status)) {
			if (this.pending.remove(id) != null) {
				handler.onSendFailed(to, token, (byte) Status.getCode(status));
			}
		} else {
			handler.onSendComplete(to, token);
		}
		return status;
	}

	public Status reply(byte channelId, Address to, short serviceId, short commandId, AccountTable message, Object token) {
		return write(RESPONSE, channelId, serviceId, commandId, ((Integer) token).intValue(), (byte) 0, 0, null, to, message);
	}

	public void send(byte accountId, Address from, int sessionId, Address to, Message message) {
		write(MESSAGE, (byte) 0, (short) 0, message.command, 0, accountId, sessionId, from, to, message.fields);
	}

	private Status write(byte type, byte channelId, short serviceId, short commandId, int id, byte accountId,
			int sessionId, Address from, Address to, AccountTable body) {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			ObjectCodec.encode(body, data);
			synchronized (this) {
				if (this.out == null) {
					return NOT_CONNECTED;
				}
				this.out.writeByte(type);
				this.out.writeByte(channelId);
				this.out.writeShort(serviceId);
				this.out.writeShort(commandId);
				this.out.writeInt(id);
				this.out.writeByte(accountId);
				this.out.writeInt(sessionId);
				this.out.writeUTF(from == null ? "" : from.toString());
				this.out.writeUTF(to == null ? "" : to.toString());
				this.out.writeInt(data.size());
				this.out.write(data.toByteArray());
				this.out.flush();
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
		DataInputStream input = this.in;
		try {
			while (true) {
				byte type = input.readByte();
				byte channelId = input.readByte();
				input.readShort();
				short commandId = input.readShort();
				Integer id = new Integer(input.readInt());
				byte accountId = input.readByte();
				input.readInt();
				String from = input.readUTF();
				input.readUTF();
				byte[] data = new byte[input.readInt()];
				input.readFully(data);
				AccountTable body = (AccountTable) ObjectCodec.decode(data);

				if (type == RESPONSE) {
					Object[] request = (Object[]) this.pending.remove(id);
					if (request != null) {
						((ResponseHandler) request[0]).handleResponse(request[1], commandId, body);
					}
				} else if (type == REQUEST) {
					Address source = new Address(from.length() > 0 ? from
							: Z7Socrates.settings.relayAddress.getHost() + "/" + accountId);
					RequestHandler handler = (RequestHandler) this.handlers.get(new Byte(channelId));
					if (handler != null) {
						handler.handleRequest(source, channelId, id, commandId, body);
					} else {
						this.logger.warn("No handler for channel " + channelId);
					}
				}
			}
		} catch (IOException e) {
			this.logger.info("Relay link closed: " + e);
		} catch (RuntimeException e) {
			this.logger.error("Relay link failed", e);
		}
		if (input == this.in) {
			close();
		}
	}
}
