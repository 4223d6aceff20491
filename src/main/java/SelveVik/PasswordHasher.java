/*
 * Turns a password into a stored form and checks a stored form. transform hashes the text twice,
 * then writes the digest either as hex prefixed with SHA1SHA1:* or, when a key was given,
 * encrypted by PayloadCipher in Base64 prefixed with aes256pk:. isReady decodes the stored
 * password from either form and compares it with a value computed from it, the iv and the salt.
 */
package SelveVik;

import java.io.ByteArrayOutputStream;

final class PasswordHasher extends ValueSource {

	public PasswordHasher(byte[] key) {
		this(new byte[0], new byte[0], null, key);
	}
	
	
	public PasswordHasher(byte[] salt, byte[] iv, String password, byte[] key) {
		super();
		this.salt = salt;
		this.iv = iv;
		this.password = password;
		if (key != null) {
			this.key = key;
			// Without a key no encryptor exists, so transform writes hex and decodePassword throws
			// on aes256pk: values.
			this.encryptor = new PayloadCipher();
		}
		
	}

	
	@Override
	public String transform(String value) throws Exception {
		if (null == value) {
			return null;
		}
		// Values already in either stored form are returned unchanged, so transform can run on its
		// own output.
		if (value.startsWith("SHA1SHA1:")) {
			return value;
		}
		if (value.startsWith("aes256pk:")) {
			return value;
		}
		// hash the password, then hash the resulting digest again
		MessageDigestStreamWrapper dc = new MessageDigestStreamWrapper();
		dc.setHmacEnabled(false);
		dc.setAlgorithmIndex(0);
		dc.update(StringUtil.getBytes(value, "utf-8"));
		dc.computeDigest();
		dc.update(dc.getDigest());
		dc.computeDigest();
		byte[] digest = dc.getDigest();
		if (encryptor == null) {
			return PasswordHasher.toSha1Hex(digest);
		}
		return "aes256pk:" + StringUtil.encodeBase64String(encryptor.encrypt(key, digest));
	}

	public static String toSha1Hex(byte[] digest) {
		StringBuilder bd = new StringBuilder();
		bd.append("*");
		for (int i = 0; i < digest.length; i++) {
			// OR-ing with 0xFFFFFF00 gives eight hex digits whatever the byte's sign, and only the
			// last two are kept: 0x0A gives ffffff0a, then 0a; -1 gives ffffffff, then ff.
			bd.append(Integer.toHexString(0xFFFFFF00 | digest[i]).substring(6));
		}
		return "SHA1SHA1:" + bd.toString();
	}

	@Override
	public boolean isReady() throws Exception {
		byte[] dbpass = this.decodePassword(this.password);
		// With no salt, the check passes only when the stored password decodes to null or to no
		// bytes.
		if (this.salt.length == 0) {
			if ((dbpass != null) && (dbpass.length > 0)) {
				return false;
			}
			return true;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(this.iv);
		os.write(dbpass);
		byte[] digest = StringUtil.digest("SHA1", os.toByteArray());
		for (int i = 0; i < digest.length; i++) {
			byte tmp = (byte) (this.salt[i] ^ digest[i]);
			digest[i] = tmp;
		}
		// The result is ready when the stored bytes equal SHA1 of (SHA1 of iv followed by the
		// stored bytes, XOR salt), compared byte by byte.
		byte[] digest2 = StringUtil.digest("SHA1", digest);
		if (dbpass.length == digest2.length) {
			for (int i = 0; i < dbpass.length; i++) {
				if (dbpass[i] != digest2[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private byte[] decodePassword(String password) throws Exception {
        if (null == password) {
            return null;
        }
		if (password.startsWith("aes256pk:")) {
			String dbdata = password.substring("aes256pk:".length());
			if (this.encryptor == null) {
				throw new Exception("AES256 Encryptor should be initialized.");
			}
			return this.encryptor.decrypt(key, StringUtil.decodeBase64Bytes(dbdata));
		}

        if (password.startsWith("SHA1SHA1:")) {
            password = password.substring("SHA1SHA1:".length());
        }
        // skip the leading '*' and read hex pairs
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Starting at 1 skips the '*', so SHA1SHA1:*0aff yields the bytes 0x0a and 0xff.
        for (int i = 1; i < password.length(); i += 2) {
            Integer val = Integer.valueOf(password.substring(i, i + 2), 16);
            byte[] bval = new byte[]{(byte) (val.intValue())};
            bout.write(bval);
        }
        return bout.toByteArray();
    }
	
	

	private byte[] salt;
	private byte[] iv;
	private String password;
	private PayloadCipher encryptor;
	private byte[] key;
}
