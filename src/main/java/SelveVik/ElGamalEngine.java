package SelveVik;

import java.math.BigInteger;

/**
 * This class implements the encryption and decryption paths of
 * the El Gamal algorithm, with the addition of RSA-style PKCS#1 padding.
 */
public class ElGamalEngine extends AbstractCodec {
	private BigInteger prime = null;
	private BigInteger generator = null;
	private BigInteger publicValue = null;
	private BigInteger privateValue = null;

	public ElGamalEngine() {
		// Allowed key sizes run from 512 to 4096 bits in steps of 64.
		keyLimits = new KeySizeRange[] { new KeySizeRange(512, 4096, 64) };
		keySize = 1024;
	}

	@Override
	public byte[] encodeBatch(byte[][] texts) throws ProtocolException {
		// The names are crossed: the batch encode path decrypts a two-part cipher text, and the
		// batch decode path encrypts.
		return decryptBlock(texts);
	}

	@Override
	public byte[][] decodeBatch(byte[] rgb) throws ProtocolException {
		return encryptBlock(rgb);
	}

	@Override
	public void sendRequest(ElGamalKeyData data) throws ProtocolException {
		BigInteger bigIntOrNull = null;

		// Requires a prime, a generator and a public value, and rejects a prime whose low 32 bits
		// are zero. The private value is optional.
		if (data.p == null || (bigIntOrNull = new BigInteger(1, data.p)).intValue() == 0
				|| data.g == null || data.y == null) {
			throw new ProtocolException("Specified ElGamal parameters are invalid.");
		}
		// The key size comes from the actual prime. For example, a 1024-bit prime gives keySize
		// 1024.
		this.keySize = bigIntOrNull.bitLength();
		this.prime = bigIntOrNull;
		this.generator = new BigInteger(1, data.g);
		// Create the public value, if it exists.
		if (data.y != null) {
			this.publicValue = new BigInteger(1, data.y);
		}
		// Create the private value, if it exists.
		if (data.x != null) {
			this.privateValue = new BigInteger(1, data.x);
		}
	}

	private byte[] decryptBlock(byte[][] rgb) throws ProtocolException {
		if (rgb == null) {
			throw new NullParameterException("rgb");
		}
		if (rgb.length != 2) {
			throw new ProtocolException("Invlid ElGamal data.");
		}
		if (this.generator == null) {
			throw new ProtocolException("ElGamal parameters not set.");
		}
		if (this.privateValue == null) {
			throw new ProtocolException("Cannot decrypt without a private key.");
		}
		// Compute the block length.
		int cb = (this.prime.bitLength() + 7) / 8;
		// Read the big integers.
		BigInteger r = new BigInteger(1, rgb[0]);
		BigInteger t = new BigInteger(1, rgb[1]);
		// Decrypt the session key.
		// sk=r^(prime-1-privateValue) mod prime * t mod prime.
		BigInteger u = r.modPow(this.prime.subtract(BigInteger.ONE).subtract(this.privateValue), this.prime).multiply(t).mod(this.prime);
		// Copy the session key bits into the sk array.
		byte[] sk = u.toByteArray();
		// Is the session key length size too big?
		if (sk.length > cb) {
			throw new ProtocolException("Invalid cipher text length.");
		}
		// The first byte must be a valid padding block type.
		if (sk[0] > 2) {
			throw new ProtocolException(
					"Invalid cipher text. The data may not have been encrypted with the public key corresponding to the specified private key data.");
		}
		// Search for the zero-element delimiter, but don't search the first byte.
		int i = 1;
		for (; (i < sk.length) && (sk[i] != 0); i++) {
		}
		// Ensure that there is adequate padding. If not, the data may have been
		// encrypted with another key.
		if (i < 9) {
			throw new ProtocolException("Inadequate amount of padding in encrypted message.");
		}
		// Ensure that a delimiter was actually found.
		if (i == sk.length) {
			throw new ProtocolException("No delimiter between padding and encrypted data found.");
		}
		// Now extract the text.
		byte[] text = new byte[sk.length - i - 1];
		System.arraycopy(sk, i + 1, text, 0, text.length);
		// Return the value.
		return text;
	}

	/**
	 * Computes the encrypted result of a block of data using ElGamal and PKCS#1
	 * padding.
	 * 
	 * @param text
	 *            The clear text data.
	 * @return The cipher text.
	 */
	public byte[][] encryptBlock(byte[] text) throws ProtocolException {
		// Verify the data.
		if (text == null) {
			throw new NullParameterException("rgb");
		}

		// Ensure that the parameters are valid.
		if (this.generator == null) {
			throw new ProtocolException("ElGamal parameters not set.");
		}

		// Compute the block size.
		int cb = (this.prime.bitLength() + 7) / 8;
		// Ensure the message fits in one block.
		if (text.length > cb - 11) {
			throw new ProtocolException("Message too long.");
		}
		byte[] rgbSource = new byte[cb];
		rgbSource[1] = 2;

		// Generate the padding bytes.
		RandomBytes.fillNonZero(rgbSource, 2, cb - text.length - 3);
		// Padding bytes must not be zero, replace any zero with one.
		for (int i = 2; i < cb - text.length - 1; i++) {
			if (rgbSource[i] == 0) {
				rgbSource[i] = 1;
			}
		}
		// Copy the text.
		System.arraycopy(text, 0, rgbSource, cb - text.length, text.length);
		// Create the source BigInteger ready for exponentiation.
		BigInteger sourceData = new BigInteger(1, rgbSource);
		// Create the random ephemeral key.
		BigInteger k = new BigInteger(1, RandomBytes.generateBytes(this.keySize - 1));
		// Is our key bigger than the prime?
		if (k.compareTo(this.prime.subtract(BigInteger.ONE)) > 0) {
			// Generate a new k.
			k = new BigInteger(1, RandomBytes.generateBytes(this.keySize - 1));
		}
		// Generate r. r=generator^k mod prime.
		byte[][] rgData = new byte[2][];
		// The cipher text pair (r, t) is r = g^k mod p and t = m * y^k mod p.
		rgData[0] = this.generator.modPow(k, this.prime).toByteArray();
		// Generate the cipher text: text * publicValue^k mod prime.
		rgData[1] = sourceData.multiply(this.publicValue.modPow(k, this.prime)).mod(this.prime).toByteArray();
		// Return the data.
		return rgData;
	}
}
