package unnamed;

import static org.junit.Assert.*;

import com.seven.client.Z7Socrates;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SystemDataTest {
	@Test
	public void settingsAreReadSavedAndAnnounced() throws Exception {
		Z7Socrates app = Phone.fresh();
		Phone.login("sally", "mail", "example.org");
		Phone.await(() -> Phone.relay.endpoint("sally@example.org") != null);
		int updates = Phone.relay.endpoint("sally@example.org").updates;

		Settings s = new Settings();
		s.relayAddress = new Address(System.getProperty("relay"));
		app.accounts.saveSettings(s);
		assertSame(s, Z7Socrates.settings);
		assertEquals(s.relayAddress, app.accounts.getSettings().relayAddress);
		Phone.await(() -> Phone.relay.endpoint("sally@example.org").updates > updates);

		// an unreadable record 1 gives defaults, which are not written back
		app.accounts.stores[0].setRecord(1, new byte[] { 99 }, 0, 1);
		assertEquals(System.getProperty("relay"), app.accounts.getSettings().relayAddress.toString());
		assertEquals(99, app.accounts.stores[0].getRecord(1)[0]);
	}

	@Test
	public void accountsByIdAddressAndDuplicates() throws Exception {
		Z7Socrates app = Phone.fresh();
		Account alice = Phone.login("alice", "mail", "example.org");
		Account bob = Phone.login("bob", "mail", "example.org");
		Account carol = Phone.login("carol", "mail", "example.org");
		app.accounts.deleteAccount(bob);

		AccountList all = app.accounts.getAllAccounts();
		assertEquals(2, all.size());
		assertSame(alice, all.get(0));
		assertSame(carol, all.get(1));
		assertSame(carol, app.accounts.getAccount(carol.id));

		Address viaRelay = new Address(System.getProperty("relay") + "/" + carol.id);
		assertSame(carol, app.accounts.getAccountByAddress(viaRelay));
		assertSame(alice, app.accounts.getAccountByAddress(new Address("alice@example.org")));
		assertNull(app.accounts.getAccountByAddress(new Address("dave@example.org")));

		Account other = new Account();
		other.userName = "Alice";
		other.serviceName = "mail";
		other.serverHost = "example.org";
		assertTrue(app.accounts.isDuplicateAccount(other));
		assertFalse(app.accounts.isDuplicateAccount(alice));
		other.serviceName = "news";
		assertFalse(app.accounts.isDuplicateAccount(other));
		other.serviceName = "mail";
		other.serverHost = "example.net";
		alice.serverAddress = new Address("10.0.0.1");
		other.serverAddress = new Address("10.0.0.1");
		assertTrue(app.accounts.isDuplicateAccount(other));
	}

	@Test
	public void deleteAccountRemovesAllItsData() throws Exception {
		Z7Socrates app = Phone.fresh();
		Account alice = Phone.login("alice", "mail", "example.org");
		Account bob = Phone.login("bert", "mail", "example.org");
		app.accounts.saveResource(new Resource(bob.id + "_reslist", "a=1".getBytes()));
		Phone.await(() -> Phone.relay.endpoint("bert@example.org") != null);

		app.accounts.deleteAccount(bob);
		assertNull(app.accounts.getAccount(bob.id));
		assertNull(app.accounts.findResource(bob.id + "_reslist"));
		assertNull(app.accounts.stores[0].getRecord(bob.id));
		for (String name : RecordStore.listRecordStores()) {
			assertFalse(name, name.startsWith(bob.id + "Z7") || name.startsWith(bob.id + "_"));
		}
		Phone.await(() -> Phone.relay.endpoint("bert@example.org") == null);
		assertSame(alice, app.accounts.getActiveAccount());

		app.accounts.deleteAccount(alice);
		Phone.await(() -> Z7Socrates.getCurrentScreen() instanceof ReloginTask);
	}

	@Test
	public void contactsAreCachedAndUnreadableOnesSkipped() throws Exception {
		Z7Socrates app = Phone.fresh();
		AccountTable contact = new AccountTable();
		contact.put(1, "Bob");
		contact.put(2, "Bob@Example.org");
		byte[] data = Serializer.serialize(contact);
		app.accounts.stores[1].addRecord(data, 0, data.length);
		app.accounts.stores[1].addRecord(new byte[] { 42, 1 }, 0, 2);
		AccountTable nameOnly = new AccountTable();
		nameOnly.put(1, "Carol");
		data = Serializer.serialize(nameOnly);
		app.accounts.stores[1].addRecord(data, 0, data.length);

		app = Phone.start();
		assertEquals(2, app.accounts.contacts.size());
		assertEquals("Bob", ((AccountTable) app.accounts.contacts.get("bob@example.org")).getString(1, null));
		assertNotNull(app.accounts.contacts.get("carol"));
		AccountTable dave = new AccountTable();
		dave.put(2, "dave@example.org");
		app.accounts.cacheContact(dave);
		assertSame(dave, app.accounts.contacts.get("dave@example.org"));
	}

	@Test
	public void resourcesAndAccountResourceLists() throws Exception {
		Z7Socrates app = Phone.fresh();
		Account alice = Phone.login("alice", "mail", "example.org");
		app.accounts.saveResource(new Resource("logo", new byte[] { 1 }));
		app.accounts.saveResource(new Resource("logo", new byte[] { 2 }));
		app.accounts.stores[2].addRecord(new byte[] { 42 }, 0, 1);
		app.accounts.saveResource(new Resource(alice.id + "_reslist", "theme=dark,size=12".getBytes()));
		assertEquals(3, app.accounts.stores[2].getNumRecords());
		assertEquals(2, app.accounts.findResource("logo").data[0]);
		assertNull(app.accounts.findResource(null));
		assertNull(app.accounts.findResource("missing"));

		app = Phone.start();
		Account loaded = app.accounts.getAccount(alice.id);
		assertEquals("dark", loaded.resources.get("theme"));
		assertEquals("12", loaded.resources.get("size"));
		assertEquals(2, loaded.resources.size());
	}

	@Test
	public void pagesAlternateSlotsAndSurviveRestart() throws Exception {
		Z7Socrates app = Phone.fresh();
		assertEquals(4, app.accounts.writePage(new byte[] { 1, 1 }, 0, 2));
		assertEquals(5, app.accounts.writePage(new byte[] { 2, 2 }, 0, 2));
		assertEquals(4, app.accounts.writePage(new byte[] { 9, 3 }, 1, 1));
		assertNull(app.accounts.readPage(4, 1));
		assertArrayEquals(new byte[] { 2, 2 }, app.accounts.readPage(5, 2));
		assertArrayEquals(new byte[] { 3 }, app.accounts.readPage(4, 3));
		try {
			app.accounts.writePage(new byte[5121], 0, 5121);
			fail();
		} catch (IOException e) {
			// refused
		}

		app = Phone.start();
		assertEquals(3, app.accounts.pageSequence);
		assertEquals(5, app.accounts.writePage(new byte[] { 4 }, 0, 1));
		assertArrayEquals(new byte[] { 4 }, app.accounts.readPage(5, 4));
	}

	@Test
	public void flushMakesTheNextStartAFirstStart() throws Exception {
		Z7Socrates app = Phone.fresh();
		Account alice = Phone.login("alice", "mail", "example.org");
		MailMessage md = new MailMessage();
		md.set(MailFields.FOLDER_ID, new Integer(1));
		alice.getStorage().saveNewMail(new MailHeader((short) 1), md);
		app.accounts.flush();
		assertEquals(-1, alice.getStorage().getFolder(0).getIdAt(0));

		app = Phone.start();
		assertEquals(0, app.accounts.getAllAccounts().size());
		assertEquals(0, app.accounts.pageSequence);
		Phone.await(() -> Z7Socrates.getCurrentScreen() instanceof ReloginTask);
	}

	@Test(expected = SyncException.class)
	public void unknownRecordTypeIsASyncException() throws Exception {
		Serializer.deserialize(new byte[] { 42, 0, 0 });
	}
}
