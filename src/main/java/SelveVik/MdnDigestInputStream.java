package SelveVik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that wraps another InputStream, and permits the calculation of a 'digest' for the data being read on-the-fly.
 * <p>
 * <p>The use of this class is simple, you provide it with a number which identifies what type of digest to calculate.
 */

public class MdnDigestInputStream extends InputStream {
	// The bytes we are using for our read-ahead buffer
	private byte[] buffer;

	// Indicates how much of the buffer currently holds data
	private int dataLength = 0;

	// The current position we are at in our read-ahead buffer
	private int readPos;

	// The digest which is calculated
	private byte[] digest = null;

	// The algorithm we should use to calculate the digest
	private int algorithm = 0;
	/**
	 * Set once the end of the source has been seen, so the digest is finalized and the MDN file
	 * written at most once even if reads continue after end-of-stream.
	 */
	private boolean finished = false;

	private CryptoFacade digestCalculator = new CryptoFacade();

	// The source of our data
	private InputStream source = null;
	/**
	 * An empty directory disables MDN writing; the default keeps finishDigest from writing a file
	 * when setMdnData is never called.
	 */
	private String mdnDirectory = "";
	private String originalMdnOptions = "";
	private String fileName = "";
	private String customData = "";

	/**
	 * This constructs a new DigestInputStream that wraps the specified input stream, buffers it to a buffer of 64k, and allows for the calculation
	 * of a digest value on-the-fly.
	 * <p>
	 * <p>You specify the algorithm to use: 1 (SHA1), 2 (MD5), 3 (SHA-224), 4 (SHA-256), 5 (SHA-384) or 6 (SHA-512).
	 * 
	 * @param stream    the stream to intercept calls to
	 * @param headers   the headers that are placed ahead of the stream data
	 * @param algorithm the algorithm to use to calculate the digest.
	 */
	public MdnDigestInputStream(InputStream stream, String headers, int algorithm) {
		// Initialise our values
		buffer = new byte[65536];
		source = stream;
		this.algorithm = algorithm;

		// The digest must be initialised before the headers are hashed, otherwise the header bytes
		// would be left out of the digest.
		initDigest();

		// Update our digest first with the wrapped headers
		if (headers.length() > 0 && !headers.endsWith("\r\n\r\n")) {
			// Ensure that it finishes with a proper "end of headers" marker
			if (headers.endsWith("\r\n"))
				headers += "\r\n";
			else
				headers += "\r\n\r\n";
		}
		// The headers are hashed and then served as the first bytes of the stream, so readers see
		// exactly the bytes that were digested. Headers longer than the 64k buffer would overflow
		// the copy below.
		byte[] headerBytes = StringUtil.encodeString(headers);
		updateDigest(headerBytes);

		// and then put the headers in the buffer
		System.arraycopy(headerBytes, 0, buffer, 0, headerBytes.length);
		// Setting dataLength with readPos at 0 makes the first read return header bytes before the
		// source is touched.
		dataLength = headerBytes.length;
	}
	
	/**
	 * Sets the values that determine whether MDN writing is enabled for this stream, and where to write it to.
	 * 
	 * @param mdnDirectory              the directory to write to, or an empty String to disable
	 * @param originalMdnOptions        the MDN options for the inbound document
	 * @param fileName                  the filename to write to
	 * @param customData                The customData to be written to MDN xml
	 */
	public void setMdnData(String mdnDirectory, String originalMdnOptions, String fileName, String customData) {
		this.mdnDirectory = mdnDirectory;
		this.originalMdnOptions = originalMdnOptions;
		this.fileName = fileName;
		this.customData = customData;
	}
	
	/**
	 * Retrieves the digest that has been calculated.
	 * <p>
	 * <p>Note that this will be NULL if the InputStream has not been totally read.
	 * 
	 * @return a byte[] array that is the calculated digest.
	 */
	public byte[] getDigest() {
		return digest;
	}

