package unnamed;

/**
 * Settings of a CounterCipher; it keeps none yet.
 */
public final class CipherSettings {
	public CipherSettings() {
	}
}
