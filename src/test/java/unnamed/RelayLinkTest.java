package unnamed;

import static org.junit.Assert.*;

import com.seven.client.Z7Socrates;

import org.junit.Test;

import relay.Relay;

public class RelayLinkTest {
	private static Z7Socrates app;

	// two accounts on one phone, both known to the relay
	private static Account[] accounts(String a, String b) throws Exception {
		app = Phone.fresh();
		Account first = Phone.login(a, "mail", "example.org");
		Account second = Phone.login(b, "mail", "example.org");
		Phone.await(() -> Phone.relay.endpoint(b + "@example.org") != null
				&& Phone.relay.endpoint(b + "@example.org").phone != null);
		return new Account[] { first, second };
	}

	private static MailMessage to(String recipient, String subject) {
		MailMessage md = Phone.mail(subject, 2, 0, false);
		md.set(MailFields.RECIPIENTS, recipient);
		return md;
	}

	private static void outbox(Account from, MailMessage md) throws Exception {
		from.getStorage().saveNewMail(new MailHeader((short) 2), md);
	}

	private static MailHeader first(Account acc, int folderIndex) {
		return acc.getStorage().headerAt(0, folderIndex);
	}

	private static boolean outboxEmpty(Account acc) {
		return acc.getStorage().getFolder(1).getIdAt(0) == -1;
	}

	@Test
	public void sentMailMovesToSentAndIsPushedToTheRecipient() throws Exception {
		Account[] acc = accounts("ann", "ben");
		outbox(acc[0], to("ben@example.org", "hi ben"));
		Phone.await(() -> first(acc[0], 3) != null && first(acc[1], 0) != null && outboxEmpty(acc[0]));
		assertEquals("hi ben", first(acc[0], 3).subject);
		assertFalse(first(acc[0], 3).unread);

		MailHeader pushed = first(acc[1], 0);
		assertEquals("hi ben", pushed.subject);
		assertTrue(pushed.unread);
		SyncMapItem item = acc[1].getStorage().mapItemFor(pushed);
		assertEquals(-2, item.getSyncId());
		Phone.await(() -> Phone.relay.items.get("ben@example.org#-2") != null);
		Phone.await(() -> app.accountListener.size() > 4 && app.accountListener.getString(4).equals("* hi ben"));
	}

	@Test
	public void changesDuringASyncAreQueuedAndReplayed() throws Exception {
		Account[] acc = accounts("cat", "dan");
		outbox(acc[0], to("dan@example.org", "one"));
		outbox(acc[0], to("dan@example.org", "two"));
		Phone.await(() -> acc[1].getStorage().getFolder(0).getIdAt(1) != -1);
		AccountDataCache inbox = acc[1].getStorage();
		MailHeader one = inbox.headerAt(1, 0);
		MailHeader two = inbox.headerAt(0, 0);

		ConnectionState state = acc[0].getConnectionManager().getState();
		state.connection = app.getConnection();
		outbox(acc[0], to("dan@example.org", "queued"));
		acc[1].getConnectionManager().getState().connection = app.getConnection();
		inbox.deleteMail(one);
		two.unread = false;
		inbox.updateHeader(two);
		state.connection = null;
		acc[1].getConnectionManager().getState().connection = null;

		Phone.await(() -> "queued".equals(first(acc[1], 0).subject) && outboxEmpty(acc[0]));
		Phone.await(() -> Phone.relay.items.get("dan@example.org#-2") == null);
		Phone.await(() -> Boolean.FALSE.equals(((AccountTable) Phone.relay.items.get("dan@example.org#-3")).get(MailFields.UNREAD)));
		assertTrue(inbox.readHeader(one.localId, 1).deleted);
		assertEquals(-1, acc[0].getStorage().getFolder(1).getIdAt(0));
	}

	@Test
	public void deliveryFailuresLeaveTheMailOrMoveItToDrafts() throws Exception {
		Account[] acc = accounts("eve", "fay");
		Phone.relay.endpoints.put("gone@example.org", new Relay.Endpoint());
		outbox(acc[0], to("gone@example.org", "later"));
		Phone.await(() -> first(acc[0], 2) != null && outboxEmpty(acc[0]));
		assertTrue(first(acc[0], 2).unread);
		assertEquals("later", first(acc[0], 2).subject);

		outbox(acc[0], to("nobody", "never"));
		Phone.await(() -> !acc[0].getConnectionManager().isSyncActive());
		assertEquals("never", first(acc[0], 1).subject);
		// the relay knows it: deleting it sends a delete, and the link stays open
		acc[0].getStorage().deleteMail(first(acc[0], 1));
		assertEquals(-1, acc[0].getStorage().getFolder(1).getIdAt(0));
		outbox(acc[0], to("fay@example.org", "after"));
		Phone.await(() -> first(acc[1], 0) != null && first(acc[0], 3) != null);
		assertEquals("after", first(acc[1], 0).subject);

		ItemId id = Phone.add(acc[1].getStorage(), Phone.mail("ignored", 1, 1000, false));
		acc[1].getStorage().onItemDelivery(new ContainerId(1), id, new SyncHelper(Phone.mail("", 1, 0, false)), Status.IGNORED);
		assertTrue(acc[1].getStorage().readHeader(id.localId, 1).deleted);
	}

