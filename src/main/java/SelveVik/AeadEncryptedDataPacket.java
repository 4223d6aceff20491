/*
 * Reads and writes the header of an AEAD-protected data packet (tag 20) and turns its chunked body
 * into plaintext. parseBody and encodeBody handle the four one-byte header fields plus the IV.
 * beginEncryption must run before any body processing, because it sizes chunkBuffer and stores the
 * session key that processChunks uses. readData and finishWrite both feed bytes to processChunks,
 * which keeps partial chunks in chunkBuffer between calls and advances chunkCounter; the counter
 * drives each chunk's nonce and associated data. The last call must pass pad=true so that the
 * trailing final tag is split off and checked.
 */
package SelveVik;

public class AeadEncryptedDataPacket extends StreamBase
{
	private byte cipherAlgorithm;
	private byte aeadAlgorithm;
	private int chunkSizeExponent;
	private byte[] iv;
	private byte[] salt;
	private boolean hasPendingKey;
	/**
	 * Holds the bytes of one readData pass. bufferLength is zeroed after each successful
	 * processChunks call, so it never holds more than one 131072-byte read.
	 */
	private byte[] inputBuffer = new byte[262144];
	private int bufferLength;
	/**
	 * One chunk plus its tag, sized by beginEncryption, with chunkFill bytes in use; bytes that
	 * don't yet complete a chunk wait here across calls.
	 */
	private byte[] chunkBuffer;
	private int chunkFill;
	/**
	 * Plaintext bytes produced so far; they go into the final tag's associated data.
	 */
	private long totalBytes;
	/**
	 * Index of the next chunk. It masks the IV and fills bytes 5..12 of the associated data.
	 */
	private long chunkCounter;
	private byte[] sessionKey;
	private CryptoFacade cipher;

	public AeadEncryptedDataPacket() {
		setPacketTag(20);
		cipherAlgorithm = 9;
		aeadAlgorithm = 2;
		// Exponent 6 gives 1 << 12 = 4096-byte chunks in beginEncryption.
		chunkSizeExponent = 6;
		chunkCounter = 0L;
		bufferLength = 0;
		chunkFill = 0;
		totalBytes = 0L;
	}

	public void beginEncryption(byte[] key, int keySize) throws ProviderException
	{
		resetState();
		hasPendingKey = true;
		// The payload is 1 << (exponent + 6) bytes, plus the AEAD tag length, so a full buffer
		// holds a chunk and its tag.
		chunkBuffer = new byte[(1 << (chunkSizeExponent + 6)) + PgpUtils.getAeadTagLength(aeadAlgorithm)];
		chunkFill = 0;
		totalBytes = 0L;
		// Only the first keySize bytes of key are kept.
		sessionKey = StringUtil.copyOfRange(key, 0, keySize);
	}

	@Override
	protected void encodeBody(PacketBuffer out) throws ProviderException
	{
		// An IV is always required; the salt may be absent only when the packet is written as a
		// stream.
		if (iv == null || (!isStreamOutput() && salt == null)) {
			throw new ProviderException(113, PgpUtils.getErrorMessage(113));
		}
		writeNumber(out, 1, 1);
		writeNumber(out, cipherAlgorithm, 1);
		writeNumber(out, aeadAlgorithm, 1);
		writeNumber(out, chunkSizeExponent, 1);
		out.write(iv, iv.length);
		if (salt != null) {
			out.write(salt, salt.length);
		}
	}

	@Override
	protected void parseBody() throws ProviderException
	{
		int version = readNumber(1);
		if (version != 1) {
			throw new ProviderException(108, "Do not support version " + version + " AEAD Encrypted Data Packet.");
		}
		cipherAlgorithm = (byte) readNumber(1);
		aeadAlgorithm = (byte) readNumber(1);
		// The IV length is looked up before the algorithm check; for algorithm 2 it is 15 bytes.
		int nonceLen = getTagLength((int) aeadAlgorithm);
		if (aeadAlgorithm != 2) {
			String message = "Do not support AEAD Algorithm ID " + aeadAlgorithm;
			throw new ProviderException(108, message);
		}
		chunkSizeExponent = readNumber(1);
		// Stream input reads exactly the IV and leaves the body for readData; otherwise the bytes
		// after the IV become the salt.
		if (isStreamInput()) {
			iv = new byte[nonceLen];
			readInto(iv, nonceLen);
			salt = null;
		} else {
			iv = readBytes(nonceLen);
			salt = readBytes(-1);
		}
	}

