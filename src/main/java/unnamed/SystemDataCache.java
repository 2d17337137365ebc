package unnamed;

import com.seven.client.Z7Socrates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/*
* This class contains all of the application data for use by the other classes.
*/
public final class SystemDataCache {
	/**
	 * Store 0 holds record 1 as the application settings and the account records after it.
	 */
	public Logger logger = Logger.getInstance();

	public AccountTable accounts;

	public Account activeAccount;
	
	private Vector listeners;

	public Hashtable contacts;

	/**
	 * Position matters: index 0 is accounts and settings, 1 contacts, 2 resources, 3 the page
	 * store. Every other method indexes stores by these positions.
	 */
	private final String[] storeNames = {
		"Z7AccountsNSettings",
		"Z7Contacts",
		"Z7Resources",
		"Z7MailBody"
	};
	private int storeSize = 10000;

	public PersistentStore[] stores;
	
	// Paging support
	// Note that record IDs start with 1, not 0
	private int firstPageSlot=3;
	/**
	 * Records 1, 2 and 3 of the page store hold firstPageSlot, secondPageSlot and pageSequence.
	 * Page data lives in records 4 and up.
	 */
	private int secondPageSlot=3;
	// This stores the newest page's sequence number.
	public long pageSequence;
	
	public SystemDataCache() {
		this.stores = new PersistentStore[storeNames.length];
		for (int index = 0; index < stores.length; index++) {
			this.logger.log("Getting persistent Store " + storeNames[index]);
			this.stores[index] = new PersistentStore(
					storeNames[index], this.storeSize);
		}
		
		this.logger.debug("ACCOUNTnSETTINGS_STORE CREATED? "
				+ this.stores[0].existed());

		try {
			if (!this.stores[0].existed()) {
				this.logger.log("FIRST START");
				try {
					// A first start needs at least 4096 * 20 = 81920 bytes free. Otherwise the new
					// store is removed so the next launch is again treated as a first start.
					if (this.stores[0].getSizeAvailable() < (4096 * 20)) {
						this.stores[0].delete();
						this.stores[0] = null;
						throw new OutOfMemoryError(
								"Not enough memory to start application");
					}
				} catch (Exception e) {
					this.stores[0].delete();
					// The OutOfMemoryError thrown above is an Error, not an Exception, so it
					// passes this catch. Only failures of the size query land here.
					throw new OutOfMemoryError(
							"Not enough memory to start application");
				}
				Settings defaultSettings = new Settings();
				defaultSettings.setDefaults();

				byte[] settingsData = Serializer.serialize(defaultSettings);
				// The store was just created, so this record gets ID 1, the ID getSettings and
				// saveSettings rely on.
				int id = this.stores[0]
					.addRecord(settingsData, 0, settingsData.length);
				this.logger.debug("Settings saved to id:" + id);
				
			}
			
			if (!this.stores[3].existed()) {
				// Page store file did not already exist, and therefore hasn't been created.
				// Create it. 
				// Check: it should be empty.
				if(this.stores[3].getNumRecords() > 0) {
					this.logger.warn("Record store should NOT be created yet.");
				} else {
					// Set the two spare page slots to 3 (the first user slot)
					byte[] firstSlotData = Serializer.serialize(
										new Integer(this.firstPageSlot));
					// These three adds must stay in this order: they receive record IDs 1, 2 and
					// 3, which writePage and the else branch below read back by ID.
					this.stores[3].addRecord(firstSlotData, 0, 
										firstSlotData.length);
					byte[] secondSlotData = Serializer.serialize(
										new Integer(this.secondPageSlot));
					this.stores[3].addRecord(secondSlotData, 0, 
										secondSlotData.length);
					// Reset the serial number.
					byte[] sequenceData = Serializer.serialize(new Long(this.pageSequence));
					this.stores[3].addRecord(sequenceData, 0, 
							sequenceData.length);
				}
			} else {
				// Restores the slot state and newest sequence number saved by the last writePage.
				this.firstPageSlot=(Integer)(Serializer.deserialize(this.stores[3].getRecord(1)));
				this.secondPageSlot=(Integer)(Serializer.deserialize(this.stores[3].getRecord(2)));
				this.pageSequence=(Long)(Serializer.deserialize(this.stores[3].getRecord(3)));				
			}
		} catch (IOException e) {
			this.logger.error("[SystemDataCache]", e);
		} catch (SyncException e) {
			this.logger.error("[SystemDataCache]", e);
		} catch (RecordStoreFullException r) {
			this.logger.error("[SystemDataCache]", r);
		}

		int numContacts = this.stores[1].getNumRecords();
		if (numContacts > 0) {
			// Presizes the table to the number of stored contacts.
			this.contacts = new Hashtable(numContacts);
		} else {
			this.contacts = new Hashtable();
		}

		// Settings are published before accounts load; getAccountByAddress reads the relay address
		// from them.
		Z7Socrates.settings = this.getSettings();
		this.rebuildContactCache();

		this.listeners = new Vector();

		this.accounts = this.loadAccounts(true);

		// Refuses to start when no accounts exist and fewer than 81920 bytes remain free.
		if (this.accounts == null
				|| (this.accounts.size() == 0 && this.stores[0]
						.getSizeAvailable() < (4096 * 20))) {
			throw new OutOfMemoryError();
		}
	}

