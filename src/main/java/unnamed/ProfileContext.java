package unnamed;

import com.seven.client.Z7Socrates;

/**
 * What the relay knows of this phone's accounts: the profile updates that register each account's
 * endpoint, and their removal.
 */
public final class ProfileContext {
	public static final short UPDATE = 1;
	public static final short REMOVE_ENDPOINT = 2;

	private final Z7Socrates app;

	public ProfileContext(Z7Socrates app) {
		this.app = app;
	}

	public Message createUpdate() {
		return new Message(UPDATE);
	}

	public void removeEndpoint(byte accountId, Address address) {
		this.app.getMessenger().send(accountId, this.app.localAddress, Z7Socrates.getSessionId(), address,
				new Message(REMOVE_ENDPOINT));
	}

	// The relay hears of changed settings through fresh profile updates.
	public void settingsChanged() {
		Z7Socrates.getBusinessSoup().getAccountStore().sendProfileUpdates();
	}
}
