/*
 * Seals and opens packets with a CipherSuite picked from a flags string. initialize chooses the
 * suite and derives its key from the password and user id. For AEAD suites, processTag must run
 * before encrypt or decrypt to set the nonce, the fixed associated data and, on reads, the
 * trailing tag. Output is the nonce followed by the encrypted padded block.
 */
package SelveVik;

class AesGcmCipher {
	private CipherSuite cipher = null;

	private byte[] key = null;
	private byte[] nonce = null;

	public void initialize(String flags, String password, String userIdStr,
			boolean isClient) {
		try {
			// Suites are tried in this order, and a flags value that matches none of them falls
			// back to suite 47.
			if (StringUtil.contains("AES256GCM", flags)) {
				cipher = CipherSuite.getSuite(4866);
			} else if (StringUtil.contains("AES128GCM", flags)) {
				cipher = CipherSuite.getSuite(4865);
			} else if (StringUtil.contains("AES256", flags)) {
				cipher = CipherSuite.getSuite(53);
			} else {
				cipher = CipherSuite.getSuite(47);
			}
		} catch (Exception e) {
			throw new ProviderException(e);
		}

		try {
			// The key length comes from the chosen suite, so the suite must be picked first; the
			// encoded user id is passed in alongside the password.
			this.key = Pbkdf1Deriver.derive(
					1024,
					"sha256",
					password,
					StringUtil.encodeString(userIdStr),
					cipher.getKeyBytes());

			cipher.setIvs(this.key, null);
		} catch (ProtocolException ex) {
			throw new ProviderException(ex);
		}
	}

	public void processTag(boolean isWrite, byte[] buffer, int offset, int length) {
		if (!cipher.isAead()) {
			return;
		}

		byte[] nonce = null;
		byte[] addData = null;
		byte[] tag = null;

		// Writes make a fresh random nonce and keep it in this.nonce for encrypt to use; reads
		// take it from the packet's first IV-length bytes.
		nonce = isWrite
				? (this.nonce = CryptoFacade.randomBytes(cipher.getIvLength()))
				: StringUtil.subArray(buffer, offset, cipher.getIvLength());

		addData = StringUtil.encodeString("NSRUDP_tag");

		tag = isWrite ? null : StringUtil.subArray(buffer, offset + length
				- cipher.getTagLength(), cipher.getTagLength());

		try {
			cipher.setupCipher(nonce, addData, tag);
		} catch (Exception e) {
			throw new ProviderException(e);
		}
	}

	public byte[] encrypt(byte[] data, int offset, int length) {
		try {
			byte[] nonce = this.nonce;

			if (!cipher.isAead()) {
				nonce = CryptoFacade.randomBytes(cipher.getIvLength());
			}

			cipher.setIvs(key, nonce);

			// Pads so that one count byte plus the padding plus the payload fill whole units: with
			// getBlockSize() 128 the unit is 16, and a 20-byte payload gives 21 % 16 = 5, so
			// padding is 11 and the block is 32 bytes.
			int padding = (length + 1) % (cipher.getBlockSize() / 8);

			if (padding != 0) // Add padding bytes
			{
				padding = (cipher.getBlockSize() / 8) - padding;
			}

			BinaryPacketBuffer blockBuffer = new BinaryPacketBuffer();

			blockBuffer.writeByte(padding);

			if (padding > 0) {
				blockBuffer.writeBytes(new byte[padding]);
			}

			blockBuffer.writeBytes(data, offset, length);

			byte[] encryptedData = cipher.encrypt(blockBuffer.toByteArray());

			byte[] block = new byte[cipher.getIvLength() + encryptedData.length];

			System.arraycopy(nonce, 0, block, 0, cipher.getIvLength());
			System.arraycopy(encryptedData, 0, block, cipher.getIvLength(),
					encryptedData.length);

			return block;
		} catch (Exception e) {
			throw new ProviderException(e);
		}
	}

	public byte[] decrypt(byte[] data, int offset, int length) {
		try {
			byte[] nonce = StringUtil.subArray(data, offset, cipher.getIvLength());

			cipher.setIvs(key, nonce);

			int size = (length - cipher.getIvLength())
					- (cipher.isAead() ? cipher.getTagLength() : 0);

			byte[] encryptedData = StringUtil.subArray(data, offset
					+ cipher.getIvLength(), size);

			byte[] decryptedData = cipher.decrypt(encryptedData);

			// Skips the count byte and the zero padding that encrypt added, leaving only the
			// payload.
			int padding = (0xFF & decryptedData[0]) + 1;

			byte[] block = StringUtil.subArray(decryptedData, padding,
					decryptedData.length - padding);

			return block;
		} catch (Exception e) {
			throw new ProviderException(e);
		}
	}
}
