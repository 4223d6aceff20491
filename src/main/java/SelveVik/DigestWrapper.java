/*
 * Computes a message digest over data written in chunks. writeString picks and resets the
 * algorithm by name and must come first, since digest is null until then; writeBytes feeds chunks
 * and, on the chunk flagged finished, stores the digest for readAll. flush resets the algorithm
 * and clears the result, and openStream copies the current digest state into a new wrapper.
 */
package SelveVik;

public class DigestWrapper implements ChunkedStream {
	private DigestCodec digest;
	private byte[] result= new byte[0];

	@Override
	public void writeString(String algorithm) throws ProtocolException {
		// Names are compared lower-cased, so "SHA-256" and "sha256" select the same class.
		String k= algorithm.toLowerCase();
		if (k.equals("sha1") || k.equals("sha-1"))
			digest= new SHA1Digest();
		else if (k.equals("md2"))
			digest= new Md2Digest();
		else if (k.equals("md4"))
			digest= new Md4Digest();
		else if (k.equals("md5"))
			digest= new Md5Digest();
		else if (k.equals("md5sha1"))
			digest= new CombinedDigest();
		else if (k.equals("sha224") || k.equals("sha-224"))
			digest= new Sha224Digest();
		else if (k.equals("sha256") || k.equals("sha-256"))
			digest= new Sha256Digest();
		else if (k.equals("sha384") || k.equals("sha-384"))
			digest= new Sha384Digest();
		else if (k.equals("sha512") || k.equals("sha-512"))
			digest= new Sha512PlainDigest();
		else if (k.equals("sha512/224") || k.equals("sha-512/224"))
			digest= new Sha512t224Digest();
		else if (k.equals("sha512/256") || k.equals("sha-512/256"))
			digest= new Sha512t256Digest();
		else if (k.equals("ripemd160") || k.equals("ripemd-160") || k.equals("md160"))
			digest= new RipeMd160PlainDigest();
		else if (k.equals("sha3_224") || k.equals("sha3-224"))
			digest= new Keccak224();
		else if (k.equals("sha3_256") || k.equals("sha3-256"))
			digest= new Keccak256();
		else if (k.equals("sha3_384") || k.equals("sha3-384"))
			digest= new Keccak384();
		else if (k.equals("sha3_512") || k.equals("sha3-512"))
			digest= new Keccak();
		else if (k.equals("keccak224")) {
			// The keccak names use the same classes as the sha3 names, switched to Keccak padding.
			digest= new Keccak224();
			((Keccak224) digest).setKeccakPadding(true);
		} else if (k.equals("keccak256")) {
			digest= new Keccak256();
			((Keccak256) digest).setKeccakPadding(true);
		} else if (k.equals("keccak384")) {
			digest= new Keccak384();
			((Keccak384) digest).setKeccakPadding(true);
		} else if (k.equals("keccak512")) {
			digest= new Keccak();
			((Keccak) digest).setKeccakPadding(true);
		} else if (k.equals("shake256"))
			digest= new Shake256();
		else if (k.equals("shake128"))
			digest= new Shake128();
		else if (k.equals("blake2b"))
			digest= new Blake2bDigest();
		else if (k.equals("blake2s"))
			digest= new HmacBlake2s();
		else
			throw new ProtocolException("Could not create hash algorithm: \"" + algorithm + "\" not supported.");
		digest.reset();
	}

	@Override
	public void writeBytes(byte[] data, int off, int len, boolean finished) throws ProtocolException {
		// The last chunk goes through finish, which ends the digest. Earlier chunks go
		// through process.
		if (finished) {
			// result keeps the previous digest until a finished chunk arrives, and is empty before
			// the first one.
			digest.finish(data, off, len);
			result= digest.getLastResult();
		} else
			digest.process(data, off, len, null, 0);
	}

	@Override
	public void flush() throws ProtocolException {
		digest.reset();
		// After flush, readAll returns an empty array until the next finished chunk.
		result= new byte[0];
	}

	@Override
	public byte[] readAll() {
		return result;
	}

	@Override
	public ChunkedStream openStream() throws ProviderException {
		DigestWrapper n= new DigestWrapper();
		try {
			// Only the listed types can be copied; any other selected algorithm, or none, ends in
			// ProviderException. Keccak256 is tested before Keccak because it extends Keccak, so
			// its own clone keeps the subtype.
			if (digest instanceof Md5Digest)
				n.digest= (DigestCodec) ((Md5Digest) digest).clone();
			else if (digest instanceof SHA1Digest)
				n.digest= (DigestCodec) ((SHA1Digest) digest).clone();
			else if (digest instanceof Sha256Digest)
				n.digest= (DigestCodec) ((Sha256Digest) digest).clone();
			else if (digest instanceof Sha512PlainDigest)
				n.digest= (DigestCodec) ((Sha512PlainDigest) digest).clone();
			else if (digest instanceof RipeMd160PlainDigest)
				n.digest= (DigestCodec) ((RipeMd160PlainDigest) digest).clone();
			else if (digest instanceof Keccak256)
				n.digest= (DigestCodec) ((Keccak256) digest).clone();
			else if (digest instanceof Keccak)
				n.digest= (DigestCodec) ((Keccak) digest).clone();
			else
				throw new ProviderException("Cannot create hash algorithm.");
			return n;
		} catch (Exception e) {
			// Any failure, including the ProviderException thrown above, is wrapped in a new
			// ProviderException.
			throw new ProviderException(e);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is the same as openStream, so it copies the digest state but not result.
		return openStream();
	}

}