	/**
	 * Retrieves the digest that has been calculated, and encodes it into Base64.
	 * <p>
	 * <p>Note that this will be NULL if the InputStream has not been totally read.
	 * 
	 * @return a byte[] array that is the encoded digest.
	 */
	public byte[] getDigestBytes() {
		return (digest == null ? null : StringUtil.encodeBase64(digest, false));
	}

	/**
	 * Returns an int of the value read, or -1 if we have reached the end of the stream.
	 * 
	 * @return an integer indicating the value.
	 * @throws IOException
	 */
	@Override
	public int read() throws IOException {
		if (readPos >= dataLength)
			fillBuffer();
		// After end-of-stream dataLength is 0 or -1, so every later call returns -1 without
		// indexing the buffer.
		return (dataLength <= 0 ? -1 : (buffer[readPos++] & 0xff));
	}

	/**
	 * Populates the byte[] array passed in as a parameter
	 * 
	 * @return the number of values read from the stream. -1 indicates end-of-stream.
	 */
	@Override
	public int read(byte[] buff) throws IOException {
		return read(buff, 0, buff.length);
	}

	/**
	 * We implement a version of read(byte[], int, int) that copies directly from our local buffer rather than reading byte by byte.
	 * 
	 * @return the number of values read from the stream. -1 indicates end-of-stream.
	 * @throws IOException
	 */
	@Override
	public int read(byte[] buff, int off, int len) throws IOException {
		// Read every character up to len, starting at off (offset)
		int i = read();
		// Reading the first byte through read() makes the method return -1 only when nothing at
		// all is left, and at least 1 otherwise.
		if (i == -1)
			return -1;
		buff[off] = (byte) i;
		int n = 1;

		while (n < len) {
			if (readPos >= dataLength)
				fillBuffer();
			// End of source ends the loop early; the bytes already copied are returned and the
			// next call reports -1.
			if (dataLength <= 0)
				break;

			// Work out exactly how many bytes we can grab
			int howMany = Math.min(len - n, dataLength - readPos);

			// Now simply grab them all in one hit
			HashtableUtil.copyBytes(buffer, readPos, buff, off + n, howMany);
			n += howMany;
			readPos += howMany;
		}

		return n;
	}

	/**
	 * Reads directly on from the source of our data.
	 * 
	 * @return the number of bytes that are available for reading on our source stream.
	 * @throws IOException
	 */
	@Override
	public int available() throws IOException {
		return source.available();
	}

	/**
	 * Closes the source of our data.
	 * 
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException {
		source.close();
	}

	/**
	 * Fills up our read-ahead buffer, and sets the position pointer back to 0
	 * 
	 * @throws IOException
	 */
	private void fillBuffer() throws IOException {
		// Ask the source to populate the whole of our buffer
		dataLength = source.read(buffer, 0, buffer.length);
		// Rewinding here is what lets read() and read(byte[],int,int) index the buffer from its
		// start after every refill.
		readPos = 0;

		// If there was data, update the digest, otherwise, we know we have finished reading data to the digest
		if (dataLength <= 0)
			finishDigest();
		else
			updateDigestRange(buffer, 0, dataLength);
	}

	/**
	 * Initialises the digest ready to calculate a hash of the data being read.
	 * 
	 * @throws ProviderException if an error occurs.
	 */
	private void initDigest() throws ProviderException {
		try {
			digestCalculator = new CryptoFacade();

			// MD5 is only set up when the FIPS-compliant API is off; otherwise, like an unlisted
			// number, it leaves the calculator uninitialized and no digest is produced.
			if (algorithm == 2 && !CryptoConfigBase.fipsCompliantApi)
				digestCalculator.initDigest("md5");
			if (algorithm == 1)
				digestCalculator.initDigest("sha1");
			if (algorithm == 4)
				digestCalculator.initDigest("sha-256");
			if (algorithm == 5)
				digestCalculator.initDigest("sha-384");
			if (algorithm == 6)
				digestCalculator.initDigest("sha-512");
			if (algorithm == 3)
				digestCalculator.initDigest("sha-224");
		} catch (Exception e) {
			throw new ProviderException(10220, "Unknown crypto error: " + ProviderException.describe(e));
		}
	}

