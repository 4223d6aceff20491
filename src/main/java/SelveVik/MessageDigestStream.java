package SelveVik;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The hash engine under MessageDigestStreamWrapper: hashes the input message, or the input file when a path
 * is set, with the algorithm of the index MessageDigestStreamWrapper maps (0 SHA1 ... 22 SHA512_256; 10-16
 * are HMACs keyed with setKey). The digest is Base64-encoded unless encoding is switched off.
 */
public class MessageDigestStream
		extends CryptoConfigBase
{
	private static final String[] NAMES = {
		"sha1", "sha224", "sha256", "sha384", "sha512", "md2", "md4", "md5", "ripemd160", "md5sha1",
		"hmacmd5", "hmacsha1", "hmacsha224", "hmacsha256", "hmacsha384", "hmacsha512", "hmacripemd160",
		"sha3_224", "sha3_256", "sha3_384", "sha3_512", "sha512/224", "sha512/256" };

	/** Set while the wrapper applies its defaults. */
	public boolean loadingDefaults;
	private final ValueListener listener;
	private int algorithm = 2;
	private boolean encode = true;
	private boolean progress;
	private String path = "";
	private byte[] input = new byte[0];
	private byte[] key = new byte[0];
	private byte[] digest = new byte[0];

	public MessageDigestStream(ValueListener listener, Object owner)
	{
		super(owner);
		this.listener = listener;
	}

	/** With events on, onProgress reports the bytes of the input file as they are hashed. */
	public void setEnabled(boolean value)
	{
		progress = value;
	}

	public void setAlgorithm(int index)
	{
		if (index < 0 || index >= NAMES.length)
			throw new ProviderException("Invalid algorithm index " + index + ".");
		algorithm = index;
	}

	/** Whether the digest is Base64-encoded. */
	public void setAutoFinish(boolean value)
	{
		encode = value;
	}

	/** The input file; empty hashes the input message instead. */
	public void addPath(String file)
	{
		path = file == null ? "" : file;
	}

	/** The input message (replaces the earlier one). */
	public void update(byte[] data)
	{
		input = data == null ? new byte[0] : data;
	}

	/** The HMAC key. */
	public void setKey(byte[] value)
	{
		key = value == null ? new byte[0] : value;
	}

	public byte[] getDigest()
	{
		return digest;
	}

	public String config(String setting)
	{
		return getConfigValueByName(setting);
	}

	/** Hashes the input and keeps the result for getDigest. */
	public void processInput()
	{
		DigestCodec mac = algorithm >= 10 && algorithm <= 16 ? createHmac(NAMES[algorithm].substring(4)) : null;
		DigestWrapper plain = null;
		if (mac == null)
		{
			plain = new DigestWrapper();
			plain.writeString(NAMES[algorithm]);
		}
		byte[] result;
		if (path.length() == 0)
		{
			result = mac != null ? mac.finish(input, 0, input.length) : finish(plain, input, 0, input.length);
		}
		else
		{
			try (InputStream in = new FileInputStream(path))
			{
				long total = new java.io.File(path).length();
				long done = 0;
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
				{
					if (mac != null)
						mac.process(buf, 0, n, null, 0);
					else
						plain.writeBytes(buf, 0, n, false);
					done += n;
					if (progress && listener != null)
						listener.onProgress(done, total == 0 ? 100 : (int) (done * 100 / total));
				}
			}
			catch (IOException e)
			{
				throw new ProviderException(e);
			}
			result = mac != null ? mac.finish(new byte[0], 0, 0) : finish(plain, new byte[0], 0, 0);
		}
		digest = encode ? StringUtil.encodeString(java.util.Base64.getEncoder().encodeToString(result)) : result;
	}

	private static byte[] finish(DigestWrapper d, byte[] data, int off, int len)
	{
		d.writeBytes(data, off, len, true);
		return d.readAll();
	}

	private DigestCodec createHmac(String hash)
	{
		switch (hash)
		{
			case "md5": return new HmacMd5(key);
			case "sha1": return new HmacSha1(key);
			case "sha224": return new HmacSha224(key);
			case "sha256": return new HmacSha256(key);
			case "sha384": return new HmacSha384(key);
			case "sha512": return new HmacSha512(key);
			default: return new HmacRipeMd160(key);
		}
	}
}
