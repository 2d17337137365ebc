package unnamed;

import static org.junit.Assert.*;

import com.seven.client.Z7Socrates;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartLoginAndSecondStart() throws Exception {
		Z7Socrates app = Phone.fresh();
		Phone.await(() -> Z7Socrates.getCurrentScreen() instanceof ReloginTask);
		Settings stored = (Settings) Serializer.deserialize(app.accounts.stores[0].getRecord(1));
		assertEquals(System.getProperty("relay"), stored.relayAddress.toString());
		assertEquals(new Integer(3), Serializer.deserialize(app.accounts.stores[3].getRecord(1)));
		assertEquals(new Integer(3), Serializer.deserialize(app.accounts.stores[3].getRecord(2)));
		assertEquals(new Long(0), Serializer.deserialize(app.accounts.stores[3].getRecord(3)));

		int nextId = app.accounts.stores[0].getNextRecordId();
		Account alice = Phone.login("alice", "mail", "example.org");
		assertEquals(nextId, alice.id);
		String[] names = { "Inbox", "Outbox", "Drafts", "Sent" };
		int[] ids = { 1, 2, 4, 5 };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], alice.getStorage().getFolder(i).getName());
			assertEquals(ids[i], alice.getStorage().getFolderIdAt(i));
		}
		Phone.await(() -> Z7Socrates.getCurrentScreen() == app.accountListener);
		assertEquals("alice@example.org", app.accountListener.getTitle());
		assertEquals("Inbox", app.accountListener.getString(0));

		// the same user in another case, same service and host: refused, its id used up
		assertNull(Phone.login("ALICE", "mail", "example.org"));
		assertEquals(1, app.accounts.accounts.size());
		assertEquals(alice.id + 2, app.accounts.stores[0].getNextRecordId());
		assertNotNull(Phone.login("alice", "mail", "example.net"));

		app.accounts.writePage(new byte[] { 1, 2, 3 }, 0, 3);
		Z7Socrates again = Phone.start();
		assertNotSame(app, again);
		assertEquals(System.getProperty("relay"), Z7Socrates.settings.relayAddress.toString());
		assertEquals(1, again.accounts.pageSequence);
		AccountList all = again.accounts.getAllAccounts();
		assertEquals(2, all.size());
		assertEquals("alice@example.org", ((Account) all.get(0)).name);
		assertEquals(4, ((Account) all.get(0)).getStorage().folders.size());
		Phone.await(() -> Z7Socrates.getCurrentScreen() == again.accountListener);
	}
}
