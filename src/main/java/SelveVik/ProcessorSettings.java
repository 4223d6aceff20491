/*
 * Holds option values and working buffers for certificates, keys and signatures, and reads or
 * writes options by name through getConfigValue. The header setters and getters forward to the
 * header's ackManager instead of storing values here. clearState empties the buffers, header,
 * serializer and element list and resets the per-run flags; reset simply calls it. Log messages
 * are passed on to the listener when one was supplied.
 */
package SelveVik;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ProcessorSettings extends CryptoConfigBase {
	private ConnectionStates header = new ConnectionStates();
	private PacketBuffer certificates = new PacketBuffer();

	private PacketBuffer rootCertificates = new PacketBuffer();

	private PacketBuffer keyInfo = new PacketBuffer();
	private PacketBuffer signatures = new PacketBuffer();
	private PacketBuffer signingAlgorithms = new PacketBuffer();
	private ByteStringBuilder serializer = new ByteStringBuilder();
	private boolean finished;
	private int count;
	private CertificateEntry pendingSignature = null;
	private Vector elements = new Vector();

	private boolean headerSeen = false;
	private boolean complete = false;

	private InputStream input = null;
	private OutputStream output = null;

	protected ProcessorSettingsListener listener = null;

	private boolean closeInput;
	private boolean closeOutput;
	private int keyEncoding;
	private int serializationType;
	private boolean strictValidation;
	private boolean validateCertChain;
	private int sslFlags;

	private boolean escapeForwardSlashes;

	public ProcessorSettings(Object theListener, Object synchObj) {
		super(synchObj);

		// Any other kind of listener object is ignored, leaving listener null so logMessage drops
		// every message.
		if (theListener instanceof ProcessorSettingsListener)
			this.listener = (ProcessorSettingsListener) theListener;

		clearState();
		// These defaults are set only in the constructor; clearState leaves them alone, so reset
		// keeps their last values.
		this.serializationType = 0;
		this.keyEncoding = 0;
		this.sslFlags = 16;
		this.closeInput = true;
		this.closeOutput = true;
		this.strictValidation = false;
		this.validateCertChain = true;
		// The allowed signing algorithms are cleared only here and not in clearState, so reset
		// keeps them.
		this.signingAlgorithms.reset();
	}

	public void setHeader(String theString) {
		this.header.ackManager.setKeyId(theString);
	}

	/**
	 * The count is both stored here and passed to the header as its algorithm.
	 */
	public void setCount(int theCount) {
		this.count = theCount;
		this.header.ackManager.setAlgorithm(theCount);
	}

	public void setHeaderOffset(int theOffset) {
		this.header.ackManager.setOptions(theOffset);
	}

	public int getHeaderLength() {
		return this.header.ackManager.getOptions();
	}

	/**
	 * Goes through appendKeyId, whereas setHeader goes through setKeyId; getHeaderValue reads back
	 * the combined result.
	 */
	public void setHeaderValue(String theValue) {
		this.header.ackManager.appendKeyId(theValue);
	}

	public String getHeaderValue() {
		return this.header.ackManager.getKeyId();
	}

	public void setCertificateText(String theKey) {
		this.keyInfo.setText(theKey);
	}

	public void setCertificateBytes(byte[] theKey) {
		this.keyInfo.setBytes(theKey);
	}

	public void writeData(byte[] theData) {
		this.serializer.setBytes(theData);
	}

	public int getSslFlags() {
		return this.sslFlags;
	}

	public boolean isValidateCertChain() {
		return this.validateCertChain;
	}

	public void setValidateCertChain(boolean theValue) {
		this.validateCertChain = theValue;
	}

	public void addRootCertificate(String theValue) {
		this.header.ackManager.addCertificate(theValue);
	}

	public void reset() {
		clearState();
	}

	/**
	 * A bare option is a read and returns the current value as a string. Otherwise the option's
	 * value is stored and an empty string is returned. Names not handled here go to the
	 * superclass.
	 */
	@Override
	protected String getConfigValue(ConfigSetting theOption)
			throws ProviderException {
		if (theOption.matchesName("SerializationType")) {
			if (theOption.isBare())
				return this.serializationType + "";
			this.serializationType = theOption.getInt();
		} else if (theOption.matchesName("StrictValidation")) {
			if (theOption.isBare())
				return this.strictValidation + "";
			this.strictValidation = theOption.getBoolean();
		} else if (theOption.matchesName("AllowedSigningAlgorithms")) {
			if (theOption.isBare())
				return this.signingAlgorithms.getValue();
			this.signingAlgorithms.setValue(theOption.getValue());
		} else if (theOption.matchesName("ValidateCertChain")) {
			if (theOption.isBare())
				return this.isValidateCertChain() + "";
			this.setValidateCertChain(theOption.getBoolean());
		} else if (theOption.matchesName("RawHeader") && theOption.isBare()) {
			return this.header.ackManager.toString() + "";
		} else if (theOption.matchesName("CloseInputStreamAfterProcess")) {
			if (theOption.isBare())
				return this.closeInput + "";
			this.closeInput = theOption.getBoolean();
		} else if (theOption.matchesName("CloseOutputStreamAfterProcess")) {
			if (theOption.isBare())
				return this.closeOutput + "";
			this.closeOutput = theOption.getBoolean();
		} else if (theOption.matchesName("KeyEncoding")) {
			if (theOption.isBare())
				return this.keyEncoding + "";
			this.keyEncoding = theOption.getInt();
		} else if (theOption.matchesName("SSLSecurityFlags")) {
			if (theOption.isBare())
				return this.getSslFlags() + "";
			this.sslFlags = theOption.getInt();
		} else if (!theOption.isBare() && theOption.matchesName("AddRootCertificate"))
			this.addRootCertificate(theOption.getValue());
		else if (theOption.matchesName("IssuerCerts")) {
			// IssuerCerts reads the header key id but writes by appending to it.
			if (theOption.isBare())
				return this.getHeaderValue();
			this.setHeaderValue(theOption.getValue());
		} else if (theOption.matchesName("IncludeCertificateFormat")) {
			// The JWS header's option bits (1 x5c, 2 x5t, 4 x5t#S256, 8 jwk).
			if (theOption.isBare())
				return this.getHeaderLength() + "";
			this.setHeaderOffset(theOption.getInt());
		} else if (theOption.matchesName("EscapeForwardSlashes")) {
			if (theOption.isBare())
				return this.escapeForwardSlashes + "";
			this.escapeForwardSlashes = theOption.getBoolean();
		} else
			return super.getConfigValue(theOption);
		return "";
	}

	/**
	 * Clears per-run data only; of the configurable options, just escapeForwardSlashes is reset
	 * here, back to true.
	 */
	private void clearState() throws ProviderException {
		this.certificates.reset();
		this.rootCertificates.reset();
		this.keyInfo.reset();
		this.signatures.reset();

		this.header.reset();
		this.serializer.clear();
		this.elements.clear();

		this.count = 0;
		this.finished = false;
		this.escapeForwardSlashes = true;

		this.headerSeen = false;
		this.complete = false;
		this.pendingSignature = null;
	}

	@Override
	public void logMessage(int theLevel, String theMessage) {
		if (this.listener != null)
			this.listener.log(theLevel, theMessage);
	}

}
