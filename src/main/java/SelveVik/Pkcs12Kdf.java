package SelveVik;

import java.security.MessageDigest;

/**
 * The PKCS#12 key derivation (RFC 7292 Appendix B.2) used by the PKCS#12 PBE algorithms
 * (pbeWithSHAAnd3-KeyTripleDES-CBC, pbeWithSHAAnd40BitRC2-CBC...): ID 1 derives key material,
 * ID 2 the IV, ID 3 a MAC key.
 */
class Pkcs12Kdf {
	private byte[] salt = AbstractStore.EMPTY_BYTES;
	private byte[] password = AbstractStore.EMPTY_BYTES;
	private String algorithm = "SHA1";

	public void setSalt(byte[] salt) {
		this.salt = salt == null ? AbstractStore.EMPTY_BYTES : salt;
	}

	/** The hash name, e.g. "SHA1" or "SHA-256". */
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * The password as a BMPString: UTF-16 big-endian with a two-byte zero terminator; an empty or
	 * null password gives no bytes at all.
	 */
	public void setPassword(String password) {
		if (password == null || password.length() == 0) {
			this.password = AbstractStore.EMPTY_BYTES;
			return;
		}
		byte[] bytes = new byte[(password.length() + 1) * 2];
		for (int i = 0; i < password.length(); i++) {
			bytes[i * 2] = (byte) (password.charAt(i) >>> 8);
			bytes[i * 2 + 1] = (byte) password.charAt(i);
		}
		this.password = bytes;
	}

	public byte[] deriveKey(int iterations, int length) throws ProtocolException {
		return derive(1, iterations, length);
	}

	public byte[] deriveIv(int iterations, int length) throws ProtocolException {
		return derive(2, iterations, length);
	}

	public byte[] deriveMacKey(int iterations, int length) throws ProtocolException {
		return derive(3, iterations, length);
	}

	private byte[] derive(int id, int iterations, int length) throws ProtocolException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(javaName(algorithm));
		} catch (Exception e) {
			throw new ProtocolException(e, 0, "Unsupported PKCS#12 KDF hash algorithm: " + algorithm);
		}
		int u = digest.getDigestLength();
		// v is the hash's block size: 64 bytes for SHA-1/SHA-256, 128 for SHA-384/SHA-512
		int v = u > 32 ? 128 : 64;
		byte[] d = new byte[v];
		java.util.Arrays.fill(d, (byte) id);
		byte[] s = fill(salt, v);
		byte[] p = fill(password, v);
		byte[] i = new byte[s.length + p.length];
		System.arraycopy(s, 0, i, 0, s.length);
		System.arraycopy(p, 0, i, s.length, p.length);
		byte[] result = new byte[length];
		byte[] b = new byte[v];
		int blocks = (length + u - 1) / u;
		for (int n = 0; n < blocks; n++) {
			digest.update(d);
			byte[] a = digest.digest(i);
			for (int r = 1; r < iterations; r++) {
				a = digest.digest(a);
			}
			int count = Math.min(u, length - n * u);
			System.arraycopy(a, 0, result, n * u, count);
			if (n + 1 < blocks) {
				for (int k = 0; k < v; k++) {
					b[k] = a[k % u];
				}
				// I_j = (I_j + B + 1) mod 2^(8v) for every v-byte block of I
				for (int j = 0; j < i.length / v; j++) {
					int carry = 1;
					for (int k = v - 1; k >= 0; k--) {
						int sum = (i[j * v + k] & 0xff) + (b[k] & 0xff) + carry;
						i[j * v + k] = (byte) sum;
						carry = sum >>> 8;
					}
				}
			}
		}
		return result;
	}

	/** The data repeated to fill a multiple of v bytes (v * ceil(len / v)); empty stays empty. */
	private static byte[] fill(byte[] data, int v) {
		if (data.length == 0) {
			return AbstractStore.EMPTY_BYTES;
		}
		byte[] out = new byte[v * ((data.length + v - 1) / v)];
		for (int k = 0; k < out.length; k++) {
			out[k] = data[k % data.length];
		}
		return out;
	}

	private static String javaName(String name) {
		String n = name.toUpperCase().replace("-", "");
		if (n.equals("SHA") || n.equals("SHA1")) {
			return "SHA-1";
		}
		if (n.startsWith("SHA") && !n.startsWith("SHA3") && !n.startsWith("SHA-")) {
			return "SHA-" + n.substring(3);
		}
		return name;
	}
}
