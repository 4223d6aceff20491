/*
 * Adapts a hash to the ChunkCodec pass-through interface. Subclasses supply update, reset and
 * finish. Every block method here feeds the bytes to update and hands the input back unchanged, so
 * the digest is read afterwards from getHash or getLastResult. The many alias methods all route to
 * process, finish, digest or digestRange. One-shot digests reset first, while streamed and
 * block-wise updates accumulate until finish stores the result in output.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

abstract class DigestCodec implements ChunkCodec {

	protected int count = 0;

	/**
	 * Holds the result of the last finish; it is an empty array until then.
	 */
	protected byte[] output = new byte[0];

	@Override
	public boolean isFinished() {
		// Each call is complete in itself, so the codec never reports pending input; the block and
		// output sizes below are likewise fixed at 0.
		return true;
	}

	@Override
	public int getBlockSize() {
		return 0;
	}

	@Override
	public int getOutputSize() {
		return 0;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Returns the stored array itself, unlike digestRange, which hands out a clone.
	 */
	public byte[] getLastResult() {
		return output;
	}

	public byte[] getHash() {
		return output;
	}

	@Override
	public int process(byte[] data, int off, int len, byte[] output, int outputOffset) throws CertificateParseException {
		update(data, off, len);

		if (output != null) {
			System.arraycopy(data, off, output, outputOffset, len);
		}

		return len;
	}

	@Override
	public byte[] finish(byte[] input, int off, int len) throws CertificateParseException {
		update(input, off, len);
		output = finish();
		// The returned array is a copy of the final input, not the digest; the digest only goes
		// into the output field.
		byte[] r = new byte[len];
		System.arraycopy(input, off, r, 0, len);
		return r;
	}

	// The names of the transform interface some callers use.
	public int transformBlock(byte[] data, int off, int len, byte[] output, int outputOffset) throws CertificateParseException {
		return process(data, off, len, output, outputOffset);
	}

	public byte[] transformFinalBlock(byte[] input, int off, int len) throws CertificateParseException {
		return finish(input, off, len);
	}

	public byte[] transform(byte[] msg) throws CertificateParseException {
		return digest(msg);
	}

	public byte[] transform(byte[] msg, int off, int len) throws CertificateParseException {
		return digestRange(msg, off, len);
	}

	public byte[] getOutput() {
		return getLastResult();
	}

	public int hashBlock(byte[] data, int off, int len, byte[] output, int outputOffset) throws CertificateParseException {
		return process(data, off, len, output, outputOffset);
	}

	public byte[] hashFinalBlock(byte[] input, int off, int len) throws CertificateParseException {
		return finish(input, off, len);
	}

	public byte[] computeHash(byte[] msg) throws CertificateParseException {
		return digest(msg);
	}

	// The ChunkCodec form of update, without its checked Exception: a digest only throws
	// CertificateParseException.
	@Override
	public int update(byte[] data, int off, int len, byte[] output, int outputOffset) throws CertificateParseException {
		return process(data, off, len, output, outputOffset);
	}

	public int updateInto(byte[] data, int off, int len, byte[] output, int outputOffset) throws CertificateParseException {
		return process(data, off, len, output, outputOffset);
	}

	public int updateAt(byte[] data, int off, int len, byte[] output, int outputOffset) throws CertificateParseException {
		return process(data, off, len, output, outputOffset);
	}

	public void updateRange(byte[] data, int off, int len) throws CertificateParseException {
		update(data, off, len);
	}

	protected abstract void update(byte[] input, int inputOffset, int inputLen) throws CertificateParseException;

	// Whole arrays and streams, as the attachment digests feed them.
	public void update(byte[] input) throws CertificateParseException {
		update(input, 0, input.length);
	}

	public void update(java.io.InputStream input) throws java.io.IOException, CertificateParseException {
		byte[] buffer = new byte[4096];
		int read;
		// Stops once read returns 0 or -1. Nothing is reset, so a stream can follow earlier
		// updates.
		while ((read = input.read(buffer)) > 0)
			update(buffer, 0, read);
	}

	public abstract void reset() throws CertificateParseException;

	protected abstract byte[] finish() throws CertificateParseException;

	public byte[] digest(byte[] msg) throws CertificateParseException {
		return digestRange(msg, 0, msg.length);
	}

	public byte[] digestRange(byte[] msg, int ofs, int len) throws CertificateParseException {
		// Discards any earlier partial input so the result covers only this range.
		reset();
		update(msg, ofs, len);
		output = finish();
		// Returns a clone, so changing the returned bytes leaves the stored output intact.
		return output.clone();
	}

	public byte[] digestStream(InputStream in) throws CertificateParseException, IOException {
		reset();
		byte[] buf = new byte[1024 * 32];
		int len = 0;
		int ofs = 0;
		// ofs stays 0, so every read refills the 32 KiB buffer from its start.
		while ((len = in.read(buf, ofs, buf.length)) > 0) {
			update(buf, ofs, len);
		}
		output = finish();
		return output.clone();
	}
}
