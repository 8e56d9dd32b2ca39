/*
 * Stand-in for the Acme.Crypto SHA-1 hash class, which no registry serves:
 * the members Globals.GenHashString calls, handed on to java.security.MessageDigest.
 */
package Acme.Crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ShaHash {
	private final MessageDigest m_md;

	public ShaHash() {
		try {
			m_md = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void add(byte[] abyData, int iOffset, int iLength) {
		m_md.update(abyData, iOffset, iLength);
	}

	public byte[] get() {
		return m_md.digest();
	}
}
