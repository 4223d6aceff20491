/*
 * Wraps a MessageDigestStream behind unchecked calls: the constructor creates the engine with this
 * wrapper as its callback target and loads defaults, setters and update calls forward to it, and
 * every ProviderException after construction comes back as ErrorCodeException. Engine callbacks
 * onStatus and onProgress reach the optional listener as onText and onNumber.
 */
package SelveVik;

public class MessageDigestStreamWrapper implements ValueListener {
	private MessageDigestStream engine = null;
	private MessageDigestStreamWrapperListener listener = null;

	public MessageDigestStreamWrapper() {
		this (null);
	}

	public MessageDigestStreamWrapper(MessageDigestStreamWrapperListener listener) {
		this (listener, null);
	}

	public MessageDigestStreamWrapper(MessageDigestStreamWrapperListener listener, Object controller) {
		this.listener = listener;
		try {
			// A null controller makes the wrapper serve as its own controller.
			engine = new MessageDigestStream(this, (controller == null) ? this: controller);
			// loadingDefaults stays true while defaults apply; a ProviderException skips the
			// remaining defaults and is dropped, and the flag is cleared below either way.
			engine.loadingDefaults = true;
			
			// Setup default values
			engine.setEnabled(false);
			// Index 2 is the one setAlgorithm maps from "SHA256".
			engine.setAlgorithm(2);
			engine.setAutoFinish(true);
			engine.addPath("");
			engine.update(new byte[0]);
			engine.setKey(new byte[0]);
		}
		catch (ProviderException e) {
		}
		engine.loadingDefaults = false;
	}

	/**
	 * The index goes to the engine unchecked here; ErrorCodeException must be unchecked, as no
	 * throws clause is declared.
	 */
	public void setAlgorithmIndex(int value) {
		try {
			engine.setAlgorithm(value);
		}
		catch (ProviderException e) {
			throw new ErrorCodeException(e);
		}
	}

	/**
	 * Matches names ignoring case, so "sha256" gives 2 and "HmacSha1" gives 11; null or an unknown
	 * name raises a ProviderException that the catch turns into ErrorCodeException.
	 */
	public void setAlgorithm(String value) {
		try {
			if (value == null) {
				throw new ProviderException("The Enum string value can't be null.");
			}
			if (value.equalsIgnoreCase("SHA1")) {
				setAlgorithmIndex(0);
			}
			else
			if (value.equalsIgnoreCase("SHA224")) {
				setAlgorithmIndex(1);
			}
			else
			if (value.equalsIgnoreCase("SHA256")) {
				setAlgorithmIndex(2);
			}
			else
			if (value.equalsIgnoreCase("SHA384")) {
				setAlgorithmIndex(3);
			}
			else
			if (value.equalsIgnoreCase("SHA512")) {
				setAlgorithmIndex(4);
			}
			else
			if (value.equalsIgnoreCase("MD2")) {
				setAlgorithmIndex(5);
			}
			else
			if (value.equalsIgnoreCase("MD4")) {
				setAlgorithmIndex(6);
			}
			else
			if (value.equalsIgnoreCase("MD5")) {
				setAlgorithmIndex(7);
			}
			else
			if (value.equalsIgnoreCase("RIPEMD160")) {
				setAlgorithmIndex(8);
			}
			else
			if (value.equalsIgnoreCase("MD5SHA1")) {
				setAlgorithmIndex(9);
			}
			else
			if (value.equalsIgnoreCase("HMACMD5")) {
				setAlgorithmIndex(10);
			}
			else
			if (value.equalsIgnoreCase("HMACSHA1")) {
				setAlgorithmIndex(11);
			}
			else
			if (value.equalsIgnoreCase("HMACSHA224")) {
				setAlgorithmIndex(12);
			}
			else
			if (value.equalsIgnoreCase("HMACSHA256")) {
				setAlgorithmIndex(13);
			}
			else
			if (value.equalsIgnoreCase("HMACSHA384")) {
				setAlgorithmIndex(14);
			}
			else
			if (value.equalsIgnoreCase("HMACSHA512")) {
				setAlgorithmIndex(15);
			}
			else
			if (value.equalsIgnoreCase("HMACRIPEMD160")) {
				setAlgorithmIndex(16);
			}
			else
			if (value.equalsIgnoreCase("SHA3_224")) {
				setAlgorithmIndex(17);
			}
			else
			if (value.equalsIgnoreCase("SHA3_256")) {
				setAlgorithmIndex(18);
			}
			else
			if (value.equalsIgnoreCase("SHA3_384")) {
				setAlgorithmIndex(19);
			}
			else
			if (value.equalsIgnoreCase("SHA3_512")) {
				setAlgorithmIndex(20);
			}
			else
			if (value.equalsIgnoreCase("SHA512_224")) {
				setAlgorithmIndex(21);
			}
			else
			if (value.equalsIgnoreCase("SHA512_256")) {
				setAlgorithmIndex(22);
			}
			else {
				throw new ProviderException("The Enum string value '" + value + "' is invalid.");
			}
		}
		catch (ProviderException e) {
			throw new ErrorCodeException(e);
		}
	}

	/**
	 * Maps onto the engine's setAutoFinish.
	 */
	public void setHmacEnabled(boolean value) {
		try {
			engine.setAutoFinish(value);
		}
		catch (ProviderException e) {
			throw new ErrorCodeException(e);
		}
	}

	public byte[] getDigest() {
		return engine.getDigest();
	}

	public void update(byte[] buffer) {
		try {
			// A clone goes to the engine so the caller may reuse its array; null passes through as
			// null.
			engine.update((buffer != null) ? buffer.clone(): null);
		}
		catch (ProviderException e) {
			throw new ErrorCodeException(e);
		}
	}

	public void update(byte[] buffer, int offset, int length) {
		try {
			engine.update(StringUtil.copyRange(buffer, offset, length));
		}
		catch (ProviderException e) {
			throw new ErrorCodeException(e);
		}
	}

	public void processInput() {
		try {
			engine.processInput();
		}
		catch (ProviderException e) {
			throw new ErrorCodeException(e);
		}
	}

	/** Hashes the input given so far. */
	public void computeDigest() {
		// Same call as processInput, under another name.
		processInput();
	}

	public String config(String configurationString) {
		try {
			return engine.config(configurationString);
		}
		catch (ProviderException e) {
			throw new ErrorCodeException(e);
		}
	}

	// ValueListener

	@Override
	public void onStatus(int code, String data) {
		// Callbacks are dropped while no listener is set.
		if (listener != null) {
			listener.onText(code, data);
		}
	}

	@Override
	public void onProgress(long current, int total) {
		if (listener != null) {
			listener.onNumber(current, total);
		}
	}
}
