package unnamed;

import com.seven.client.Z7Socrates;

/**
 * The sync engine of one account. It sends the account's changes, deletes and purges to the relay
 * on the sync channel and hands each result back to the store; it stores the mail that the relay
 * pushes. Request fields: 1 sync id, 2 operation, 3 folder id, 4 mail fields. Result fields: 1
 * status code, 2 sync id.
 */
public final class ConnectionManager implements RequestHandler, ResponseHandler {
	public static final byte CHANNEL = 1;
	public static final short SERVICE = 1;
	public static final short CHANGE = 1, DELETE = 2, PURGE = 3, PUSH = 4, RESULT = 5;
	// operations: 0 new item, 1 flags update, 2 delete, 8 purge
	private static final int OP_DELETE = 2, OP_PURGE = 8;

	private final Logger logger = Logger.getInstance();
	private final Account account;
	private final ConnectionState state = new ConnectionState();
	private int waiting;

	public ConnectionManager(Account account) {
		this.account = account;
	}

	public ConnectionState getState() {
		return this.state;
	}

	// true while a request of this account waits for its result
	public synchronized boolean isSyncActive() {
		return this.waiting > 0;
	}

	/**
	 * For a new item the map item is added before getItem starts the item's uploads, and the change
	 * is sent right after, so that the relay answers the change before the uploads. The link stays
	 * locked from getItem to the send: an upload writes on the same link, so its first chunk can
	 * only follow the change.
	 */
	public void changeItem(ContainerIdentifier container, ItemIdentifier item, ItemFlags flags, Object oldData,
			MailMessage mail, int operation) {
		SyncDataStore store = this.account.getStorage();
		int folderId = ((ContainerId) container).folderId;
		int syncId;
		if (operation == 0) {
			syncId = store.nextSyncId();
			store.addMapItem(new SyncMapItem(syncId, folderId, item, null, flags));
			EntryData[] data = new EntryData[1];
			synchronized (Z7Socrates.getInstance().getConnection()) {
				if (Status.succeeded(store.getItem(container, item, data)) && data[0] != null) {
					send(CHANGE, syncId, operation, container, item, (MailMessage) data[0]);
				}
			}
			return;
		} else {
			SyncMapItem[] mapItem = new SyncMapItem[1];
			if (!Status.succeeded(store.getMapItemByNativeId(item, mapItem))) {
				return;
			}
			syncId = mapItem[0].getSyncId();
			mail.set(MailFields.FOLDER_ID, new Integer(folderId));
		}
		send(CHANGE, syncId, operation, container, item, mail);
	}

	public void deleteItem(ContainerIdentifier container, ItemIdentifier item) {
		remove(DELETE, OP_DELETE, container, item);
	}

	public void purgeItem(ContainerIdentifier container, ItemIdentifier item) {
		remove(PURGE, OP_PURGE, container, item);
	}

	// Only items the relay knows, those with a map item, are deleted there.
	private void remove(short command, int operation, ContainerIdentifier container, ItemIdentifier item) {
		SyncMapItem[] mapItem = new SyncMapItem[1];
		if (Status.succeeded(this.account.getStorage().getMapItemByNativeId(item, mapItem))) {
			mapItem[0].deleted = true;
			MailMessage mail = new MailMessage();
			mail.set(MailFields.FOLDER_ID, new Integer(((ContainerId) container).folderId));
			send(command, mapItem[0].getSyncId(), operation, container, item, mail);
		}
	}

	private void send(short command, int syncId, int operation, ContainerIdentifier container,
			ItemIdentifier item, MailMessage mail) {
		AccountTable request = new AccountTable();
		request.put(1, new Integer(syncId));
		request.put(2, new Integer(operation));
		request.put(3, new Integer(((ContainerId) container).folderId));
		request.put(4, mail.fields);
		synchronized (this) {
			this.waiting++;
		}
		Z7Socrates.getInstance().getConnection().send(CHANNEL, this.account.address, SERVICE, command, request, this,
				new Object[] { new Integer(operation), container, item, mail });
	}

	public Status handleResponse(Object token, short commandId, AccountTable message) {
		return delivered(token, Status.fromCode((byte) message.getInt(1, Status.getCode(Status.FAIL))));
	}

	public void onSendComplete(Address dest, Object token) {
		// the result follows
	}

	public void onSendFailed(Address dest, Object token, byte status) {
		delivered(token, Status.fromCode(status));
	}

	public void onAbort(Address dest, Object token) {
		delivered(token, Status.ABORTED);
	}

	private Status delivered(Object token, Status result) {
		synchronized (this) {
			this.waiting--;
		}
		Object[] request = (Object[]) token;
		SyncDataStore store = this.account.getStorage();
		int operation = ((Integer) request[0]).intValue();
		// item data deliveries are those of changes, not of deletes and purges
		if (operation != OP_DELETE && operation != OP_PURGE) {
			store.onItemDelivery((ContainerIdentifier) request[1], (ItemIdentifier) request[2],
					new SyncHelper((MailMessage) request[3]), result);
		}
		store.onPackageDelivery((short) operation, token, result);
		return Status.SUCCESS;
	}

	/**
	 * A push: the relay hands over a new mail for folder 3 of the request (the Inbox when absent).
	 * It is stored, mapped under a new sync id, and the sync id goes back in the reply.
	 */
	public Status handleRequest(Address dest, byte channelId, Object token, short commandId, AccountTable message) {
		Transport link = Z7Socrates.getInstance().getConnection();
		AccountTable reply = new AccountTable();
		Status status = Status.INVALID;
		this.state.connection = link;
		try {
			if (commandId == PUSH) {
				SyncDataStore store = this.account.getStorage();
				ContainerId container = new ContainerId(message.getInt(3, 1));
				ItemIdentifier[] items = new ItemIdentifier[1];
				ItemFlags[] flags = new ItemFlags[1];
				status = store.addItem(container, new EntryData((AccountTable) message.get(4)), items, flags);
				if (Status.succeeded(status)) {
					int syncId = store.nextSyncId();
					store.addMapItem(new SyncMapItem(syncId, container.folderId, items[0], null, flags[0]));
					reply.put(2, new Integer(syncId));
				}
				reply.put(1, new Integer(Status.getCode(status)));
				link.reply(channelId, dest, SERVICE, RESULT, reply, token);
				store.freeUpSpace();
			}
		} finally {
			this.state.connection = null;
		}
		return status;
	}
}