	@Test
	public void mailToOneselfEndsInSentAndOnceInTheInbox() throws Exception {
		Account[] acc = accounts("oli", "pam");
		outbox(acc[0], to("oli@example.org", "note to self"));
		Phone.await(() -> first(acc[0], 3) != null && first(acc[0], 0) != null && outboxEmpty(acc[0]));

		int updates = Phone.relay.endpoint("oli@example.org").updates;
		app = Phone.start();
		Phone.await(() -> Phone.relay.endpoint("oli@example.org").updates > updates);
		AccountDataCache storage = app.accounts.getAccount(acc[0].id).getStorage();
		assertEquals("note to self", storage.headerAt(0, 0).subject);
		assertEquals(-1, storage.getFolder(0).getIdAt(1));
	}

	@Test
	public void deleteUnreadAndPruneReachTheRelay() throws Exception {
		Account[] acc = accounts("gus", "hal");
		outbox(acc[0], to("hal@example.org", "a"));
		outbox(acc[0], to("hal@example.org", "b"));
		outbox(acc[0], to("hal@example.org", "c"));
		AccountDataCache inbox = acc[1].getStorage();
		Phone.await(() -> Phone.relay.items.get("hal@example.org#-4") != null);

		MailHeader a = inbox.headerAt(2, 0);
		String aKey = "hal@example.org#" + inbox.mapItemFor(a).getSyncId();
		a.unread = false;
		inbox.updateHeader(a);
		Phone.await(() -> Boolean.FALSE.equals(((AccountTable) Phone.relay.items.get(aKey)).get(MailFields.UNREAD)));
		assertFalse(inbox.readHeader(a.localId, 1).unread);

		MailHeader b = inbox.headerAt(1, 0);
		String bKey = "hal@example.org#" + inbox.mapItemFor(b).getSyncId();
		inbox.deleteMail(b);
		Phone.await(() -> Phone.relay.items.get(bKey) == null);
		assertTrue(inbox.readHeader(b.localId, 1).deleted);
		assertEquals(2, inbox.getFolder(0).getPendingIds().length);
		ItemId local = Phone.add(inbox, Phone.mail("local", 4, 1000, false));
		inbox.deleteMail(inbox.readHeader(local.localId, 4));
		assertEquals(-1, inbox.getFolder(2).getIdAt(0));

		acc[1].settings.daysToKeep = -1;
		inbox.pruneOldMessages();
		assertEquals(-1, inbox.getFolder(0).getIdAt(0));
		Phone.await(() -> Phone.relay.items.keySet().stream().noneMatch(k -> k.toString().startsWith("hal@")));
	}

	@Test
	public void pendingOutboxMailIsSentWhenTheLinkOpens() throws Exception {
		Account[] acc = accounts("ida", "jon");
		Phone.add(acc[0].getStorage(), to("jon@example.org", "waiting"));
		app = Phone.start();
		Account ida = app.accounts.getAccount(acc[0].id);
		Account jon = app.accounts.getAccount(acc[1].id);
		Phone.await(() -> first(jon, 0) != null && first(ida, 3) != null && outboxEmpty(ida));
		assertEquals("waiting", first(jon, 0).subject);
	}

	@Test
	public void packageResultsSetStatusRetriesAndAlerts() throws Exception {
		Account[] acc = accounts("kim", "lee");
		AccountDataCache store = acc[0].getStorage();
		store.onPackageDelivery((short) 1, null, Status.FAIL);
		assertEquals(1, acc[0].status);
		store.onPackageDelivery((short) 0, null, Status.FAIL);
		assertEquals(3, acc[0].status);
		store.onPackageDelivery((short) 0, null, Status.fromCode((byte) 25));
		assertEquals(4, acc[0].error);
		Phone.await(() -> Z7Socrates.getCurrentScreen() instanceof ReloginTask);
		assertTrue(acc[0].isRelogging());

		for (int i = 0; i < 6; i++) {
			store.onPackageDelivery((short) 1, null, Status.fromCode((byte) 16));
		}
		assertEquals(5, store.getRetryCount());
		store.onPackageDelivery((short) 8, null, Status.fromCode((byte) 16));
		assertEquals(-1, store.getRetryCount());
		Phone.await(() -> Z7Socrates.getCurrentScreen() instanceof AlertMessage
				&& ((AlertMessage) Z7Socrates.getCurrentScreen()).getString().equals(Strings.get(ErrorCategory.SEND_FAILED)));
		store.onPackageDelivery((short) 1, null, Status.fromCode((byte) 19));
		assertEquals(0, store.getRetryCount());
		Phone.await(() -> Z7Socrates.getCurrentScreen() instanceof AlertMessage
				&& ((AlertMessage) Z7Socrates.getCurrentScreen()).getString().equals(Strings.get(ErrorCategory.CONNECTION_ERROR)));
		store.onPackageDelivery((short) 1, null, Status.SUCCESS);
		assertEquals(-1, store.getRetryCount());
	}

	@Test
	public void profileUpdatesRegisterEachAccount() throws Exception {
		Account[] acc = accounts("max", "ned");
		acc[0].preferences.shareActivity = true;
		acc[0].markAccessed();
		int updates = Phone.relay.endpoint("ned@example.org").updates;
		app.accounts.sendProfileUpdates();
		Phone.await(() -> Phone.relay.endpoint("ned@example.org").updates > updates);
		assertEquals(app.getLastActivity(), Phone.relay.endpoint("max@example.org").lastActivity);
		assertTrue(Phone.relay.endpoint("max@example.org").lastActivity > 0);
		assertEquals(0, Phone.relay.endpoint("ned@example.org").lastActivity);
		assertEquals(acc[1].id, Phone.relay.endpoint("ned@example.org").accountId);
	}
}
