package SelveVik;

/**
 * CBC-MAC over AES with a zero IV, the authentication half of CCM (NIST SP 800-38C): each 16-byte
 * block is XORed into the chaining value, which is then encrypted. All input forms one stream;
 * getMac pads a last partial block with zeros and returns the full 16-byte chaining value.
 */
public class CbcMac {
	private final AesEngine engine;
	private ChunkCodec cipher;
	private final byte[] chain = new byte[16];
	private final byte[] block = new byte[16];
	private int count;

	public CbcMac(AesEngine engine, byte[] key) {
		this.engine = engine;
		engine.setKey(key);
		// ECB over single blocks: the chaining is done here.
		engine.setMode(2);
		engine.setPadding(1);
	}

	/** Starts a new MAC. */
	public void init() throws CertificateParseException {
		cipher = engine.createEncryptor();
		java.util.Arrays.fill(chain, (byte) 0);
		count = 0;
	}

	/** Adds input[offset, offset + length); output is not written (kept for the block-cipher form). */
	public int process(byte[] input, int offset, int length, byte[] output, int outOffset) throws CertificateParseException {
		processData(input, offset, length);
		return 0;
	}

	public void processByte(byte b) throws CertificateParseException {
		block[count++] = b;
		if (count == 16)
			encryptBlock();
	}

	public void processData(byte[] input, int offset, int length) throws CertificateParseException {
		for (int i = 0; i < length; i++)
			processByte(input[offset + i]);
	}

	/** The MAC of everything added since init; the MAC is then started again. */
	public byte[] getMac() throws CertificateParseException {
		if (count > 0) {
			java.util.Arrays.fill(block, count, 16, (byte) 0);
			encryptBlock();
		}
		byte[] mac = chain.clone();
		init();
		return mac;
	}

	private void encryptBlock() throws CertificateParseException {
		for (int i = 0; i < 16; i++)
			chain[i] ^= block[i];
		try {
			cipher.process(chain, 0, 16, chain, 0);
		} catch (Exception e) {
			throw new CertificateParseException(e.toString());
		}
		count = 0;
	}
}
