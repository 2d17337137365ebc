package com.seven.client;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Account;
import unnamed.AccountDataCache;
import unnamed.AccountList;
import unnamed.AccountTable;
import unnamed.Address;
import unnamed.ConnectionManager;
import unnamed.FileObjects;
import unnamed.Logger;
import unnamed.MainScreen;
import unnamed.Messenger;
import unnamed.ProfileContext;
import unnamed.ReloginTask;
import unnamed.RequestHandler;
import unnamed.Settings;
import unnamed.Status;
import unnamed.SystemDataCache;
import unnamed.TransferService;
import unnamed.Transport;

/**
 * The mail client MIDlet. startApp builds the data cache, each account's storage, the relay link
 * with its sync and transfer channels, and shows the main screen, or the login screen when there
 * is no account yet.
 */
public final class Z7Socrates extends MIDlet implements RequestHandler {
	public static final byte TRANSFER_CHANNEL = 2;
	public static final short TRANSFER_SERVICE = 254;

	public static Settings settings;
	private static Z7Socrates instance;
	private static int sessionId;

	public Address localAddress;
	public MainScreen accountListener;
	// the data cache, which is also the store of accounts
	public SystemDataCache accounts;
	private Transport connection;
	private ProfileContext profileContext;
	private TransferService transferService;

	public Z7Socrates() {
		instance = this;
	}

	public static Z7Socrates getInstance() {
		return instance;
	}

	public static Z7Socrates getBusinessSoup() {
		return instance;
	}

	public SystemDataCache getAccountStore() {
		return this.accounts;
	}

	protected void startApp() {
		if (this.accounts != null) {
			return;
		}
		sessionId = (int) System.currentTimeMillis() ^ hashCode();
		this.localAddress = new Address("phone-" + Integer.toHexString(sessionId));
		this.connection = new Transport(this);
		this.profileContext = new ProfileContext(this);
		this.transferService = new TransferService(TRANSFER_SERVICE, this.connection, TRANSFER_CHANNEL);
		FileObjects files = new FileObjects();
		this.transferService.addDownloadProvider(files);
		this.transferService.addUploadReceiver(files);
		this.connection.register(TRANSFER_CHANNEL, this.transferService);
		this.connection.register(ConnectionManager.CHANNEL, this);

		this.accounts = new SystemDataCache();
		this.accountListener = new MainScreen(this);
		AccountList all = this.accounts.getAllAccounts();
		for (int i = 0; i < all.size(); i++) {
			AccountDataCache storage = ((Account) all.get(i)).getStorage();
			if (storage != null) storage.addSyncListener(this.accountListener);
		}
		if (all.size() == 0) {
			showScreen(new ReloginTask(this, null));
		} else {
			this.accountListener.refresh(0);
			showScreen(this.accountListener);
			connect();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (this.accounts == null) {
			return;
		}
		this.connection.close();
		AccountList all = this.accounts.getAllAccounts();
		for (int i = 0; i < all.size(); i++) {
			AccountDataCache storage = ((Account) all.get(i)).getStorage();
			if (storage != null) storage.closeStores();
		}
		for (int i = 0; i < this.accounts.stores.length; i++) {
			this.accounts.stores[i].close();
		}
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	// Opens the relay link off the caller's thread; on an open link the accounts are announced again.
	public void connect() {
		unnamed.Dispatcher.getInstance().submit(new Runnable() {
			public void run() {
				try {
					if (Z7Socrates.this.connection.isOpen()) {
						Z7Socrates.this.accounts.sendProfileUpdates();
					}
					Z7Socrates.this.connection.open(true);
				} catch (Exception e) {
					Logger.getInstance().error("Cannot reach the relay", e);
				}
			}
		});
	}

	// The link is open: the relay learns the accounts, then pending mail goes out.
	public void linkOpened() {
		this.accounts.sendProfileUpdates();
		AccountList all = this.accounts.getAllAccounts();
		for (int i = 0; i < all.size(); i++) {
			AccountDataCache storage = ((Account) all.get(i)).getStorage();
			if (storage != null) storage.sendPendingMail();
		}
	}

	// Sync requests from the relay go to the connection manager of the account they name.
	public Status handleRequest(Address dest, byte channelId, Object token, short commandId, AccountTable message) {
		Account account = this.accounts.getAccountByAddress(dest);
		if (account == null) {
			return Status.NOT_FOUND;
		}
		return account.getConnectionManager().handleRequest(dest, channelId, token, commandId, message);
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public static Displayable getCurrentScreen() {
		return instance == null ? null : Display.getDisplay(instance).getCurrent();
	}

	public static void showScreen(Displayable screen) {
		Display.getDisplay(instance).setCurrent(screen);
	}

	public static void showAlert(Alert alert, Displayable next) {
		if (next == null) {
			Display.getDisplay(instance).setCurrent(alert);
		} else {
			Display.getDisplay(instance).setCurrent(alert, next);
		}
	}

	public static Object getTaskOwner() {
		return instance;
	}

	// No billing service stands behind this phone: it has no credit.
	public static int getBalance() {
		return 0;
	}

	public static int getSessionId() {
		return sessionId;
	}

	public ProfileContext getProfileContext() {
		return this.profileContext;
	}

	public Messenger getMessenger() {
		return this.connection;
	}

	public Transport getConnection() {
		return this.connection;
	}

	public TransferService getTransferService() {
		return this.transferService;
	}

	// seconds since 1970 of the last time the user looked at mail
	public int getLastActivity() {
		long last = 0;
		AccountList all = this.accounts.getAllAccounts();
		for (int i = 0; i < all.size(); i++) {
			last = Math.max(last, ((Account) all.get(i)).lastAccess);
		}
		return (int) (last / 1000);
	}
}
