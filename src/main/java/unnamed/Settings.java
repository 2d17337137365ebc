package unnamed;

/**
 * Application settings, kept in record 1 of the accounts and settings store.
 */
public final class Settings {
	public Address relayAddress;

	// The relay is found through the system property "relay", by default this machine.
	public void setDefaults() {
		String relay = System.getProperty("relay");
		this.relayAddress = new Address(relay != null ? relay : "localhost:4711");
	}
}