	public final AccountList getAllAccounts() {
		AccountList accs = new AccountList();
		int[] nums = this.accounts.getKeys();
		if (nums == null) {
			return accs;
		}
		int highest = 0;
		for (int index = 0; index < nums.length; index++) {
			if (highest < nums[index])
				highest = nums[index];
		}

		// Starts at 2 because record ID 1 is the settings record. Walking up to the highest key
		// returns accounts in ID order and skips gaps left by deleted records.
		for (int index = 2; index <= highest; index++) {
			if (this.accounts.get(index) != null) {
				accs.add(this.accounts.get(index));
			}
		}
		return accs;
	}

	private synchronized void rebuildContactCache() {
		RecordEnumeration recs = null;

		long currTime = System.currentTimeMillis();
		this.logger.info("Rebuilding contact cache...");
		recs = this.stores[1].enumerateRecords();

		long getTime = 0;
		long deserializeTime = 0;
		long cacheTime = 0;

		if (recs != null) {
			this.logger.debug("RecordEnum contains " + recs.numRecords()
					+ " elements.");

			// A record that fails to read or deserialize is logged and skipped; the rest are still
			// cached.
			while (recs.hasNextElement()) {
				try {
					long getStart = System.currentTimeMillis();
					byte[] contactData = recs.nextRecord();
					getTime += System.currentTimeMillis() - getStart;

					long deserializeStart = System.currentTimeMillis();
					AccountTable contact = (AccountTable) Serializer
							.deserialize(contactData);
					deserializeTime += System.currentTimeMillis() - deserializeStart;

					long cacheStart = System.currentTimeMillis();

					this.cacheContact(contact);
					cacheTime += System.currentTimeMillis() - cacheStart;
				} catch (InvalidRecordIDException e) {
					this.logger.error("[SystemDataCache.rebuildContactCache]", e);
				} catch (RecordStoreNotOpenException e) {
					this.logger.error("[SystemDataCache.rebuildContactCache]", e);
				} catch (RecordStoreException e) {
					this.logger.error("[SystemDataCache.rebuildContactCache]", e);
				} catch (SyncException e) {
					this.logger.error("[SystemDataCache.rebuildContactCache]", e);
				} catch (IOException e) {
					this.logger.error("[SystemDataCache.rebuildContactCache]", e);
				}
			}
			recs.destroy();
		}

		this.logger.log("Data get:" + getTime + "ms Deserializing:"
				+ deserializeTime + "ms cache add:" + cacheTime + "ms");

		// The contacts store is closed once the cache is built.
		this.stores[1].close();
		this.logger.log("Total contact rebuild took "
				+ (System.currentTimeMillis() - currTime) + "ms");
	}

