package unnamed;

/**
 * A block cipher of blockSize bytes with its source of randomness.
 */
public final class BlockCipher {
	private final RandomSource randomSource;
	private final int blockSize;

	public BlockCipher(RandomSource randomSource, int blockSize) {
		this.randomSource = randomSource;
		this.blockSize = blockSize;
	}
}
