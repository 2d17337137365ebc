package unnamed;

import org.bouncycastle.crypto.engines.AESEngine;

/**
 * The AES block cipher.
 */
public final class CipherEngine {
	final org.bouncycastle.crypto.BlockCipher cipher = AESEngine.newInstance();
}