	@Override
	public String toString()
	{
		// The header fields are parsed first.
		resetState();
		super.toString();
		this.text.append("\r\n\tVersion: 1");
		this.text.append("\r\n\tCipher Algorithm: ");
		this.text.append(PgpUtils.getSymmetricAlgorithmName(cipherAlgorithm));
		this.text.append("\r\n\tAEAD Algorithm: ");
		this.text.append(PgpUtils.getAeadModeName(aeadAlgorithm));
		this.text.append("\r\n\tChunk Size: ");
		this.text.append(chunkSizeExponent);
		this.text.append("\r\n\tIV: ");
		if (iv != null) {
			PgpUtils.appendFingerprintHex(iv, iv.length, this.text);
		}
		this.text.append("\r\n\tEncrypted Data: ");
		if (isStreamInput() || isStreamOutput()) {
			this.text.append("[Dynamic Data]");
			if (isStreamInput()) {
				this.text.append(", len = ");
				this.text.append(getRemainingLength());
			}
		}
		return this.text.getText();
	}

	@Override
	public int getHeaderLength()
	{
		// These are the version, cipher, AEAD and chunk-size bytes written by encodeBody; the IV
		// isn't counted.
		return 4;
	}

	@Override
	protected void readData() throws ProviderException
	{
		int read;
		workOffset = 0;
		workLength = 0;
		byte[] buf = new byte[131072];
		// If the input is already exhausted before any read, this pass must end the stream with
		// the final-tag check.
		boolean lastChunk = !hasMoreInput();
		int attemptedReads = 0;
		while (true) {
			read = readInto(buf, buf.length);
			// A read that leaves nothing remaining also marks the final pass, so processChunks
			// gets pad=true and splits off the trailing tag.
			if (!lastChunk && getRemainingLength() == 0L) {
				lastChunk = true;
			}
			if (read > 0) {
				PgpUtils.copyBytes(buf, 0, inputBuffer, bufferLength, read);
				bufferLength += read;
			}
			if (bufferLength > 0) {
				try {
					// The whole buffered input is handed over; incomplete chunks stay in
					// chunkBuffer, which is why bufferLength can be cleared.
					byte[] output = processChunks(inputBuffer, 0, bufferLength, lastChunk);
					bufferLength = 0;
					if (output == null || output.length <= 0) {
						// nothing
					} else {
						if (output.length + workLength > this.workBuffer.length) {
							byte[] tmp = new byte[output.length + workLength];
							java.lang.System.arraycopy(this.workBuffer, 0, tmp, 0, workLength);
							this.workBuffer = tmp;
						}
						java.lang.System.arraycopy(output, 0, this.workBuffer, workLength, output.length);
						workLength += output.length;
						// Returns as soon as one pass yields plaintext; a pass with no output
						// loops to read more.
						return;
					}
				} catch (Exception ex) {
					// Any failure, including a bad final tag, surfaces as error 130.
					throw new ProviderException(ex, 130, PgpUtils.getErrorMessage(130));
				}
			}
			if (lastChunk || read <= 0) return;
		}
	}

	@Override
	protected void writeData() throws ProviderException
	{
		throw new ProviderException(123, PgpUtils.getErrorMessage(112));
	}

	@Override
	protected void finishWrite() throws ProviderException
	{
		try {
			byte[] newBuf = CryptoConfigBase.EMPTY_BYTES;
			if (hasPendingKey) {
				// Whatever sits in workBuffer is treated as the end of the stream, so the final
				// tag check runs here.
				newBuf = processChunks(this.workBuffer, 0, workLength, true);
			}
			writeOutput(newBuf, newBuf.length);
			workLength = 0;
		} catch (Exception ex) {
			throw new ProviderException(ex, 130, PgpUtils.getErrorMessage(130));
		}
	}

	private byte[] buildAssociatedData()
	{
		byte[] additionalData = new byte[13];
		// Byte 0 is the packet tag with the top two bits set: tag 20 gives 0x14 | 0xC0 = 0xD4.
		additionalData[0] = (byte) (getPacketTag() | 0xc0);
		additionalData[1] = 1;
		additionalData[2] = cipherAlgorithm;
		additionalData[3] = aeadAlgorithm;
		additionalData[4] = (byte) chunkSizeExponent;
		StringUtil.putLong(chunkCounter, additionalData, 5, 8);
		return additionalData;
	}

