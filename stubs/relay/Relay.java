package relay;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import unnamed.AccountTable;
import unnamed.ErrorCategory;
import unnamed.MailFields;
import unnamed.ProtocolException;
import unnamed.Status;
import unnamed.Transport.Frame;

/**
 * STAND-IN for the mail relay that the phones talk to, which cannot be had here. It listens on
 * loopback at the port given on its command line and speaks the frame format of unnamed.Transport.
 * It learns each account's address from the profile updates; answers the sync requests (change,
 * delete, purge) with a delivery result worked out from the request; pushes a sent mail into the
 * Inbox of each recipient account that is connected; keeps objects uploaded to it in chunks and
 * serves them back; passes requests addressed to another connected account on to that phone.
 */
public final class Relay implements Runnable {
	static final byte REQUEST = 0, RESPONSE = 1, MESSAGE = 2;
	static final byte SYNC_CHANNEL = 1;
	static final short CHANGE = 1, DELETE = 2, PURGE = 3, PUSH = 4, RESULT = 5;
	static final short UPDATE = 1, REMOVE_ENDPOINT = 2;

	private final ServerSocket server;
	// account address -> Endpoint
	public final Hashtable endpoints = new Hashtable();
	// object id -> byte[]
	public final Hashtable objects = new Hashtable();
	// account address + "#" + sync id -> mail fields
	public final Hashtable items = new Hashtable();
	// relay request id -> Object[] { phone, id } of a forwarded request, or the address pushed to
	private final Hashtable waiting = new Hashtable();
	private int nextId;

	public static final class Endpoint {
		public Phone phone;
		public int accountId;
		public int lastActivity;
		public int updates;
	}

