package SelveVik;

public class CcmMode extends GcmCipherProvider {
	
	/**
	 * Instantiates a new CcmMode mode - used for encrypting/decrypting data.
	 */
	public CcmMode() throws CertificateParseException {
		super();
	}

	/**
	 * Perform encryption and decryption using Counter with CBC-MAC mode of AES (AES-CCM).
	 *
	 * @param ap The encryption parameters.
	 * @param outputData The data to encrypt/decrypt.
	 */
	static void ccmCrypt(GcmCipherProvider.GcmParams ap, byte[] outputData, int offset, int length, boolean encrypt) throws CertificateParseException {
		int i;
		// CCM allows nonces of 7 to 13 bytes; q = 15 - nonce length is the size of the length
		// field, 2 to 8 bytes.
		if (ap.nonce == null || ap.nonce.length < 7 || ap.nonce.length > 13)
			throw new CertificateParseException("Invalid nonce.");

		// ap.tag holds the tag and must have exactly tagLength bytes.
		if (ap.tag == null || ap.tag.length != ap.tagLength)
			throw new CertificateParseException("Invalid parameter: tag.");

		int q = 15 - ap.nonce.length;/*- number of bytes to represent datalength*/
		// For q below 4 the length must fit in q bytes; for example q = 2 allows at most 65535
		// bytes.
		if (q < 4 && length >= (1 << (8 * q)))
			throw new CertificateParseException("The data is too large.");

		byte[] a0 = new byte[16];
		// Counter block A0: the flags byte holds q - 1, the nonce follows, and the counter bytes
		// start at zero.
		a0[0] = (byte) ((q - 1) & 0x7); /*Nlen is 3 bits*/
		System.arraycopy(ap.nonce, 0, a0, 1, ap.nonce.length);

		AesEngine aes = new AesEngine();
		aes.setKey(ap.key);
		aes.setIv(a0);
		aes.setMode(6);
		aes.setPadding(1);

		CbcMac mac = new CbcMac(new AesEngine(), ap.key);
		mac.init();
		int offs = offset;

		int rawRate = aes.getBlockSize() / 8;

		if (encrypt) {
			/* encrypt
			 * Smm Sm-1...S1 Sml j = ceil((m + s)/b)- adjust the padding later, by taking few bytes from the last block */

			ChunkCodec otr = aes.createEncryptor(); //ctr-encrypt
			byte[] ctipher = ccmMac(ap, mac, outputData, offset, length);
			try {
				// The MAC is encrypted with the first counter block, S0, to form the tag.
				otr.update(ctipher, 0, ctipher.length, ctipher, 0);
			} catch (Exception wx) {
				throw new CertificateParseException(wx.toString());
			}
			System.arraycopy(ctipher, 0, ap.tag, 0, ap.tagLength);

			while (offs < offset + length - rawRate) {
				try {
					otr.update(outputData, offs, ctipher.length, outputData, offs);//encrypt last blocks
				} catch (Exception wx) {
					throw new CertificateParseException(wx.toString());
				}
				offs += rawRate;
			}

			byte[] to;
			// A partial last block is copied into a full-size buffer, and only its real bytes are
			// written back.
			if (length + offset - offs > 0) {
				to = new byte[rawRate];
				System.arraycopy(outputData, offs, to, 0, length + offset - offs);
			} else
				to = new byte[0];
			byte[] s0;
			try {
				s0 = otr.doFinal(to, 0, to.length);
			} catch (Exception wx) {
				throw new CertificateParseException(wx.toString());
			}

			System.arraycopy(s0, 0, outputData, offs, length + offset - offs);
			return;
		}

		/*Decrypt
		We must adjust the block cipher with fewer or more bytes to accommodate the decrypted data back into the original data size*/
		ChunkCodec otr = aes.createDecryptor(); //ctr-decrypt
		byte[] smm = new byte[rawRate];
		try {
			// The tag is decrypted first with S0, so data decryption starts from the next counter
			// block, matching encryption.
			System.arraycopy(ap.tag, 0, smm, 0, ap.tagLength);

			otr.update(smm, 0, smm.length, smm, 0);
			offs += otr.update(outputData, offset, length, outputData, offset);

			int trimBytes = (length + offset - offs);
			byte[] to = new byte[rawRate];
			System.arraycopy(outputData, offs, to, 0, trimBytes);//move the last bytes of block to a new block, for trimming
			System.arraycopy(otr.doFinal(to, 0, rawRate), 0, outputData, offs, trimBytes);//add trimmed block back into data, this way we remove padding
		} catch (Exception wx) {
			throw new CertificateParseException(wx.toString());
		}

		byte[] tv = ccmMac(ap, mac, outputData, offset, length);

		// Every byte is compared and no early exit is taken.
		boolean res = true;//compare tag
		for (i = 0; i < ap.tagLength; i++) {
			if (tv[i] != smm[i])
				res = false;
		}
		if (!res)
			throw new CertificateParseException("Failed to decrypt. Invalid Mac.");
	}

	/*CBC-MAC with length and tag used in AES-CCM*/
	static byte[] ccmMac(GcmCipherProvider.GcmParams ap, CbcMac mac, byte[] outputData, int offset, int length)
			throws CertificateParseException {
		byte[] a0 = new byte[16];
		int i;
		int tagLen = ap.data == null ? 0 : ap.data.length;
		boolean hasTag = tagLen > 0;
		if (hasTag)
			a0[0] |= 0x40;//set flag bit if the associated data is not empty

		// The flags byte for B0: bit 6 marks associated data, bits 3 to 5 hold (M - 2) / 2 for tag
		// length M, and bits 0 to 2 hold q - 1.
		a0[0] |= (((((ap.tagLength - 2) / 2) & 0x7)) << 3); //tag code
		a0[0] |= (((15 - ap.nonce.length - 1) & 0x7)); //size of datalength code
		System.arraycopy(ap.nonce, 0, a0, 1, ap.nonce.length);
		int len = length;
		// The message length is stored big-endian in the last bytes of B0; for example 300 gives
		// 0x01 0x2C.
		for (i = 1; len > 0; i++) { /* store datalength in next bytes */
			a0[a0.length - i] = (byte) (len & 0xFF);
			len = len >>> 8;
		}
		mac.process(a0, 0, a0.length, null, 0);
		if (hasTag) {
			int bytePos = 2;
			// Associated data shorter than 0xFF00 bytes gets a 2-byte length prefix; longer data
			// gets 0xFF 0xFE and a 4-byte length.
			if (tagLen < 0xFF00) {
				mac.processByte((byte) (0xFF & (tagLen >> 8)));
				mac.processByte((byte) (0xFF & tagLen));
			} else {
				bytePos += 4;
				mac.processByte((byte) 0xFF);
				mac.processByte((byte) 0xFE);
				mac.processByte((byte) (0xFF & (tagLen >> 24)));
				mac.processByte((byte) (0xFF & (tagLen >> 16)));
				mac.processByte((byte) (0xFF & (tagLen >> 8)));
				mac.processByte((byte) (0xFF & tagLen));
			}
			mac.process(ap.data, 0, ap.data.length, null, 0);
			tagLen += bytePos;
			// Prefix and associated data are zero-padded to a 16-byte boundary; for example 2 + 20
			// = 22 bytes gets 10 bytes of padding.
			bytePos = tagLen % 16;

			if (bytePos != 0) {
				for (i = bytePos; i != 16; i++) /* write padding for the associated data */
					mac.processByte((byte) 0);
			}
		}
		mac.processData(outputData, offset, length);
		return mac.getMac();
	}
}