	/*
	 * Load all of the accounts from persistent storage.
	 */
	public synchronized final AccountTable loadAccounts(boolean reload) {
		Account temp;
		RecordEnumeration recs;

		// Without reload, an already loaded table is returned unchanged.
		if ((this.accounts == null) || reload) {
			this.accounts = new AccountTable();

			recs = this.stores[0].enumerateRecords();

			// One record means only the settings record exists.
			if (recs.numRecords() == 1) {
				this.logger.debug("No Accounts found");
				return this.accounts;
			}

			this.logger.debug((recs.numRecords() - 1) + " Accounts in accountStore");
			AccountTable tempAccounts = new AccountTable(recs
					.numRecords() - 1);
			while (recs.hasNextElement()) {
				try {
					int currId = recs.nextRecordId();
					if (currId == 1) {
						// Currently has the application settings
						continue;
					}

					temp = (Account) Serializer
							.deserialize(this.stores[0].getRecord(currId));
					// Each account's resource list is stored in store 2 under the URI
					// "<id>_reslist".
					temp.resources = this.readResourceList(temp.id);
					tempAccounts.put(temp.id, temp);
					this.logger.debug("Account got:" + temp.name);
				} catch (InvalidRecordIDException e) {
					this.logger.error("[SystemDataCache.getAccounts]", e);
				} catch (SyncException e) {
					this.logger.error("[SystemDataCache.getAccounts]", e);
				} catch (IOException e) {
					this.logger.error("[SystemDataCache.getAccounts]", e);
				}
			}
			recs.destroy();
			
			this.stores[0].close();
			this.accounts = tempAccounts;
		}
		return this.accounts;
	}

	/*
	 * Get an account from the cache
	 */
	public final Account getAccount(int accountid) {
		return ((Account) (this.accounts.get(accountid)));
	}

	/*
	 * The account the main screen shows: the one chosen last, else the first in id order.
	 */
	public final Account getActiveAccount() {
		if (this.activeAccount == null || this.accounts.get(this.activeAccount.id) != this.activeAccount) {
			AccountList all = this.getAllAccounts();
			this.activeAccount = all.size() > 0 ? (Account) all.get(0) : null;
		}
		return this.activeAccount;
	}

	/*
	 * Get the account that is associated given the address of the connected
	 * client
	 */
	public final Account getAccountByAddress(Address otherEndpoint) {
		Account temp = null;

		this.logger.debug("Getting account with address:" + otherEndpoint);
		// For the relay host, the account is picked by the account ID carried in the address. Any
		// other host is matched by full address equality.
		if (otherEndpoint.isSameHost(Z7Socrates.settings.relayAddress)) {
			temp = (Account) this.accounts.get(otherEndpoint.getAccountId());
		} else {
			// Finds the account associated with the otherEndpoint address
			// Multiple accounts with the same end-point is an error with
			// configuration
			// and will log a warning and return the last account found
			for (int index = 0; index < this.accounts.size(); index++) {
				if (((Account) this.accounts.elementAt(index)).address
						.equals(otherEndpoint)) {
					if (temp != null) {
						this.logger
								.warn("Multiple accounts with same 7TPAddress: source:"
										+ otherEndpoint
										+ " account:" + temp.address);
					}
					// With several matches, the last one in table order wins.
					temp = (Account) this.accounts.elementAt(index);
				}
			}
		}

		return temp;
	}

