/*
 * Tests the per-account mail cache, AccountDataCache, using the helpers in Phone, covering
 * storing, evicting, reading, moving and deleting mail, freeing space and keeping the sync map.
 * Several tests fetch the storage again from Phone.start() after changing it and expect the data
 * to still be there. In these asserts, folder ids 1, 4 and 5 appear at folder indexes 0, 2 and 3.
 */
package unnamed;

import static org.junit.Assert.*;

import com.seven.client.Z7Socrates;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MailStoreTest {
	/**
	 * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
	 */
	private static final long DAY = 24L * 3600000L;

	@Test
	public void foldersAreMadeReloadedAndReset() throws Exception {
		Phone.fresh();
		Account acc = Phone.login("folders", "mail", "example.org");
		AccountDataCache storage = acc.getStorage();
		for (int i = 0; i < 4; i++) {
			int id = storage.getFolderIdAt(i);
			// Each of the four folders starts with a 1000-byte first record in a store named from
			// the account id, the folder id and Z7Headers.
			assertEquals(1000, new PersistentStore(acc.id + "_" + id + "Z7Headers", 0).getRecord(1).length);
		}
		Phone.add(storage, Phone.mail("kept", 1, System.currentTimeMillis(), true));

		storage = Phone.start().accounts.getAccount(acc.id).getStorage();
		assertEquals(4, storage.folders.size());
		assertEquals("kept", storage.headerAt(0, 0).subject);
		assertEquals(1, storage.getFolder(0).unreadCount);

		assertEquals(Status.OK, storage.resetData());
		assertEquals(4, storage.folders.size());
		// After resetData the first slot is empty (-1) and 100 local ids are free, matching the
		// 100 mails a full folder holds in the eviction test.
		assertEquals(-1, storage.getFolder(0).getIdAt(0));
		assertEquals(0, storage.getFolder(0).unreadCount);
		assertEquals(100, storage.getFolder(0).freeIds.size());
	}

	@Test
	public void newMailIsStoredCountedAndShown() throws Exception {
		Z7Socrates app = Phone.fresh();
		Account acc = Phone.login("store", "mail", "example.org");
		AccountDataCache storage = acc.getStorage();
		Phone.await(() -> Z7Socrates.getCurrentScreen() == app.accountListener);
		MailMessage md = Phone.mail("hello", 1, 0, true);
		// The mail was built with date 0, yet the header carries the current time (asserted within
		// 5 seconds) and gets local id 2.
		storage.saveNewMail(new MailHeader((short) 1), md);

		MailHeader h = storage.headerAt(0, 0);
		assertEquals("hello", h.subject);
		assertEquals(2, h.localId);
		assertTrue(System.currentTimeMillis() - h.date.getTime() < 5000);
		assertEquals("store@example.org", ((AccountTable) ((AccountList) storage.getMailBody(h.mailId, 1).fields.get(MailFields.SENDERS)).get(0)).getString(2, null));
		assertEquals(1, storage.getFolder(0).unreadCount);
		assertEquals(1, acc.getUnreadCount());
		assertTrue(acc.syncAtUnread);
		// Entry 4 of the account list becomes '* hello' once the unread mail is shown.
		Phone.await(() -> app.accountListener.size() > 4 && app.accountListener.getString(4).equals("* hello"));

		// from the sync engine: the folder is the container's, the map record id handed out first
		int nextMapRecord = new PersistentStore(acc.id + "Z7Sync", 0).getNextRecordId();
		// A mail added as the sync engine would add it gets the folder of its container, and gets
		// the next record id of the account's Z7Sync store as its map record id.
		ItemId id = Phone.add(storage, Phone.mail("sent", 5, 1000, false));
		assertEquals(5, id.folderId);
		assertEquals(nextMapRecord, id.mapRecordId);
		assertEquals("sent", storage.readHeader(id.localId, 5).subject);

		// a mail the store cannot take is refused, and nothing of it is kept
		StringBuffer body = new StringBuffer();
		while (body.length() < 70000) body.append("0123456789");
		MailMessage tooLong = Phone.mail("draft", 4, 0, false);
		tooLong.set(MailFields.BODY, body.toString());
		try {
			storage.saveNewMail(new MailHeader((short) 4), tooLong);
			fail();
		} catch (java.io.IOException expected) {
		}
		assertEquals(-1, storage.getFolder(2).getIdAt(0));
	}

	@Test
	public void fullFolderEvictsTheOldestUnlessAllAreNewer() throws Exception {
		Phone.fresh();
		AccountDataCache storage = Phone.login("full", "mail", "example.org").getStorage();
		for (int i = 0; i < 100; i++) {
			assertNotNull(Phone.add(storage, Phone.mail("m" + i, 4, 1000 + i, false)));
		}
		// 100 mails dated 1000 to 1099 fill folder 4. A mail dated 500 is older than all of them
		// and is not added. One dated 5000 is added with local id 2, goes to index 0, and m1 ends
		// up last at index 99.
		assertNull(Phone.add(storage, Phone.mail("too old", 4, 500, false)));
		ItemId id = Phone.add(storage, Phone.mail("newest", 4, 5000, false));
		assertEquals(2, id.localId);
		assertEquals("newest", storage.headerAt(0, 2).subject);
		assertEquals("m1", storage.headerAt(99, 2).subject);
	}

	@Test
	public void headersAreFetchedInWindowsSkippingDeleted() throws Exception {
		Phone.fresh();
		AccountDataCache storage = Phone.login("browse", "mail", "example.org").getStorage();
		for (int i = 0; i < 6; i++) {
			Phone.add(storage, Phone.mail("m" + i, 1, 1000 + i, false));
		}
		// Headers come newest first, so the first window of three from index 0 is m5, m4, m3.
		MailHeader[] window = storage.fetchHeaders(new MailHeader[3], 0, 0, true);
		assertEquals("m5", window[0].subject);
		assertEquals("m3", window[2].subject);
		// Starting at index 2 overlaps the last window by one, so the header at its end is reused
		// as the first of the next window. Asking for the same start again returns the same array.
		MailHeader[] next = storage.fetchHeaders(window, 2, 0, false);
		assertSame(window[2], next[0]);
		assertEquals("m1", next[2].subject);
		assertSame(next, storage.fetchHeaders(next, 2, 0, false));
		// a window that does not overlap the last one is read afresh
		assertEquals("m0", storage.fetchHeaders(new MailHeader[2], 5, 0, false)[0].subject);

		MailHeader deleted = storage.headerAt(1, 0);
		deleted.deleted = true;
		storage.writeHeader(deleted);
		// With m4 marked deleted, the start index still counts raw slots, but filling skips
		// deleted ones. From 0 the window is m5, m3, m2; from 3 it is m2, m1, m0; from 5 only m0
		// is left, so the third entry is null.
		window = storage.fetchHeaders(new MailHeader[3], 0, 0, true);
		assertEquals("m3", window[1].subject);
		assertEquals("m2", window[2].subject);
		assertEquals("m0", storage.fetchHeaders(new MailHeader[3], 3, 0, true)[2].subject);
		assertNull(storage.fetchHeaders(new MailHeader[3], 5, 0, true)[2]);
	}

	@Test
	public void localDeleteFreesEverythingButTheHeader() throws Exception {
		Phone.fresh();
		Account acc = Phone.login("delete", "mail", "example.org");
		Phone.login("other", "mail", "example.org");
		AccountDataCache storage = acc.getStorage();
		ItemId id = Phone.add(storage, Phone.mail("gone", 1, 1000, true));
		MailHeader h = storage.readHeader(id.localId, 1);
		storage.addMapItem(new SyncMapItem(storage.nextSyncId(), 1, id, null, new ItemFlags(true)));
		acc.newMessageCount = 1;

		// Deleting keeps the header, marked deleted, but empties the folder slot, frees the local
		// id, drops the body and the map item, and zeroes the unread and new counts.
		assertEquals(Status.OK, storage.deleteItem(new ContainerId(1), id));
		assertTrue(storage.readHeader(id.localId, 1).deleted);
		assertEquals(-1, storage.getFolder(0).getIdAt(0));
		assertTrue(storage.getFolder(0).freeIds.contains(new Short(h.localId)));
		assertNull(storage.getMailBody(h.mailId, 1));
		assertNull(storage.mapItemFor(h));
		assertEquals(0, storage.getFolder(0).unreadCount);
		assertEquals(0, acc.getUnreadCount());
		assertEquals(0, acc.newMessageCount);
		storage.deleteMailLocal(1, storage.readHeader(Phone.add(storage, Phone.mail("x", 1, 1, false)).localId, 1).localId);
		assertEquals(-1, acc.unseenCount);
	}

	@Test
	public void moveStoresInTheNewFolderAndDeletesFromTheOld() throws Exception {
		Phone.fresh();
		AccountDataCache storage = Phone.login("move", "mail", "example.org").getStorage();
		ItemId id = Phone.add(storage, Phone.mail("moving", 1, 1000, false));
		// The mail is shown at index 2 of folder 4, and its body in the new folder carries folder
		// id 4.
		storage.moveMail(storage.readHeader(id.localId, 1), (short) 4);
		assertEquals(-1, storage.getFolder(0).getIdAt(0));
		MailHeader moved = storage.headerAt(0, 2);
		assertEquals("moving", moved.subject);
		assertEquals(4, storage.getMailBody(moved.mailId, 4).getInt(MailFields.FOLDER_ID, -1));
	}

	@Test
	public void unreadChangeFromTheServerIsApplied() throws Exception {
		Phone.fresh();
		Account acc = Phone.login("unread", "mail", "example.org");
		AccountDataCache storage = acc.getStorage();
		ItemId id = Phone.add(storage, Phone.mail("read me", 1, 1000, true));
		MailMessage change = new MailMessage();
		change.setUnread(false);
		ItemIdentifier[] assigned = new ItemIdentifier[1];
		ItemFlags[] flags = new ItemFlags[1];
		// The change carries only the unread flag, yet the subject is still there afterwards.
		// replaceItem hands back the same id and the new flags.
		storage.replaceItem(new ContainerId(1), id, change, assigned, flags);
		assertSame(id, assigned[0]);
		assertFalse(flags[0].unread);
		MailHeader h = storage.readHeader(id.localId, 1);
		assertFalse(h.unread);
		assertFalse(storage.getMailBody(h.mailId, 1).isUnread());
		assertEquals("read me", storage.getMailBody(h.mailId, 1).getSubject());
		assertEquals(0, storage.getFolder(0).unreadCount);
		assertEquals(0, acc.getUnreadCount());

		change.setUnread(true);
		storage.updateItem(new ContainerId(1), id, change, assigned, flags);
		assertEquals(1, storage.getFolder(0).unreadCount);
		assertEquals(1, acc.getUnreadCount());
	}

	@Test(timeout = 20000)
	public void lowSpaceClearsLogThenOldMailThenSent() throws Exception {
		Z7Socrates app = Phone.fresh();
		Account acc = Phone.login("space", "mail", "example.org");
		AccountDataCache storage = acc.getStorage();
		long now = System.currentTimeMillis();
		// In folder 1, mails sort newest first: new at index 0, old at 1 (30 days), and queued at
		// 2 (31 days, with a map item). The sent mail goes to folder 5, at index 3.
		Phone.add(storage, Phone.mail("old", 1, now - 30 * DAY, false));
		ItemId queued = Phone.add(storage, Phone.mail("queued", 1, now - 31 * DAY, false));
		storage.addMapItem(new SyncMapItem(storage.nextSyncId(), 1, queued, null, new ItemFlags(false)));
		Phone.add(storage, Phone.mail("new", 1, now, false));
		Phone.add(storage, Phone.mail("sent", 5, now, false));
		Logger.getLogStore().addRecord(new byte[1], 0, 1);

		// With space not limited, freeUpSpace removes nothing: the log store, old and sent are all
		// still there.
		storage.freeUpSpace();
		assertTrue(Logger.getLogStore().exists());
		assertEquals("old", storage.headerAt(1, 0).subject);
		assertEquals("sent", storage.headerAt(0, 3).subject);

		Phone.free = 1000;
		// the delete of an old mail is queued during a sync: its header is marked deleted and
		// stays in the index until the replay, which waits for the cache meanwhile
		synchronized (storage) {
			try {
				acc.getConnectionManager().getState().connection = app.getConnection();
				storage.deleteMail(storage.readHeader(queued.localId, 1));
				acc.getConnectionManager().getState().connection = null;
				storage.freeUpSpace();
			} finally {
				Phone.free = Integer.MAX_VALUE;
			}
			// While the test holds the storage lock, queued, marked deleted, sits at index 1 where
			// old was.
			assertEquals("queued", storage.headerAt(1, 0).subject);
		}
		assertFalse(Logger.getLogStore().exists());
		assertEquals("new", storage.headerAt(0, 0).subject);
		// Once the lock is released, the queued delete completes and index 1 empties. The log
		// store and the sent folder were cleared, while new is kept.
		Phone.await(() -> storage.getFolder(0).getIdAt(1) == -1);
		assertEquals(-1, storage.getFolder(3).getIdAt(0));
	}

	@Test
	public void syncMapIsKeptAndRebuilt() throws Exception {
		Phone.fresh();
		Account acc = Phone.login("map", "mail", "example.org");
		AccountDataCache storage = acc.getStorage();
		// Sync ids count down: a fresh map hands out -2, and the next item gets -3. After a reload
		// the counter goes on at -4, then -5.
		assertEquals(-2, storage.nextSyncId());
		ItemId id = Phone.add(storage, Phone.mail("mapped", 1, 1000, false));
		SyncMapItem item = new SyncMapItem(storage.nextSyncId(), 1, id, null, new ItemFlags(false));
		storage.addMapItem(item);
		SyncMapItem[] found = new SyncMapItem[1];
		assertEquals(Status.OK, storage.getMapItemBySyncId(-3, found));
		assertSame(item, found[0]);
		assertEquals(Status.OK, storage.getMapItemByNativeId(new ItemId(id.localId, 1, -1), found));
		assertTrue(storage.mapItems().hasNext());
		storage.updateMapItem(new SyncMapItem(-3, 1, id, null, new ItemFlags(true)));
		((AccountTable) storage.txLogs.get("tx_logs")).put(7, "tx");
		storage.persistTxLog();
		storage.setSyncCount(4);
		storage.incrementSyncCount();

		storage = Phone.start().accounts.getAccount(acc.id).getStorage();
		assertEquals(Status.OK, storage.getMapItemBySyncId(-3, found));
		assertTrue(found[0].getFlags().unread);
		assertEquals("tx", ((AccountTable) storage.txLogs.get("tx_logs")).getString(7, null));
		assertEquals(5, storage.getSyncCount());
		// The tx log entry, the flag change and the sync count of 4 + 1 = 5 all survive the
		// reload.
		assertEquals(-4, storage.nextSyncId());

		assertEquals(Status.OK, storage.deleteMapItem(-3));
		assertEquals(Status.NOT_FOUND, storage.deleteMapItem(-3));
		storage.clearTxLog();
		storage.addMapItem(new SyncMapItem(storage.nextSyncId(), 1, new ItemId(9, 1, 2), null, null));
		storage = Phone.start().accounts.getAccount(acc.id).getStorage();
		// The deleted id -3 stays gone after a reload. The item added after clearTxLog, with id
		// -5, is found, and the tx log is empty.
		assertFalse(Status.succeeded(storage.getMapItemBySyncId(-3, found)));
		assertEquals(Status.OK, storage.getMapItemBySyncId(-5, found));
		assertEquals(0, ((AccountTable) storage.txLogs.get("tx_logs")).size());

		storage.clearSyncMap();
		assertFalse(storage.mapItems().hasNext());
		assertEquals(-2, storage.nextSyncId());
		byte[] lowest = new byte[4];
		ByteCodec.writeInt(Integer.MIN_VALUE, lowest, 0);
		new PersistentStore(acc.id + "Z7SyncTxLog", 0).setRecord(1, lowest, 0, 4);
		storage = Phone.start().accounts.getAccount(acc.id).getStorage();
		// clearSyncMap sets the counter back to -2. A first record of Z7SyncTxLog holding
		// Integer.MIN_VALUE still reloads as -2.
		assertEquals(-2, storage.nextSyncId());
	}
}