	public Relay(int port) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		Relay relay = new Relay(Integer.parseInt(args[0]));
		System.out.println("Relay listening on 127.0.0.1:" + relay.getPort());
		relay.run();
	}

	public int getPort() {
		return this.server.getLocalPort();
	}

	public void start() {
		new Thread(this).start();
	}

	public void stop() throws IOException {
		this.server.close();
	}

	public void run() {
		try {
			while (true) {
				new Thread(new Phone(this.server.accept())).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	public synchronized Endpoint endpoint(String address) {
		return (Endpoint) this.endpoints.get(address);
	}

	final class Phone implements Runnable {
		private final Socket socket;
		private final DataOutputStream out;

		Phone(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		void write(byte type, byte channel, short service, short command, int id, int accountId, String to,
				AccountTable body) throws IOException {
			Frame frame = new Frame(type, channel, service, command, id, (byte) accountId, body);
			frame.to = to;
			synchronized (this.out) {
				frame.write(this.out);
			}
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(this.socket.getInputStream());
				while (true) {
					Frame f = Frame.read(in);
					if (f.type == MESSAGE) {
						message(f.commandId, f.accountId, f.to, f.body);
					} else if (f.type == RESPONSE) {
						response(f.commandId, f.id, f.body);
					} else {
						request(f.channelId, f.serviceId, f.commandId, f.id, f.to, f.body);
					}
				}
			} catch (IOException e) {
				disconnected();
			}
		}

		private void message(short command, byte accountId, String to, AccountTable body) {
			synchronized (Relay.this) {
				if (command == UPDATE && to.length() > 0) {
					Endpoint e = endpoint(to);
					if (e == null) {
						e = new Endpoint();
						endpoints.put(to, e);
					}
					e.phone = this;
					e.accountId = accountId;
					e.lastActivity = body.getInt(109, 0);
					e.updates++;
				} else if (command == REMOVE_ENDPOINT) {
					endpoints.remove(to);
				}
			}
		}

		private void response(short command, int id, AccountTable body) throws IOException {
			Object waiter;
			synchronized (Relay.this) {
				waiter = waiting.remove(new Integer(id));
			}
			if (waiter instanceof Object[][]) {
				// the result of a push: the relay now knows the mail by the phone's sync id
				Object[] push = ((Object[][]) waiter)[0];
				if (body.getInt(1, -1) == 0) {
					synchronized (Relay.this) {
						items.put(push[0] + "#" + body.getInt(2, 0), push[1]);
					}
				}
			} else if (waiter instanceof Object[]) {
				// a forwarded request's reply goes back to the phone that asked
				Object[] origin = (Object[]) waiter;
				((Phone) origin[0]).write(RESPONSE, (byte) 2, (short) 254, command, ((Integer) origin[1]).intValue(), 0, "", body);
			}
		}

		private void request(byte channel, short service, short command, int id, String to, AccountTable body)
				throws IOException {
			Endpoint target = channel == SYNC_CHANNEL ? null : endpoint(to);
			if (target != null && target.phone != null) {
				int forwardId;
				synchronized (Relay.this) {
					forwardId = ++nextId;
					waiting.put(new Integer(forwardId), new Object[] { this, new Integer(id) });
				}
				target.phone.write(REQUEST, channel, service, command, forwardId, target.accountId, to, body);
			} else if (channel == SYNC_CHANNEL) {
				AccountTable result = new AccountTable();
				result.put(1, new Integer(sync(command, to, body)));
				write(RESPONSE, channel, service, RESULT, id, 0, "", result);
			} else {
				AccountTable reply = new AccountTable();
				reply.put(1, body.get(1));
				short replyId = transfer(command, body, reply);
				if (replyId > 0) write(RESPONSE, channel, service, replyId, id, 0, "", reply);
			}
		}

		private void disconnected() {
			synchronized (Relay.this) {
				for (java.util.Enumeration e = endpoints.elements(); e.hasMoreElements();) {
					Endpoint endpoint = (Endpoint) e.nextElement();
					if (endpoint.phone == this) endpoint.phone = null;
				}
			}
		}
	}

	/**
	 * The delivery result of a sync request from account from. A new mail fails for good without
	 * a valid recipient; it waits (nack 19) while a recipient account known here is not connected;
	 * otherwise it succeeds and reaches every connected recipient, the sender too when it is one.
	 */
	synchronized int sync(short command, String from, AccountTable request) throws IOException {
		String key = from + "#" + request.getInt(1, 0);
		AccountTable mail = (AccountTable) request.get(4);
		if (command == DELETE || command == PURGE) {
			return items.remove(key) != null ? 0 : 1;
		}
		if (request.getInt(2, 0) != 0) {
			AccountTable known = (AccountTable) items.get(key);
			if (known == null) return 1;
			known.put(MailFields.UNREAD, mail.get(MailFields.UNREAD));
			return 0;
		}
		String list = mail.getString(MailFields.RECIPIENTS, "");
		String[] recipients = list.length() == 0 ? new String[0] : list.split(",");
		for (int i = 0; i < recipients.length; i++) {
			recipients[i] = recipients[i].trim();
			if (recipients[i].indexOf('@') <= 0) return 3;
			Endpoint e = endpoint(recipients[i]);
			if (e != null && e.phone == null) return 19;
		}
		if (recipients.length == 0) return 3;
		items.put(key, mail);
		for (int i = 0; i < recipients.length; i++) {
			Endpoint e = endpoint(recipients[i]);
			if (e != null) push(e, recipients[i], mail);
		}
		return 0;
	}

	private void push(Endpoint e, String address, AccountTable mail) throws IOException {
		AccountTable fields = mail.copy();
		fields.remove(MailFields.FOLDER_ID);
		fields.put(MailFields.UNREAD, Boolean.TRUE);
		AccountTable request = new AccountTable();
		request.put(3, new Integer(1));
		request.put(4, fields);
		int id = ++this.nextId;
		this.waiting.put(new Integer(id), new Object[][] { { address, fields } });
		e.phone.write(REQUEST, SYNC_CHANNEL, (short) 1, PUSH, id, e.accountId, address, request);
	}

	/**
	 * Objects sent to the relay itself. Returns the reply command: request + 1 on success, + 2 on
	 * error with a ProtocolException in field 4.
	 */
	synchronized short transfer(short command, AccountTable request, AccountTable reply) {
		Object objectId = request.get(2);
		byte[] object = (byte[]) this.objects.get(objectId);
		int offset = request.getInt(6, 0);
		switch (command) {
		case 10:
			this.objects.put(objectId, new byte[request.getInt(5, 0)]);
			return 11;
		case 13: {
			byte[] chunk = request.getBytes(9);
			int total = request.getInt(5, 0);
			if (offset < 0 || offset + chunk.length > total) {
				reply.put(4, new ProtocolException(ErrorCategory.FILE_SIZE, Status.FILE_TOO_LARGE, "Chunk past the end"));
				return 15;
			}
			if (object == null || object.length != total) {
				object = new byte[total];
				this.objects.put(objectId, object);
			}
			System.arraycopy(chunk, 0, object, offset, chunk.length);
			return 14;
		}
		case 16:
			return this.objects.remove(objectId) != null ? (short) 17 : unknown(18, reply);
		case 1:
			if (object == null) return unknown(3, reply);
			reply.put(5, new Integer(object.length));
			return 2;
		case 4: {
			if (object == null || offset < 0 || offset > object.length) return unknown(6, reply);
			int length = Math.min(request.getInt(7, 0), object.length - offset);
			byte[] chunk = new byte[length];
			System.arraycopy(object, offset, chunk, 0, length);
			reply.put(5, new Integer(object.length));
			reply.put(9, chunk);
			reply.put(8, new Boolean(offset + length >= object.length));
			return 5;
		}
		case 7:
			return object != null ? (short) 8 : unknown(9, reply);
		default:
			return 0;
		}
	}

	private static short unknown(int replyId, AccountTable reply) {
		reply.put(4, new ProtocolException(ErrorCategory.INTERNAL, Status.NOT_FOUND, "No such object"));
		return (short) replyId;
	}
}
