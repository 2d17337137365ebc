package unnamed;

import com.seven.client.Z7Socrates;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

/**
 * One mail account. Its record id in the accounts store is its id. Status 1 is working, 3 a
 * failed send; error 4 asks for a new login.
 */
public final class Account {
	public int id;
	public String name;
	public String userName;
	public String serviceName;
	public String serverHost;
	public Address serverAddress;
	public Address address;
	public String locale;
	public Z7Socrates app;
	public byte status = 1;
	public byte error;
	public boolean syncAtUnread;
	public int syncCount;
	public int newMessageCount;
	public int unseenCount;
	public Hashtable resources = new Hashtable();
	public final Preferences preferences = new Preferences();
	public final MailSettings settings = new MailSettings();
	public long lastAccess;
	boolean relogging;

	private AccountDataCache storage;
	private ConnectionManager connectionManager;
	// unread mail as folderId << 16 | localId
	private final Vector unread = new Vector();

	public static final class Preferences {
		public boolean shareActivity;
	}

	public static final class MailSettings {
		public int daysToKeep = 7;
	}

	public Account() {
		this.app = Z7Socrates.getInstance();
	}

	// Made once: the folders, their indexes and the sync map are loaded before first use.
	public synchronized AccountDataCache getStorage() {
		if (this.storage == null) {
			try {
				this.storage = new AccountDataCache(this);
			} catch (RecordStoreFullException e) {
				Logger.getInstance().error("No room for account " + this.id, e);
				return null;
			}
			this.storage.initFolderStores();
			this.storage.rebuildAllHeaders();
			this.storage.loadMap();
		}
		return this.storage;
	}

	public synchronized ConnectionManager getConnectionManager() {
		if (this.connectionManager == null) {
			this.connectionManager = new ConnectionManager(this);
		}
		return this.connectionManager;
	}

	public synchronized void addUnread(int folderId, int localId) {
		Integer key = new Integer(folderId << 16 | localId);
		if (!this.unread.contains(key)) this.unread.addElement(key);
	}

	public synchronized void removeUnread(int folderId, int localId) {
		this.unread.removeElement(new Integer(folderId << 16 | localId));
	}

	// unread mail in the Inbox, shown in the main screen's title
	public synchronized int getUnreadCount() {
		return this.unread.size();
	}

	public void markAccessed() {
		this.lastAccess = System.currentTimeMillis();
	}

	public boolean isRelogging() {
		return this.relogging;
	}

	public void setError(byte error) {
		this.error = error;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public String toString() {
		return this.id + ":" + this.name;
	}
}