	/**
	 * Updates the digest with the byte[] array passed in.
	 * 
	 * @param data the byte[] array that is used to update the digest.
	 * @throws ProviderException if an error occurs updating.
	 */
	private void updateDigest(byte[] data) throws ProviderException {
		// An uninitialized calculator, from an unsupported algorithm, is skipped quietly rather
		// than raising an error.
		if (!digestCalculator.isUninitialized()) {
			try {
				digestCalculator.updateDigest(data, false);
			} catch (ProtocolException ex) {
				throw new ProviderException(ex);
			}
		}
	}

	/**
	 * Updates the digest with the piece of the byte[] array passed in.
	 * 
	 * @param data the byte[] array that is used to update the digest.
	 * @throws ProviderException if an error occurs updating.
	 */
	private void updateDigestRange(byte[] data, int start, int len) throws ProviderException {
		if (!digestCalculator.isUninitialized()) {
			try {
				digestCalculator.updateDigestRange(data, start, len, false);
			} catch (ProtocolException ex) {
				throw new ProviderException(ex);
			}
		}
	}

	/**
	 * Notifies the digest that we have reached the end of the data, so that the digest value is calculated, and writes the MDN verification
	 * data if a directory has been set.
	 * 
	 * @throws ProviderException if an error occurs updating.
	 */
	private void finishDigest() throws ProviderException {
		if (!finished) {
			finished = true;
			
			if (!digestCalculator.isUninitialized()) {
				try {
					// An empty final update closes the digest so getDigestValue can return the
					// finished hash.
					digestCalculator.updateDigest(new byte[0], true);
					digest = digestCalculator.getDigestValue();
				} catch (ProtocolException ex) {
					throw new ProviderException(ex);
				}
			}
			
			// The verification file is written after the digest is final, because getMic reads the
			// digest.
			if (!mdnDirectory.equals("")) {
				StringBuffer optionsToWrite = new StringBuffer();
				optionsToWrite.append("<AsyncMDNVerificationData>\n");
				// getMic gives an empty string when no digest was produced, so the element is
				// written empty in that case.
				optionsToWrite.append("<OriginalContentMIC>" + getMic() + "</OriginalContentMIC>\n");
				optionsToWrite.append("<OriginalMDNOptions>" + originalMdnOptions + "</OriginalMDNOptions>\n");
				if (!StringUtil.isEmpty(customData))
					optionsToWrite.append("<CustomData>" + customData + "</CustomData>\n");
				optionsToWrite.append("</AsyncMDNVerificationData>\n");

				File outputFile = new File(mdnDirectory, fileName);
				byte[] b = StringUtil.encodeString(optionsToWrite.toString());
				FileOutputStream os = null;

				// Write the verification data to disk
				try {
					os = new FileOutputStream(outputFile);
					os.write(b, 0, b.length);
				} catch (IOException e) {
					throw new ProviderException(e, 10614, ProviderException.describe(e));
				} finally {
					try {
						if (os != null)
							os.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Builds the MIC as the Base64 digest followed by ", " and the algorithm name and CRLF, or an
	 * empty string while the digest is still null.
	 */
	public String getMic() {
		String result = "";
		if (digest != null) {
			result += StringUtil.decodeString(getDigestBytes());
			if (algorithm == 2)
				result += ", md5\r\n";
			else if (algorithm == 1)
				result += ", sha1\r\n";
			else if (algorithm == 4)
				result += ", sha-256\r\n";
			else if (algorithm == 5)
				result += ", sha-384\r\n";
			else if (algorithm == 6)
				result += ", sha-512\r\n";
			else if (algorithm == 3)
				result += ", sha-224\r\n";
		}
		return result;
	}
}
