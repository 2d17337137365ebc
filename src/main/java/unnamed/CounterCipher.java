package unnamed;

import org.bouncycastle.crypto.MultiBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

public final class CounterCipher
{
	/**
	 * Both arrays are static, so each new instance replaces the counter seen by every instance and
	 * by fillNextCounter.
	 */
	private static byte[] counter;
	private static byte[] iv;
	private CipherSettings cipherSettings;
	private BlockCipher blockCipher;
	
	CounterCipher(RandomSource randomSource) {
		this.blockCipher = new BlockCipher(randomSource, 16);
		this.cipherSettings = new CipherSettings();
		
		counter = new byte[16];
		randomSource.nextBytes(counter);
		
		iv = new byte[16];
		for(int i=0; i<16; i++)
			iv[i] = 0;
	}
	
	// Advances the counter (carrying into the following bytes) and copies the counter into output
	public static void fillNextCounter(byte[] output, int offset) {
		// Byte 0 is least significant, and a carry moves into the following byte. For example, ff
		// ff 03 becomes 00 00 04. If all sixteen bytes are ff, the counter wraps to all zero.
		for (int i = 0; i < counter.length; i++) {
			if (++counter[i] != 0)
				break;
		}
		
		// This writes output[offset..offset+15], so output must hold at least offset + 16 bytes.
		System.arraycopy(CounterCipher.counter, 0, output, offset, 16);
	}
	
	/**
	 * Computes a 16-byte MAC of data under key, using a fresh engine on every call.
	 */
	byte[] computeMac(byte[] key, byte[] data) {
		MultiBlockCipher engine = AESEngine.newInstance();
		CMac mac = new CMac(engine);
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		byte[] result = new byte[16];
		mac.doFinal(result, 0);
		mac.reset();
		
		// Keep only the first 16 bytes
		if (result != null && result.length > 16) {
			byte[] truncated = new byte[16];
			System.arraycopy(result, 0, truncated, 0, 16);
			return truncated;
		}
		return result;
	}
}