	private byte[] processChunks(byte[] buffer, int offset, int bufLen, boolean pad) throws Exception
	{
		ByteBuilder ms = new ByteBuilder();
		int availableLength = bufLen;
		int chunkSize = chunkBuffer.length;
		int tagLen = PgpUtils.getAeadTagLength(aeadAlgorithm);
		int bufferChunk = 0;
		while (bufferChunk < availableLength) {
			// A new cipher starts at each chunk boundary. The exception is when pad is set, a
			// chunk already exists and the unread bytes are no more than one tag: those bytes are
			// the final tag, not a new chunk.
			if (chunkFill == 0 && !(pad && chunkCounter > 0 && availableLength - bufferChunk <= tagLen)) {
				byte[] ad = buildAssociatedData();
				byte[] chunkIv = new byte[iv.length];
				applyNonceMask(chunkIv);
				cipher = PgpUtils.createAeadCipher(cipherAlgorithm, aeadAlgorithm, sessionKey, chunkIv, ad, tagLen, true);
				// The associated data and nonce above used the old counter value, so chunk n is
				// keyed with n.
				chunkCounter++;
			}
			int remaining = availableLength - bufferChunk;
			if (chunkFill < chunkSize) {
				int progressive = chunkSize - chunkFill;
				if (progressive > remaining) {
					progressive = remaining;
				}
				java.lang.System.arraycopy(buffer, offset + bufferChunk, chunkBuffer, chunkFill, progressive);
				chunkFill += progressive;
				bufferChunk += progressive;
				remaining -= progressive;
			}
			// On the final pass, once fewer than tagLen bytes remain unread, the tail of the data
			// is the final tag.
			boolean last = pad && chunkFill <= chunkSize && remaining < tagLen;
			if (chunkFill == chunkSize || last) {
				byte[] nextTag = new byte[tagLen];
				if (last) {
					// For example, with a 16-byte tag and 10 unread bytes, 6 tag bytes are taken
					// back from the end of the chunk and 10 from the input, and chunkFill shrinks
					// by 6.
					int tagRemaining = tagLen - remaining;
					chunkFill -= tagRemaining;
					java.lang.System.arraycopy(chunkBuffer, chunkFill, nextTag, 0, tagRemaining);
					java.lang.System.arraycopy(buffer, offset + bufferChunk, nextTag, tagRemaining, remaining);
				}
				if (chunkFill > 0) {
					byte[] chunk = cipher.symDecryptTag(chunkBuffer, 0, chunkFill, true);
					totalBytes += (long) chunk.length;
					ms.append(chunk);
					chunkFill = 0;
				}
				if (!last) continue;
				// After the last chunk, chunkCounter equals the number of chunks opened, and
				// computeFinalTag relies on that value.
				byte[] lastTag = computeFinalTag();
				// Constant-time comparison; a mismatch throws, so the plaintext collected in ms is
				// not returned.
				if (!StringUtil.constantTimeEquals(lastTag, nextTag)) {
					throw new ProviderException(130, "Invalid final AEAD authentication tag.");
				}
				break;
			}
			continue;
		}
		return ms.toBytes();
	}

	private byte[] computeFinalTag() throws Exception
	{
		int tagLen = PgpUtils.getAeadTagLength(aeadAlgorithm);
		byte[] ad = buildAssociatedData();
		byte[] ad2 = new byte[ad.length + 8];
		java.lang.System.arraycopy(ad, 0, ad2, 0, ad.length);
		// The 21-byte associated data is the 13-byte chunk data plus totalBytes in bytes 13..20.
		StringUtil.putLong(totalBytes, ad2, 13, 8);
		byte[] finalIv = new byte[iv.length];
		applyNonceMask(finalIv);
		cipher = PgpUtils.createAeadCipher(cipherAlgorithm, aeadAlgorithm, sessionKey, finalIv, ad2, tagLen, false);
		// Encrypting empty input yields only the tag.
		return cipher.symEncryptTag(CryptoConfigBase.EMPTY_BYTES, 0, 0, true);
	}

	private int getTagLength(int aeadAlgorithm)
	{
		// parseBody uses this value as the IV length.
		if (aeadAlgorithm == 2) {
			return 15;
		}
		return 16;
	}

	private void applyNonceMask(byte[] nonce)
	{
		PgpUtils.copyBytes(this.iv, 0, nonce, 0, nonce.length);
		// Only the last 8 bytes are masked. For a 15-byte IV, bytes 7..14 are XORed with
		// chunkCounter, so counter 0 leaves the IV unchanged.
		int offset = nonce.length - 8;
		long tmp = StringUtil.readLong(nonce, offset, 8);
		StringUtil.putLong(tmp ^ chunkCounter, nonce, offset, 8);
	}
}