	/*
	 * Compare an account to all other accounts and look for a duplicate entry
	 */
	public final boolean isDuplicateAccount(Account account) {

		for (int i = 0; i < this.accounts.size(); i++) {
			Account dup = ((Account) this.accounts.elementAt(i));
			// Identity check, so an account is never reported as a duplicate of itself.
			if (dup == account) {
				continue;
			}
			// User names compare case-insensitively; service name, host and address compare
			// exactly. A match on either host or address is enough.
			if (dup.userName.toLowerCase().equals(
					account.userName.toLowerCase())) {
				if (dup.serviceName.equals(account.serviceName)) {
					if (dup.serverHost != null) {
						if (dup.serverHost
								.equals(account.serverHost)) {
							return true;
						}
					}
					if (dup.serverAddress != null) {
						if (dup.serverAddress
								.equals(account.serverAddress)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/*
	 * Removes the account from the cache and cycles its record in the
	 * account store.
	 */
	public final void cycleTempAccount(Account acc) {
		this.accounts.remove(acc.id);

		try {
			// Acts only when the account's ID is the store's next record ID. Adding and then
			// deleting that record uses up the ID, so the next added record gets a new one.
			if (this.stores[0].getNextRecordId() == acc.id) {
				byte[] accountData = Serializer.serialize(acc);
				this.stores[0].addRecord(accountData, 0, accountData.length);
				this.stores[0].deleteRecord(acc.id);
				this.logger.log("Cycled Temp Account");
			}
		} catch (Exception e) {
			this.logger.report("Failed to Cycle temp account : "
					+ acc.id, e);
		}
	}

	/*
	 * Delete an account completely from persistent storage
	 */
	public final void deleteAccount(Account account) {
		this.logger.debug("[SDC] Deleting account " + account);

		// The account's own data goes first, then the cache entry, the resource list, the account
		// record and the endpoint. Listeners are told last.
		if (account.getStorage() != null) {
			account.getStorage().flushStores();
		}
		this.logger.log("data deleted");
		
		// For deletions, we always remove the account from the list. 
		this.accounts.remove(account.id);
		this.logger.log("account removed");

		this.deleteResource(account.id
				+ "_reslist");
		this.logger.log("resource removed");

		this.stores[0].deleteRecord(account.id);
		this.logger.log("account removed from account store");

		// The account ID is narrowed to a byte here and in sendProfileUpdates. IDs above 127
		// become negative.
		Z7Socrates.getInstance()
				.getProfileContext().removeEndpoint(
						(byte) account.id,
						account.address);
		this.logger.log("endpoint removed");

		Z7Socrates.getInstance().accountListener.accountsChanged();
		this.notifyListeners(account.id, 3);
	}

	/*
	 * Update the persistent data for a specific account
	 */
	public final void updateAccount(Account account) {
		this.logger.debug("Updating account " + account + " data");
		try {
			byte[] accountData = Serializer.serialize(account);
			this.stores[0].setRecord(
					account.id,
					accountData, 0, accountData.length);
			this.logger.log("Account data updated");
		} catch (IOException e) {
			this.logger.error("[SystemDataCache.updateAccount]", e);
		} catch (SyncException e) {
			this.logger.error("[SystemDataCache.updateAccount]", e);
		} catch (RecordStoreFullException e) {
			this.logger.error("[SystemDataCache.updateAccount]", e);
		}
	}

	public final void cacheContact(AccountTable contact) {
		String contactKey = ContactKeys.keyOf(contact);

		this.logger.debug("Adding contact to cache " + contactKey);
		this.contacts.put(contactKey, contact);
	}

	public void notifyListeners(int accountId, int contentType) {
		for (int index = 0; index < this.listeners.size(); index++) {
			((ResourceListener) listeners.elementAt(index)).onChange(accountId,
					null, 3);
		}
	}

	/*
	 * Get the application wide settings from persistent storage
	 */
	public final Settings getSettings() {
		try {
			// Settings always live in record 1 of store 0.
			return ((Settings) Serializer.deserialize(this.stores[0].getRecord(1)));
		} catch (SyncException e) {
			this.logger.error("[SystemDataCache.getSettings]", e);
		} catch (IOException e) {
			this.logger.error("[SystemDataCache.getSettings]", e);
		} catch (Exception e) {
			// Fall back to the default settings below.
		}

		// Defaults returned here are not written back to the store.
		Settings temp = new Settings();
		temp.setDefaults();

		return temp;
	}

	/*
	 * Save the applications settings to persistent storage
	 */
	public final void saveSettings(Settings s) {
		try {
			byte[] settingsData = Serializer.serialize(s);
			this.stores[0].setRecord(1, settingsData, 0,
					settingsData.length);
			// The global settings change only after the record write succeeds.
			Z7Socrates.settings = s;
			Z7Socrates.getInstance().getProfileContext().settingsChanged();
		} catch (IOException e) {
			this.logger.error("[SystemDataCache.saveSettings]", e);
		} catch (SyncException e) {
			this.logger.error("[SystemDataCache.saveSettings]", e);
		} catch (RecordStoreFullException e) {
			this.logger.error("[SystemDataCache.saveSettings]", e);
		}
	}

	public final void sendProfileUpdates() {
		Z7Socrates eng = Z7Socrates.getInstance();
		Messenger m = eng.getMessenger();
		ProfileContext pc = eng.getProfileContext();
		Message update = pc.createUpdate();

		AccountList allAccounts = this.getAllAccounts();
		AccountIterator itr = allAccounts.iterator();

		try {
			// Nothing is sent unless the connection opens.
			eng.getConnection()
					.open(true);
		} catch (IOException e1) {
			this.logger.error("[SystemDataCache.sendProfileUpdates]", e1);
			return;
		} catch (ProtocolException e1) {
			this.logger.error("[SystemDataCache.sendProfileUpdates]", e1);
			return;
		}

		while (itr.hasNext()) {
			Account acc = ((Account) itr.next());

			int lastAct = 0;
			if (acc.preferences.shareActivity) {
				lastAct = eng.getLastActivity();
			}
			// The same message is reused, so fields 109 and 108 are overwritten for each account.
			// The final send to account 0 carries the values set for the last account.
			update.setField(109, new Integer(lastAct));
			
			// Attach the current balance.
			update.setField(108, new Integer(Z7Socrates.getBalance()));

			m.send((byte) acc.id, Z7Socrates.getInstance()
							.localAddress,
					Z7Socrates.getSessionId(),
					acc.address, update);
		}

		m.send((byte) 0, Z7Socrates.getInstance()
						.localAddress,
						Z7Socrates.getSessionId(),
						null, update);
	}

	public final void saveResource(Resource res) {
		RecordEnumeration recs = this.stores[2].enumerateRecords();

		try {
			while (recs.hasNextElement()) {
				// Upsert keyed on uri: the first record with an equal uri is overwritten in place.
				// Without a match the resource is appended.
				int index = recs.nextRecordId();

				Resource temp = (Resource) Serializer
						.deserialize(this.stores[2].getRecord(index));
				if (temp.uri
						.equals(res.uri)) {
					byte[] resourceData = Serializer.serialize(res);
					try {
						this.stores[2].setRecord(index, resourceData, 0,
								resourceData.length);
					} catch (RecordStoreFullException e) {
						this.logger
								.error("Record store full exception at resource set", e);
					}
					this.stores[2].releaseEnumeration();
					return;
				}
			}
		} catch (SyncException e) {
			this.logger
					.error("NotSupportedTypeException deserializing resource", e);
		} catch (IOException e) {
			this.logger.error("IOExcedption deserializing resource", e);
		} catch (InvalidRecordIDException e) {
			this.logger.error("InvalidRecordIDException at saveResource", e);
		}
		this.stores[2].releaseEnumeration();
		// Also reached when the scan fails partway, so the resource is then added as a new record.
		try {
			byte[] resourceData = Serializer.serialize(res);
			this.stores[2].addRecord(resourceData, 0,
					resourceData.length);
			this.logger.debug("Resource saved:" + res.uri);
		} catch (RecordStoreFullException e) {
			this.logger.error("record store full exception at resource add", e);
		} catch (SyncException e) {
			this.logger
					.error("NotSupportedTypeException at saveResource", e);
		} catch (IOException e) {
			this.logger.error(
					"IOException serializing resource for add", e);
		}
	}

	public final Resource findResource(String resUri) {
		// A null URI never matches and skips the scan. Otherwise the first record with an equal
		// uri is returned.
		if (resUri == null) {
			return null;
		}
		RecordEnumeration recs = this.stores[2].enumerateRecords();
		Resource temp;

		while (recs.hasNextElement()) {
			try {
				temp = (Resource) Serializer.deserialize(recs
						.nextRecord());

				if ((temp != null)
						&& resUri.equals(temp.uri)) {
					this.stores[2].releaseEnumeration();
					return temp;
				}
			} catch (SyncException e) {
				this.logger.error(
						"Not Supported Type resource deserialization", e);
			} catch (IOException e) {
				this.logger.error("IOException while deserializing resource",
						e);
			} catch (InvalidRecordIDException e) {
				this.logger.error("Invalid record ID while fetching resource",
						e);
			} catch (RecordStoreNotOpenException e) {
				this.logger.error("resource store not open while fetching", e);
			} catch (RecordStoreException e) {
				this.logger.error(
						"generic record store exception at resource fetch", e);
			}
		}
		this.stores[2].releaseEnumeration();
		return null;
	}

	private void deleteResource(String resUri) {
		RecordEnumeration recs = this.stores[2].enumerateRecords();
		Resource temp;
		int currentId;
		try {
			while (recs.hasNextElement()) {
				currentId = recs.nextRecordId();
				temp = (Resource) Serializer.deserialize(this.stores[2].getRecord(currentId));
				// The parameter is compared against the resource uri, and only the first matching
				// record is deleted.
				if (temp.uri.equals(resUri)) {
					this.stores[2].deleteRecord(currentId);
					this.stores[2].releaseEnumeration();
					return;
				}
			}
		} catch (SyncException e) {
			this.logger.error("NotSupportedTypeException deserializing resource", e);
		} catch (IOException e) {
			this.logger.error("IOExcedption deserializing resource", e);
		} catch (InvalidRecordIDException e) {
			this.logger.error("InvalidRecordIDException at saveResource", e);
		}
		this.stores[2].releaseEnumeration();
	}

	private Hashtable readResourceList(int accountId) {
		Hashtable resourceList = new Hashtable();

		String resources = null;
		try {
			// A missing resource makes findResource return null. The resulting
			// NullPointerException is the signal for an empty list.
			resources = new String(this
					.findResource(accountId + "_reslist").data);
		} catch (NullPointerException e) {
			this.logger.warn("No resource list defined for account id "
					+ accountId);
			return resourceList; // Empty
		}

		int nextElement = 0;
		int currentIndex = 0;
		boolean initial = true;
		String temp = null;

		nextElement = resources.indexOf(',');

		// Parses "key=value" pairs separated by commas. For "a=1,b=2": first "a=1", then
		// currentIndex 4 and nextElement -1 give "b=2". currentIndex then becomes 0 and the loop
		// ends.
		while (currentIndex > 0 || initial) {
			initial = false;
			temp = resources.substring(currentIndex, (nextElement >= 0)?nextElement:resources.length());
			
			int index = temp.indexOf('=');
			String key = temp.substring(0, index);
			String value = temp.substring(index + 1);
			if (key != null && value != null) {
				resourceList.put(key, value);
			}
			currentIndex = nextElement+1;
			nextElement = resources.indexOf(',',currentIndex);
		}
		return resourceList;
	}

	// Writes a page. Returns the record slot the page was written to, or 0
	// if the page store's next record ID is inconsistent.
	public final int writePage(byte[] newImage, int pageOffset, int pageLen)
			throws IOException, RecordStoreFullException {

		// A page is at most 5120 bytes, stored as an 8-byte sequence number followed by the page
		// bytes. Slots alternate: the first call writes record 4, the next 5, then 4 again.
		// firstPageSlot always names the slot written before.
		if (pageLen > 1024 * 5) {
			this.logger.critical("Page size is too large.");
			throw new IOException("Page size is too large.");
		}
		// Choose a slot. The spare slot we will be using starts with 1.
		// Therefore, get the value and subtract 3 to compensate for the slots
		// used by the system.
		this.secondPageSlot -= 3;
		this.firstPageSlot -= 3;


		// Now, decide on the second slot. Add one to the most recently used
		// value.
		this.secondPageSlot = (this.secondPageSlot + 1) % 2;

		if (this.secondPageSlot == 0) {
			this.secondPageSlot = 2;
		}

		// Normally, I would use something like
		// firstPageSlot=secondPageSlot-1%2. However, that doesn't handle
		// the slot 1 case. So, I do this. This code enforces that the first
		// page slot is either 2 or 1, always.
		if (this.secondPageSlot > 1 && this.firstPageSlot == 0) {
			this.firstPageSlot = 1;
		}

		// This test covers the initial condition--both slots are 0, which isn't
		// allowed.
		if (this.secondPageSlot == this.firstPageSlot) {
			this.firstPageSlot = (this.firstPageSlot + 1) % 2;
			if (this.firstPageSlot == 0) {
				this.firstPageSlot = 2;
			}
		}

		// Convert back to record IDs after the system header records.

		this.secondPageSlot += 3;
		this.firstPageSlot += 3;
		// Each write gets a new sequence number, so readPage can tell when a slot has since been
		// overwritten by a newer page.
		this.pageSequence++;

		// Copy the page's data into a record suitable for storing in the record
		// store.
		ByteArrayOutputStream targetBAO = new ByteArrayOutputStream();
		DataOutputStream targetDOS = new DataOutputStream(targetBAO);

		// Write the record's meaningful sequence number.
		targetDOS.writeLong(this.pageSequence);
		targetDOS.write(newImage, pageOffset, pageLen);

		byte[] rec = targetBAO.toByteArray();

		// The slot is overwritten if the record exists, appended if it is exactly the next ID, and
		// rejected otherwise.
		int truth = this.stores[3].getNextRecordId();
		if (truth > this.secondPageSlot) {
			// Reuse an existing spare page slot.
			this.stores[3].setRecord(this.secondPageSlot, rec, 0, rec.length);
		} else if (truth != this.secondPageSlot) {
			// The next record ID must not be smaller than the chosen slot.
			// This is a serious error and is flagged as such.
			this.logger.warn("Inconsistent record ID:" + truth);
			return 0;
		} else {
			// This is the "next" slot. Add the page to the record store.
			this.stores[3].addRecord(rec, 0, rec.length);
		}

		// We've written the page's data.
		// Now the page store header records are updated.
		// Until that update is performed, the page's data we wrote is not
		// referenced by the header, and the old head of the list is still
		// the most recent page.
		try {
			// Write an updated spare page record store header.
			byte[] firstSlotData = Serializer
					.serialize(new Integer(this.firstPageSlot));
			this.stores[3].setRecord(1, firstSlotData, 0, firstSlotData.length);
			byte[] secondSlotData = Serializer
					.serialize(new Integer(this.secondPageSlot));
			this.stores[3].setRecord(2, secondSlotData, 0, secondSlotData.length);
			// Update the head sequence number.
			byte[] sequenceData = Serializer
					.serialize(new Long(this.pageSequence));
			this.stores[3].setRecord(3, sequenceData, 0, sequenceData.length);
		} catch (SyncException r) {
			throw new IOException("Cannot save page store header.");
		}

		return this.secondPageSlot;
	}

	// Reads the page stored at the given record ID.
	// If the stored sequence number does not match, the
	// page cannot be read and NULL is returned.
	public final byte[] readPage(int recordID, long pageSequenceNum) {
		byte[] pageData = (this.stores[3].getRecord(recordID));
		ByteArrayInputStream pageStream = new ByteArrayInputStream(pageData);
		DataInputStream pageDataStream = new DataInputStream(pageStream);
		try {
			// Verify we are looking at the correct page.
			long serial = pageDataStream.readLong();
			// A mismatch means the slot now holds a different page.
			if (serial != pageSequenceNum) {
				// This page is not the one we want.
				return (null);
			}

			// Strips the 8-byte sequence number written by writePage.
			byte[] returnedPage = new byte[pageData.length - 8];
			pageDataStream.readFully(returnedPage);
			return (returnedPage);
		} catch (IOException i) {
			return (null);
		}
	}

	/*
	 * Clear all of the data from the application to start fresh
	 */
	public final void flush() {
		// Only persistent data is cleared; the in-memory accounts and contacts stay as they are.
		for (int index = 0; index < accounts.size(); index++) {
			((Account) accounts.elementAt(index)).getStorage().resetData();
		}
		for (int index = 0; index < stores.length; index++) {
			this.stores[index].clear();
		}
	}
}
