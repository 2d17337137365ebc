/*
 * Wraps a SHA-256 digest generator seeded from the clock and a fresh object's hash code; each
 * nextBytes call fills the whole array.
 */
package unnamed;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;

/**
 * Random bytes from a SHA-256 generator seeded with the time.
 */
public final class RandomSource {
	private final DigestRandomGenerator generator = new DigestRandomGenerator(new SHA256Digest());

	public RandomSource() {
		this.generator.addSeedMaterial(System.currentTimeMillis());
		this.generator.addSeedMaterial(new Object().hashCode());
	}

	public void nextBytes(byte[] bytes) {
		this.generator.nextBytes(bytes);
	}
}
