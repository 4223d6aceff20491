package SelveVik;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short payloads (stored passwords and digests) with AES in GCM mode. The output is the
 * 12-byte random nonce followed by the ciphertext and its 16-byte tag, so decrypt needs only the
 * key.
 */
class PayloadCipher {
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final SecureRandom random = new SecureRandom();

	public byte[] encrypt(byte[] key, byte[] plaintext) throws Exception {
		byte[] nonce = new byte[NONCE_LENGTH];
		this.random.nextBytes(nonce);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
		byte[] sealed = cipher.doFinal(plaintext);
		byte[] result = new byte[NONCE_LENGTH + sealed.length];
		System.arraycopy(nonce, 0, result, 0, NONCE_LENGTH);
		System.arraycopy(sealed, 0, result, NONCE_LENGTH, sealed.length);
		return result;
	}

	/**
	 * Fails when the data is shorter than a nonce and tag, or when the tag does not match (a wrong
	 * key or altered data).
	 */
	public byte[] decrypt(byte[] key, byte[] data) throws Exception {
		if (data == null || data.length < NONCE_LENGTH + TAG_BITS / 8)
			throw new IllegalArgumentException("The encrypted payload is too short.");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
		return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
	}
}
