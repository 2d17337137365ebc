package unnamed;

import org.bouncycastle.crypto.macs.CMac;

/**
 * CMAC (RFC 4493 for AES) over a CipherEngine: a 16-byte MAC.
 */
public final class CipherMac extends CMac {
	public CipherMac(CipherEngine engine) {
		super(engine.cipher);
	}
}
