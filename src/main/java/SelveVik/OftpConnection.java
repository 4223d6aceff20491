/*
 * Runs one side of an OFTP session over a socket, sending and receiving virtual files and their
 * end responses. Public commands enter through executeCommand, which runs under the shared
 * syncObject lock and drives a blocking request and reply cycle: buildAndSend writes a framed
 * packet, awaitResponse pumps events until fireDataEvent has assembled the next whole packet into
 * buffer, and processPacket dispatches on its first byte. Outgoing files pass through an optional
 * sign, compress and encrypt pipeline before being cut into sub-records under the partner's credit
 * window, and received files are decoded in the reverse order. The sending flag tracks which side
 * holds the turn and flips each time an 'R' packet is logged. Listener callbacks report progress
 * and let the owner accept, rename or refuse files.
 */
package SelveVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class OftpConnection extends SocketBase {
	private static final String S_EMPTY = "";
	private static final String S_DOT = ".";
	private static final String S_TRUSTED_CERTS_URL = "http://www.odette.org/TSL/TSL_OFTP2.XML";
	private static final String DATE_FORMAT1 = "MM/dd/yyyy HH:mm:ss";
	/**
	 * Record format codes, reported as the letters U, T, F and V through the SFIDFormat setting; U
	 * is forced whenever a file is enveloped or compressed.
	 */
	private static final int SFID_FORMAT_U = 0;
	private static final int SFID_FORMAT_T = 1;
	private static final int SFID_FORMAT_F = 2;
	private static final int SFID_FORMAT_V = 3;
	/**
	 * Every signing, encryption, compression and secure authentication check requires
	 * protocolVersion to be at least this value, 3.
	 */
	private static final int PROTOCOL_VERSION30 = 3;
	/**
	 * Selects the cipher name given to SmimeProcessor: 3DES, or AESCBC256 for the AES value.
	 */
	private static final int ENCRPYTION_3DES = 0;
	private static final int ENCRPYTION_AES = 1;
	/**
	 * The same indexes serve the file hash; hashAlgorithmName turns them into digest names, and
	 * prepareSendParams combines them with the cipher into a suite number.
	 */
	private static final int RECEIPT_SHA1 = 0;
	private static final int RECEIPT_SHA256 = 1;
	private static final int RECEIPT_SHA512 = 2;
	private static final boolean unixSeparator = '/' == File.separatorChar;
	/**
	 * Body of the packet most recently assembled by fireDataEvent, without its 4-byte frame
	 * header; byte 0 is the command code that processPacket and every reply check switch on.
	 */
	private byte[] buffer = EMPTY_BYTES;
	/**
	 * Collects the 4-byte frame header of the incoming packet; logPacket reuses it to rebuild the
	 * full frame for logging, so it must still hold this packet's header when logPacket runs.
	 */
	private byte[] headerBuffer3 = new byte[4];
	/**
	 * Fill positions inside buffer and headerBuffer3 while a packet arrives in pieces.
	 */
	private int bodyPos = 0;
	private int headerPos = 0;
	/**
	 * 0 while reading a frame header, 1 while reading its body.
	 */
	private int parseState = 0;
	/**
	 * Command being run by runCommand, restored to the previous value when that command ends.
	 */
	private int currentState = 0;
	private int certificateType = 0;
	private int encryptionAlgorithm = ENCRPYTION_3DES;
	private int receiptHashAlgorithm = RECEIPT_SHA1;
	private int recipientCertificateType = 0;
	/**
	 * 0 means no envelope, 1 encryption, 2 signature and 3 both, as read by the feature checks; it
	 * is taken from each incoming start-file packet.
	 */
	private int securityLevel = 0;
	private int protocolVersion = PROTOCOL_VERSION30;
	private int followRedirects = 0;
	private boolean compressed = false;
	private boolean overwrite = false;
	/**
	 * Set while receiveFiles waits for the data of one file; cleared by handleEndFileData,
	 * handleErrorPacket, handleFileNak, a refused start-file packet or command 20.
	 */
	private boolean expectingPacket = false;
	private boolean fileFinished = false;
	private boolean signRequested = false;
	/**
	 * Set by awaitResponse and cleared by fireDataEvent once a whole packet is in buffer, which is
	 * what ends the wait.
	 */
	private boolean waitingResponse = false;
	/**
	 * Set by commands 19 and 20 and cleared when a command fails; while it is set, an incoming 'F'
	 * packet closes the connection inside fireDataEvent.
	 */
	private boolean receivingFile = false;
	/**
	 * True while this side holds the turn to speak; toggleDirection flips it whenever an 'R'
	 * packet is logged in either direction.
	 */
	private boolean sending = true;
	private boolean friendlyLog = true;
	private boolean deleteOnError = true;
	private boolean sendCdAfterEfpa = false;
	private boolean failOnUntrustedCert = true;
	/**
	 * Decision on the file just received: reset to true and then settable by the listener in
	 * handleEndFileData, and sent as Y or N by buildAndSend(52).
	 */
	private boolean fileAccepted = true;
	private boolean fireEndResponseOnSend = true;
	private boolean disconnectAfterEndSession = true;
	private boolean enforceProtocolVersion = false;
	private boolean allowRouting = true;
	private boolean acceptAnySfidCode = false;
	private String virtualFileDateFormat = DATE_FORMAT1;
	private String destinationSfid = S_EMPTY;
	/**
	 * Absolute path of the .processed file produced by the EncodeFile setting.
	 */
	private String encodedFile = S_EMPTY;
	/**
	 * Intermediate file created by processStream for the current send and deleted when sendFiles
	 * closes its stream; empty when no stage ran.
	 */
	private String pendingFile = S_EMPTY;
	private String sfid = S_EMPTY;
	private String tempPath = S_EMPTY;
	private String trustedCertsUrl = S_TRUSTED_CERTS_URL;
	private String outputDirectory = S_DOT;
	/**
	 * Single-slot array handed to the listener so it can replace the target path of the incoming
	 * file; slot 0 is the path writeData and handleEndFileData use, and it is empty when the data
	 * goes to a caller's output stream.
	 */
	private String[] receivedFileNames = new String[1];
	/**
	 * Temporary .tmp file that receives enveloped or compressed data until processReceivedFile
	 * turns it into the final file; empty when data is written straight to its target.
	 */
	private String tempOutputPath = S_EMPTY;
	private String fileDescription = S_EMPTY;
	private String sendingFile = S_EMPTY;
	private String sendingFileName = S_EMPTY;
	/**
	 * Data packets received since credit was last granted; handleDataRecord sends a credit packet
	 * and resets it when it reaches the credit count.
	 */
	private int packetCount = 0;
	private int maxRecordSize = 0;
	private int recordCount = 0;
	private int restartPosition = 0;
	private int sfidFormat = SFID_FORMAT_U;
	private long bytesSent = 0;
	private long bytesReceived = 0;
	private OutputStream outputStream = null;
	private CertificateEntry localCertificate = null;
	private CertificateEntry partnerCertificate = null;
	private CertificateEntry signingCertificate = null;
	private CertificateEntry signerCertificate = null;
	private CertificateEntry decryptionCertificate = null;
	private CertificateEntry encryptionCertificate = null;
	private CertificateEntry verifyCertificate = null;
	private CertificateEntry erpCertificate = null;
	private CertificateEntry envelopeCertificate = null;
	private CertificateEntry secondaryEncryptionCertificate = null;
	private CertificateEntry additionalVerifyCertificate = null;
	private DateUtil dateFormatter = null;
	private String sendingFileDateTime = S_EMPTY;
	private VirtualFileHeader sendParams = new VirtualFileHeader();
	private VirtualFileHeader receiveParams = new VirtualFileHeader();
	/**
	 * Local session values sent in the 'X' packet; handleStartSession lowers their credit and
	 * buffer size to the partner's values.
	 */
	private RemoteInfoRecord sessionParams = new RemoteInfoRecord();
	private RemoteInfoRecord remoteSessionParams = new RemoteInfoRecord();
	/**
	 * erpSendParams describes the end response this side sends, copied from receiveParams after a
	 * file and carrying any reason set while decoding; erpReceiveParams holds the one parsed from
	 * the partner.
	 */
	private VirtualFileRecord erpSendParams = new VirtualFileRecord();
	private VirtualFileRecord erpReceiveParams = new VirtualFileRecord();
	/**
	 * Error code and text for the next 'F' packet; buildAndSend resets it after writing, so a code
	 * applies to one packet only.
	 */
	private EsidStatus sessionError = new EsidStatus();
	private Vector pendingPackets = new Vector<>();
	private String ssid = S_EMPTY;
	private String password = S_EMPTY;
	/**
	 * Coarse session phase that logPacket updates from each logged command, for example 3 after a
	 * start-file packet and 7 after an end response.
	 */
	private int connectionState = 0;
	private int exchangeCertStoreType = 8;
	private String exchangeCertSubject = "*";
	/**
	 * Pattern expanded by receiveParams.expandTokens and joined to outputDirectory to form the
	 * default received file name.
	 */
	private String receivedFileNameFormat = "%VirtualFileName%";
	private boolean retry = false;
	private String answerReasonCode = S_EMPTY;
	private String answerReasonText = S_EMPTY;
	private boolean allowRetry = false;
	/**
	 * Digest used when signing outgoing files, with the same 0 to 2 range as the receipt hash.
	 */
	private int fileHashAlgorithm = 1;
	/**
	 * Raw timestamp kept by setDateStamp when it passes VirtualFileHeader.isValidTimestamp; null
	 * otherwise.
	 */
	private String receivedDateTime = null;
	/**
	 * Set when the owner implements OftpListener; every notify and log method does nothing while
	 * it is null.
	 */
	private OftpListener listener = null;

	/**
	 * Captures the owner as listener when it implements OftpListener, then reset sets port 3305,
	 * plain mode, a 60 second timeout and a 4-byte read length so the first data event delivers a
	 * frame header.
	 */
	public OftpConnection(Object owner, Object options) {
		super(owner, options);
		getConfigValueByName("SSLPreferPFSCipherSuites=True");
		if (owner instanceof OftpListener)
			listener = (OftpListener) owner;
		reset();
	}

	@Override
	public void setOwner(Object owner) {
		if (owner instanceof OftpListener)
			listener = (OftpListener) owner;
		super.setOwner(owner);
	}

	public int getCertificateType() {
		return certificateType;
	}

	public void setCertificateType(int certificateType) {
		this.certificateType = certificateType;
	}

	/**
	 * Stored in sessionParams, so it goes out in the local 'X' packet; the password expected back
	 * from the partner is the separate password field checked in handleStartSession.
	 */
	public void setSessionPassword(String s) {
		sessionParams.setRemotePassword(s);
	}

	public String getSfidDestination() {
		return destinationSfid;
	}

	public void setSfidDestination(String s) {
		destinationSfid = s;
	}

	/**
	 * Reads the remote SSID field of sessionParams; isRoutingRequired compares it with the
	 * destination SFID, and handleStartFile accepts it as a valid destination.
	 */
	public String getSsidCode() {
		return sessionParams.getRemoteSsid();
	}

	public void setSsidCode(String s) {
		sessionParams.setRemoteSsid(s);
	}

	/**
	 * Null becomes empty, and an empty directory makes handleStartFile propose an empty file name
	 * to the listener.
	 */
	public void setOutputDirectory(String s) {
		if (s == null)
			s = S_EMPTY;
		outputDirectory = s;
	}

	public int getReceiptHashAlgorithm() {
		return receiptHashAlgorithm;
	}

	/**
	 * Only 0 to 2 are accepted; anything else throws code 682 and leaves the current value.
	 */
	public void setReceiptHashAlgorithm(int algorithm) {
		if (algorithm < 0 || algorithm > 2)
			throw new ProviderException(682,
					"Invalid receipt hash algorithm value. Valid values are 0 (SHA1), 1 (SHA256) and 2 (SHA512).");
		receiptHashAlgorithm = algorithm;
	}

	public int getFileHashAlgorithm() {
		return fileHashAlgorithm;
	}

	public void setFileHashAlgorithm(int algorithm) {
		if (algorithm < 0 || algorithm > 2)
			throw new ProviderException(682,
					"Invalid file hash algorithm value. Valid values are 0 (SHA1), 1 (SHA256) and 2 (SHA512).");
		fileHashAlgorithm = algorithm;
	}

	/**
	 * Maps 0, 1 and 2 to SHA1, SHA256 and SHA512 for SmimeProcessor.setDigestName; any other value
	 * yields an empty name.
	 */
	private String hashAlgorithmName(int i) {
		if (i == RECEIPT_SHA1)
			return "SHA1";
		if (i == RECEIPT_SHA256)
			return "SHA256";
		if (i == RECEIPT_SHA512)
			return "SHA512";
		return S_EMPTY;
	}

	public void setMaxRecordSize(int i) {
		maxRecordSize = i;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	// An empty format selects the default one.
	public void setVirtualFileDateFormat(String format) {
		virtualFileDateFormat = (format == null || format.length() == 0) ? DATE_FORMAT1 : format;
	}

	public int getRecipientCertificateType() {
		return recipientCertificateType;
	}

	public void setRecipientCertificateType(int recipientCertificateType) {
		this.recipientCertificateType = recipientCertificateType;
	}

	/**
	 * Reads sessionParams.isCompressed() as the local secure authentication flag, the same flag
	 * handleStartSession compares with the partner's.
	 */
	public boolean isSecureAuthentication() {
		return sessionParams.isCompressed();
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSfid(String s) {
		sfid = s;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public int getCreditCount() {
		return sessionParams.getCredit();
	}

	public void setCreditCount(int i) {
		sessionParams.setCredit(i);
	}

	/**
	 * SSL mode 3 counts as plain and any other mode as secure; endConnection stops SSL only in the
	 * secure case.
	 */
	public boolean isSecureMode() {
		return getSslMode() != 3;
	}

	public void setSecureMode(boolean z) {
		// Port and SSL mode move together: true gives port 6619 and mode 1, false gives port 3305
		// and mode 3, so a custom port must be set after this call.
		setRemotePort(z ? 6619 : 3305);
		setSslMode(z ? 1 : 3);
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Also written into sessionParams so the next 'X' packet announces the same version;
	 * handleStartSession calls this to adopt the partner's version.
	 */
	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
		sessionParams.setVersion(protocolVersion);
	}

	/**
	 * Below version 2 the stored date is printed in the fixed pattern, parsed back and reprinted
	 * in virtualFileDateFormat. From version 2 on, a raw timestamp kept by setDateStamp is
	 * returned unchanged when the chosen format is a timestamp format. Without a stored date the
	 * result is empty.
	 */
	public String getDateStamp() {
		if (dateFormatter == null)
			return S_EMPTY;
		if (protocolVersion < 2) {
			String s = dateFormatter.format("MM/dd/yyyy HH:mm:ss");
			s = new DateUtil(DateUtil.parseAgainstFormats(s, false)).format(virtualFileDateFormat);
			return s;
		}
		if (receivedDateTime != null && VirtualFileHeader.isTimestampFormat(virtualFileDateFormat))
			return receivedDateTime;
		return dateFormatter.format(virtualFileDateFormat);
	}

	/**
	 * A valid raw timestamp is kept as is, and a copy with a 0 inserted after its first 14
	 * characters, followed by the next 3, is parsed into dateFormatter; a 17-character value thus
	 * becomes an 18-character string. An empty string clears the date.
	 */
	public void setDateStamp(String s) {
		receivedDateTime = VirtualFileHeader.isValidTimestamp(s) ? s : null;
		if (VirtualFileHeader.isValidTimestamp(s))
			s = s.substring(0, 14) + "0" + s.substring(14, 17);
		dateFormatter = (s.length() == 0) ? null : new DateUtil(DateUtil.parseAgainstFormats(s, false));
	}

	/**
	 * Out-of-range codes fall back to U; for example 7 is stored as 0.
	 */
	public void setSfidFormat(int format) {
		if (format < 0 || format > 3)
			format = SFID_FORMAT_U;
		sfidFormat = format;
	}

	public boolean isErpSigning() {
		return erpSendParams.isCreatorPresent();
	}

	/**
	 * Sets the same flag on the outgoing and the incoming end response records.
	 */
	public void setErpSigning(boolean z) {
		erpSendParams.setCreatorPresent(z);
		erpReceiveParams.setCreatorPresent(z);
	}

	/**
	 * Sends an 'R' packet without waiting; logging it flips sending and hands the turn to the
	 * partner.
	 */
	public void changeDirection() {
		buildAndSend(82, false);
	}

	/**
	 * Only the side holding the turn sends the 'F' packet. Without DisconnectAfterEndSession it
	 * then pumps events until the partner closes the connection; the side without the turn just
	 * disconnects when that setting is on.
	 */
	public void endSession() throws ProviderException {
		if (isConnected()) {
			if (sending) {
				buildAndSend(70, false);
				if (disconnectAfterEndSession) {
					endConnection();
				} else {
					while (isConnected())
						doEvents();
				}
			} else if (disconnectAfterEndSession) {
				endConnection();
			}
		}
	}

	/**
	 * Returns the protocol state to its defaults. Settings such as follow redirects, routing, SFID
	 * acceptance, the end response and disconnect options, the retry flags, the file hash, the
	 * exchange certificate settings and the received file name format are not touched and keep
	 * their values.
	 */
	@Override
	public void reset() throws ProviderException {
		// The next data event must deliver a 4-byte frame header, matching parseState 0.
		setReadLength(4);
		setRemotePort(3305);
		// Repeats the plain port and also sets SSL mode 3.
		setSecureMode(false);
		setTimeout(60);
		buffer = EMPTY_BYTES;
		headerBuffer3 = new byte[4];
		bodyPos = 0;
		headerPos = 0;
		parseState = 0;
		currentState = 0;
		certificateType = 0;
		encryptionAlgorithm = ENCRPYTION_3DES;
		receiptHashAlgorithm = RECEIPT_SHA1;
		recipientCertificateType = 0;
		securityLevel = 0;
		protocolVersion = PROTOCOL_VERSION30;
		compressed = false;
		overwrite = false;
		expectingPacket = false;
		fileFinished = false;
		signRequested = false;
		waitingResponse = false;
		receivingFile = false;
		sending = true;
		friendlyLog = true;
		deleteOnError = true;
		failOnUntrustedCert = true;
		fileAccepted = true;
		virtualFileDateFormat = "MM/dd/yyyy HH:mm:ss";
		destinationSfid = S_EMPTY;
		encodedFile = S_EMPTY;
		pendingFile = S_EMPTY;
		sfid = S_EMPTY;
		tempPath = S_EMPTY;
		trustedCertsUrl = S_TRUSTED_CERTS_URL;
		outputDirectory = S_DOT;
		receivedFileNames = new String[1];
		setOutputStream(null);
		fileDescription = S_EMPTY;
		sendingFile = S_EMPTY;
		sendingFileName = S_EMPTY;
		packetCount = 0;
		maxRecordSize = 0;
		recordCount = 0;
		restartPosition = 0;
		sfidFormat = SFID_FORMAT_U;
		bytesSent = 0L;
		bytesReceived = 0L;
		outputStream = null;
		localCertificate = null;
		partnerCertificate = null;
		signingCertificate = null;
		signerCertificate = null;
		decryptionCertificate = null;
		encryptionCertificate = null;
		verifyCertificate = null;
		erpCertificate = null;
		envelopeCertificate = null;
		additionalVerifyCertificate = null;
		secondaryEncryptionCertificate = null;
		dateFormatter = null;
		sendingFileDateTime = S_EMPTY;
		sendParams = new VirtualFileHeader();
		receiveParams = new VirtualFileHeader();
		sessionParams = new RemoteInfoRecord();
		remoteSessionParams = new RemoteInfoRecord();
		erpSendParams = new VirtualFileRecord();
		erpReceiveParams = new VirtualFileRecord();
		pendingPackets = new Vector<>();
		ssid = S_EMPTY;
		password = S_EMPTY;
		connectionState = 0;
		receivedDateTime = null;
	}

	@Override
	public void interrupt() {
		// Command 0 only calls interruptInternal under the lock, without connecting or touching
		// currentState.
		executeCommand(0);
	}

	@Override
	protected String getConfigValue(PropertyAccessor accessor) throws ProviderException {
		if (accessor.matches("SFIDFormat")) {
			if (accessor.isGet())
				switch (sfidFormat) {
				case SFID_FORMAT_U:
					return "U";
				case SFID_FORMAT_T:
					return "T";
				case SFID_FORMAT_F:
					return "F";
				case SFID_FORMAT_V:
					return "V";
				}
			// Letters other than U, T, F and V are ignored, leaving the format unchanged.
			String s = accessor.getValue();
			if (s.equals("U")) {
				setSfidFormat(SFID_FORMAT_U);
			} else if (s.equals("T")) {
				setSfidFormat(SFID_FORMAT_T);
			} else if (s.equals("V")) {
				setSfidFormat(SFID_FORMAT_V);
			} else if (s.equals("F")) {
				setSfidFormat(SFID_FORMAT_F);
			}
		} else if (accessor.matches("RestartSupported")) {
			if (accessor.isGet())
				return sessionParams.getSendAllowed();
			sessionParams.setSendAllowedFlag(accessor.getValue());
		} else if (accessor.matches("RestartPosition")) {
			if (accessor.isGet())
				return "" + restartPosition;
			restartPosition = accessor.getInt();
		} else if (accessor.matches("MaxRecordSize")) {
			if (accessor.isGet())
				return "" + maxRecordSize;
			maxRecordSize = accessor.getInt();
		} else if (accessor.matches("RecordCount")) {
			if (accessor.isGet())
				return "" + recordCount;
			recordCount = accessor.getInt();
		} else if (accessor.matches("CreditCount")) {
			if (accessor.isGet())
				return "" + getCreditCount();
			setCreditCount(accessor.getInt());
		} else if (accessor.matches("FileDescription")) {
			if (accessor.isGet())
				return fileDescription;
			fileDescription = accessor.getRawValue();
		} else if (accessor.matches("TempPath")) {
			if (accessor.isGet())
				return tempPath;
			tempPath = accessor.getRawValue();
		} else if (accessor.matches("TrustedCertsData")) {
			if (accessor.isGet())
				return trustedCertsUrl;
			trustedCertsUrl = accessor.getRawValue();
		} else if (accessor.matches("EncodeFile")) {
			// Setting EncodeFile runs the outgoing sign, compress and encrypt pipeline on the
			// named file with the current settings and returns the path of the .processed result;
			// the source stream is closed in finally on every path.
			if (!accessor.isGet()) {
				String s = accessor.getRawValue();
				InputStream stream = null;
				try {
					stream = new FileInputStream(s);
					processStream(stream, s, true);
				} catch (Exception e) {
					throw new ProviderException(679, "Error encoding file: " + ProviderException.describe(e));
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception e) {
						}
						stream = null;
					}
				}
				return encodedFile;
			}
		} else if (accessor.matches("DecodeFile")) {
			// Setting DecodeFile decrypts, decompresses and verifies in place, using the same path
			// as source and target, and returns that path.
			if (!accessor.isGet()) {
				String path = accessor.getRawValue();
				return processReceivedFile(path, path);
			}
		} else if (accessor.matches("ConnectionType")) {
			if (accessor.isGet())
				return "" + sessionParams.getCapabilityCode();
			sessionParams.setCapability(accessor.getInt());
		} else if (accessor.matches("ReceivedConnectionType")) {
			if (accessor.isGet())
				return "" + remoteSessionParams.getCapabilityCode();
			remoteSessionParams.setCapability(accessor.getInt());
		} else if (accessor.matches("FriendlyLogFormat")) {
			if (accessor.isGet())
				return friendlyLog ? "True" : "False";
			friendlyLog = accessor.getBoolean();
		} else if (accessor.matches("DeleteOnError")) {
			if (accessor.isGet())
				return deleteOnError ? "True" : "False";
			deleteOnError = accessor.getBoolean();
		} else if (accessor.matches("FollowRedirects")) {
			if (accessor.isGet())
				return "" + followRedirects;
			followRedirects = accessor.getInt();
		} else if (accessor.matches("CertificateType")) {
			if (accessor.isGet())
				return "" + getCertificateType();
			setCertificateType(accessor.getInt());
		} else if (accessor.matches("RecipientCertificateType")) {
			if (accessor.isGet())
				return "" + getRecipientCertificateType();
			setRecipientCertificateType(accessor.getInt());
		} else if (accessor.matches("FailOnUntrustedCert")) {
			if (accessor.isGet())
				return failOnUntrustedCert ? "True" : "False";
			failOnUntrustedCert = accessor.getBoolean();
		} else if (accessor.matches("AllowRouting")) {
			if (accessor.isGet())
				return allowRouting ? "True" : "False";
			allowRouting = accessor.getBoolean();
		} else if (accessor.matches("AcceptAnySFIDCode")) {
			if (accessor.isGet())
				return acceptAnySfidCode ? "True" : "False";
			acceptAnySfidCode = accessor.getBoolean();
		} else if (accessor.matches("VirtualFileDateFormat")) {
			if (accessor.isGet())
				return virtualFileDateFormat;
			virtualFileDateFormat = accessor.getValue();
		} else if (accessor.matches("ChangeDirection") && accessor.isGet()) {
			changeDirection();
		} else if (accessor.matches("SignNERPCreator")) {
			if (accessor.isGet())
				return isErpSigning() ? "True" : "False";
			setErpSigning(accessor.getBoolean());
		} else if (accessor.matches("FireEndResponseOnSend")) {
			if (accessor.isGet())
				return fireEndResponseOnSend ? "True" : "False";
			fireEndResponseOnSend = accessor.getBoolean();
		} else if (accessor.matches("DisconnectAfterEndSession")) {
			if (accessor.isGet())
				return disconnectAfterEndSession ? "True" : "False";
			disconnectAfterEndSession = accessor.getBoolean();
		} else if (accessor.matches("EnforceProtocolVersion")) {
			if (accessor.isGet())
				return enforceProtocolVersion ? "True" : "False";
			enforceProtocolVersion = accessor.getBoolean();
		} else if (accessor.matches("ExchangeBufferSize")) {
			if (accessor.isGet())
				return "" + sessionParams.getBufferSize();
			sessionParams.setBufferSize(accessor.getInt());
		} else if (accessor.matches("ExchangeCertStoreType")) {
			if (accessor.isGet())
				return exchangeCertStoreType + "";
			exchangeCertStoreType = accessor.getInt();
		} else if (accessor.matches("ExchangeCertSubject")) {
			if (accessor.isGet())
				return exchangeCertSubject;
			exchangeCertSubject = accessor.getValue();
		} else if (accessor.matches("ReceivedFileDescription") && accessor.isGet()) {
			return receiveParams.getFileDescription();
		} else if (accessor.matches("ReceivedFileEncryptionAlg") && accessor.isGet()) {
			return "" + receiveParams.getCipherSuite();
		} else if (accessor.matches("ReceivedFileNameFormat")) {
			if (accessor.isGet())
				return receivedFileNameFormat;
			receivedFileNameFormat = accessor.getValue();
		} else if (accessor.matches("ReceivedFileName") && accessor.isGet()) {
			return (receivedFileNames.length > 0) ? receivedFileNames[0] : S_EMPTY;
		} else if (accessor.matches("SendingFileDateTime")) {
			if (accessor.isGet())
				return sendingFileDateTime;
			sendingFileDateTime = accessor.getValue();
		} else if (accessor.matches("ReceivedFileDateTime") && accessor.isGet()) {
			// Concatenates the received date and time fields.
			return receiveParams.getFileDate() + receiveParams.getFileTime();
		} else if (accessor.matches("SendCDAfterEFPA")) {
			if (accessor.isGet())
				return "" + sendCdAfterEfpa;
			sendCdAfterEfpa = accessor.getBoolean();
		} else if (accessor.matches("Retry")) {
			if (accessor.isGet())
				return "" + retry;
			retry = accessor.getBoolean();
		} else if (accessor.matches("AllowRetry")) {
			if (accessor.isGet())
				return "" + allowRetry;
			allowRetry = accessor.getBoolean();
		} else if (accessor.matches("OutgoingERPReasonCode")) {
			if (accessor.isGet())
				return "" + erpSendParams.getReasonCode();
			if (erpSendParams != null)
				erpSendParams.setReasonCode(accessor.getInt());
		} else if (accessor.matches("OutgoingERPReasonText")) {
			if (accessor.isGet())
				return erpSendParams.getReasonText();
			if (erpSendParams != null)
				erpSendParams.setReasonText(accessor.getValue());
		} else if (accessor.matches("ReceiptHashAlgorithm")) {
			if (accessor.isGet())
				return "" + getReceiptHashAlgorithm();
			setReceiptHashAlgorithm(accessor.getInt());
		} else if (accessor.matches("FileHashAlgorithm")) {
			if (accessor.isGet())
				return "" + getFileHashAlgorithm();
			setFileHashAlgorithm(accessor.getInt());
		} else {
			return super.getConfigValue(accessor);
		}
		return S_EMPTY;
	}

	public void executeCommand(int i) throws ProviderException {
		runCommand(i);
	}

	// Commands: 0 interrupt, 2 connect, 19 send file, 20 receive files, 21 send end response.
	private void runCommand(int command) throws ProviderException {
		// The state is saved before taking the lock and restored in finally, so a nested command,
		// such as the connect run on behalf of another command, leaves currentState as it found
		// it.
		int previousState = currentState;
		// The lock is reentrant, which lets commands call executeCommand recursively, for example
		// to connect first or to send an end response from receiveFiles.
		synchronized (syncObject) {
			if (command == 0) {
				interruptInternal();
				return;
			}
			resetMasterThread();
			// Any command other than 2 on a closed connection first runs the full connect and
			// session start; in that case currentState keeps its previous value.
			if (command != 2 && !isConnected()) {
				executeCommand(2);
			} else {
				currentState = command;
			}
			try {
				switch (command) {
				case 2:
					// After connecting, the first awaitResponse waits for the partner's opening
					// packet; the 'X' packet is then sent and its reply handled, and with secure
					// authentication a 'J' packet follows and its reply is processed.
					if (!isConnected()) {
						connect(true);
						sending = true;
					}
					awaitResponse();
					sendCommand(88);
					if (isSecureAuthEnabled())
						sendCommand(74);
					break;
				case 19:
					receivingFile = true;
					prepareSendParams();
					// The reply to the 'H' packet decides what follows: '2' goes on to stream the
					// file, '3' is turned into an exception by handleNegativeAnswer, and any other
					// packet goes to processPacket.
					buildAndSend(72, false);
					awaitResponse();
					switch (buffer[0]) {
					case 50:
						handleAck();
						sendFiles();
						break;
					case 51:
						handleNegativeAnswer();
						executeCommand(19);
						break;
					default:
						processPacket();
						break;
					}
					break;
				case 20:
					// Asks for the turn with 'R' when this side holds it; expectingPacket is
					// cleared only when the connection is gone or the last packet was 'R'.
					receivingFile = true;
					if (sending)
						sendCommand(82);
					if (isConnected() && (char) buffer[0] != 'R')
						break;
					expectingPacket = false;
					break;
				case 21:
					// Waits for the turn, then sends a negative end response when erpSendParams
					// carries a reason code and a positive one otherwise; with
					// FireEndResponseOnSend the listener sees the sent response with direction 1.
					while (!sending)
						doEvents();
					if (erpSendParams.getReasonCode() != 0) {
						buildAndSend(78, false);
					} else {
						buildAndSend(69, false);
					}
					if (fireEndResponseOnSend) {
						notifyTransferStart(erpSendParams.getFileName(), erpSendParams.formatDateTime(virtualFileDateFormat),
								erpSendParams.getDestination(), erpSendParams.getOriginator(), erpSendParams.getCreator(),
								erpSendParams.getReasonCode(), erpSendParams.getReasonText(),
								new String[] { erpSendParams.getUserDataText() }, erpSendParams.getExtUserDataText(), 1);
					}
					break;
				}
			} catch (ProviderException pe) {
				receivingFile = false;
				setError(pe);
			}
			try {
				if (exception != null) {
					// Code 201 comes from an 'F' packet with reason 9 in handleErrorPacket; the
					// connection is dropped quietly before checkException handles the stored
					// error.
					if (exception.getErrorCode() == 201) {
						try {
							disconnectQuietly();
						} catch (ProviderException pe) {
						}
					}
					checkException();
				}
				return;
			} finally {
				currentState = previousState;
				popMasterThread();
			}
		}
	}

	/**
	 * Blocks the caller until fireDataEvent has a whole packet in buffer, pumping socket events
	 * meanwhile; a dropped connection throws code 1120. The flag is cleared and the lock notified
	 * on every exit, so a later wait starts clean.
	 */
	protected void awaitResponse() {
		waitingResponse = true;
		setAutoFlush(true);
		setIdleTimeout(0);
		synchronized (syncObject) {
			try {
				while (waitingResponse) {
					if (!isConnected())
						throw new ProviderException(1120, "Connection dropped by remote host.");
					doEvents();
				}
			} finally {
				waitingResponse = false;
				HashtableUtil.notifyLock(syncObject);
			}
		}
	}

	/**
	 * Sends prebuilt frame bytes and logs them, which also runs the state and direction
	 * bookkeeping in logPacket.
	 */
	private void sendPacket(byte[] bs) {
		sendData(bs);
		logPacket(0, bs);
	}

	private void processPacket() throws ProviderException {
		// Dispatches on the command byte of the packet in buffer; unknown codes are ignored.
		switch (buffer[0]) {
		case 72:
			// A start-file packet is handled directly while this side holds the turn or
			// receiveFiles is already running; otherwise it starts the receive loop, which handles
			// this same packet first.
			if (sending || expectingPacket) {
				handleStartFile();
				break;
			}
			receiveFiles();
			break;
		case 88:
			handleStartSession();
			break;
		case 65:
			handleAuthentication();
			break;
		case 74: {
			// Secure authentication: send an encrypted random challenge and expect it back.
			byte[] bs = new byte[20];
			// The encryption uses the configured cipher for envelopeCertificate only; the reply
			// must carry the same 20 bytes at offsets 1 to 20.
			bs = RandomBytes.nextBytes(bs.length);
			SmimeProcessor smime = new SmimeProcessor(new SmimeLogAdapter(this), new Object());
			smime.setApplyBase64Encoding(false);
			smime.getConfigValueByName("IncludeHeaders=false");
			smime.getConfigValueByName("IncludeInternalHeaders=false");
			smime.setInputBytes(bs);
			smime.getRecipientCerts().add(envelopeCertificate);
			switch (encryptionAlgorithm) {
			case ENCRPYTION_3DES:
				smime.setCipherName("3DES");
				break;
			case ENCRPYTION_AES:
				smime.setCipherName("AESCBC256");
				break;
			}
			smime.encrypt();
			byte[] encrypted = smime.getOutputBytes();
			OftpMessageBuffer message = new OftpMessageBuffer(true);
			message.append("A");
			// Two-byte big-endian length ahead of the encrypted data; for 300 bytes this writes 1
			// and then 44.
			message.writeUnsignedByte((encrypted.length >> 8) & 0xFF);
			message.writeUnsignedByte(encrypted.length & 0xFF);
			message.append(encrypted);
			message.finish();
			sendPacket(message.getBytes());
			awaitResponse();
			// An 'F' reply goes to handleErrorPacket; any type other than 'S', or different bytes,
			// fails with code 671.
			if (buffer[0] == 70) {
				handleErrorPacket();
				break;
			}
			if (buffer[0] != 83) {
				throw new ProviderException(671,
						"Authentication failed: Incorrect response packet type (" + ReasonCodes.commandName(buffer[0]) + ").");
			}
			if (!ArrayUtil.bytesEqual(StringUtil.subArray(buffer, 1, 20), bs)) {
				throw new ProviderException(671,
						"Authentication failed: Incorrect response data, possible incorrect session authentication certificate.");
			}

			break;
		}
		case 70:
			// The connection is closed before the error is raised, because handleErrorPacket
			// throws for every listed reason and would skip the close.
			endConnection();
			handleErrorPacket();
			break;
		case 78:
			// After the end response is parsed, handleReplyPacket sends 'P' and carries on with
			// whatever the partner sends next.
			handleNerp();
			handleReplyPacket();
			break;
		case 69:
			handleEndResponse();
			handleReplyPacket();
			break;
		case 53:
			// A negative end-of-file answer ends the session: 'F' is sent only when this side
			// holds the turn, then the connection closes and handleFileNak throws.
			if (isConnected()) {
				if (sending)
					buildAndSend(70, false);
				endConnection();
			}
			handleFileNak();
			break;
		case 51:
			handleNegativeAnswer();
			break;
		case 52:
			handleEndFileAnswer();
			break;
		case 50:
			handleAck();
			break;
		}
	}

	/**
	 * Sends 'P' and waits; a start-file reply enters the receive loop and anything else is
	 * dispatched again, so a chain of replies is followed recursively.
	 */
	private void handleReplyPacket() {
		buildAndSend(80, false);
		awaitResponse();
		if (buffer[0] == 72) {
			receiveFiles();
		} else {
			processPacket();
		}
	}

	/**
	 * Receives files until the partner changes direction or ends. The first pass handles the
	 * start-file packet already in buffer; later passes run command 20 to get the next one. After
	 * each complete file the '4' answer is sent; when the file was accepted an end response
	 * follows and the loop goes on unless the next packet is 'R', and when it was refused an 'R'
	 * or 'F' reply ends the loop.
	 */
	private void receiveFiles() {
		int i = 1;
		while (true) {
			expectingPacket = true;
			fileFinished = false;
			if (i != 0) {
				processPacket();
				i = 0;
			} else {
				executeCommand(20);
			}
			// handleEndFileData, handleFileNak, handleErrorPacket or a refused start file clears
			// expectingPacket; fileFinished tells a completed file from an aborted one.
			while (expectingPacket)
				doEvents();
			if (!fileFinished)
				return;
			sendCommand(52);
			if (fileAccepted) {
				// The received file's details are copied into erpSendParams for the end response
				// that command 21 sends.
				erpSendParams.copyFrom(receiveParams);
				executeCommand(21);
				awaitResponse();
				if (buffer[0] != 82)
					continue;
			} else {
				if (buffer[0] == 82 || buffer[0] == 70)
					return;
				continue;
			}
			return;
		}
	}

	/**
	 * Called from logPacket for every 'R' packet; connectionState 7 drops back to 2.
	 */
	private void toggleDirection() {
		sending = !sending;
		if (connectionState == 7)
			connectionState = 2;
	}

	/**
	 * Each feature check combines a negotiated flag or level with protocol version 3 or later, so
	 * below version 3 all of them are false and data is sent and received plain.
	 */
	private boolean isCompressionEnabled() {
		return (compressed && protocolVersion >= PROTOCOL_VERSION30);
	}

	private boolean isSecureAuthEnabled() {
		return (isSecureAuthentication() && protocolVersion >= PROTOCOL_VERSION30);
	}

	private boolean isSignEnabled() {
		return (signRequested && protocolVersion >= 3);
	}

	/**
	 * Signature for securityLevel 2 or 3, encryption for 1 or 3, and an envelope for any nonzero
	 * level.
	 */
	private boolean isSignatureEnabled() {
		return ((securityLevel == 2 || securityLevel == 3) && protocolVersion >= 3);
	}

	private boolean isEncryptionEnabled() {
		return ((securityLevel == 1 || securityLevel == 3) && protocolVersion >= 3);
	}

	/**
	 * Routing applies when the destination SFID differs from the SSID code; files then pass
	 * through unchanged, and no receipt hash is computed or checked here.
	 */
	private boolean isRoutingRequired() {
		if (allowRouting)
			return !getSsidCode().equals(getSfidDestination());
		return false;
	}

	private boolean isEnvelopeRequired() {
		return (securityLevel != 0 && protocolVersion >= 3);
	}

	/**
	 * Whole kilobytes, rounded down, from the caller's input stream when one is set and otherwise
	 * from the file; failures are logged as 688 and give 0.
	 */
	private int getSendingFileSizeKb() {
		if (inputStream != null) {
			try {
				return inputStream.available() / 1024;
			} catch (Exception e) {
				logMessage(688, "Failed to get the size of upload stream." + "(" + ProviderException.describe(e) + ")");
				return 0;
			}
		}
		try {
			return (int) (new File(sendingFile).length() / 1024L);
		} catch (Exception e) {
			logMessage(688, "Failed to get the size of sending file." + "(" + ProviderException.describe(e) + ")");
			return 0;
		}
	}

	/**
	 * Date sources are applied in order, so SendingFileDateTime overrides the stored raw
	 * timestamp, which overrides dateFormatter. The size is the kilobyte count plus one: 2500
	 * bytes give 2 + 1 = 3, and an empty file gives 1.
	 */
	private void prepareSendParams() {
		sendParams.reset();
		sendParams.setVirtualFileName(sendingFileName);
		sendParams.setDateFromTimestamp(dateFormatter, protocolVersion);
		if (receivedDateTime != null)
			sendParams.setDateFromLegacyString(receivedDateTime, protocolVersion);
		sendParams.setDestination(destinationSfid);
		sendParams.setOriginator(sfid);
		// Enveloped or compressed files are announced as format U whatever sfidFormat holds, and
		// the record size is resolved on the same condition.
		sendParams.setFileFormat(isEnvelopeRequired() || isCompressionEnabled() ? SFID_FORMAT_U : sfidFormat);
		sendParams.setMaxRecordSize(ReasonCodes.resolveBufferSize(sfidFormat, (isCompressionEnabled() || isEnvelopeRequired()), maxRecordSize));
		if (sendingFileDateTime.length() > 0)
			sendParams.setDateFromString(sendingFileDateTime, protocolVersion);
		// Only version 3 carries the original size, security level, cipher suite, compression,
		// enveloping format, signed request and description.
		if (protocolVersion != PROTOCOL_VERSION30) {
			sendParams.setFileSize(getSendingFileSizeKb() + 1);
			sendParams.setRestartPosition(restartPosition);
		} else {
			sendParams.setFileSize(getSendingFileSizeKb() + 1);
			sendParams.setOriginalFileSize(getSendingFileSizeKb() + 1);
			sendParams.setRestartPosition(restartPosition);
			sendParams.setSecurityLevel(securityLevel);
			// Suite 0 means none; otherwise the number combines cipher and receipt hash: 3DES
			// gives 1, 3 or 5 and AES gives 2, 4 or 6 for SHA1, SHA256 and SHA512.
			if (!isEnvelopeRequired() && !isSignEnabled()) {
				sendParams.setCipherSuite(0);
			} else {
				switch (encryptionAlgorithm) {
				case ENCRPYTION_3DES:
					if (receiptHashAlgorithm == RECEIPT_SHA1) {
						sendParams.setCipherSuite(1);
						break;
					}
					if (receiptHashAlgorithm == RECEIPT_SHA256) {
						sendParams.setCipherSuite(3);
						break;
					}
					if (receiptHashAlgorithm == RECEIPT_SHA512) {
						sendParams.setCipherSuite(5);
						break;
					}
					throw new ProviderException(682, "Invalid receipt hash algorithm.");
				case ENCRPYTION_AES:
					if (receiptHashAlgorithm == RECEIPT_SHA1) {
						sendParams.setCipherSuite(2);
						break;
					}
					if (receiptHashAlgorithm == RECEIPT_SHA256) {
						sendParams.setCipherSuite(4);
						break;
					}
					if (receiptHashAlgorithm == RECEIPT_SHA512) {
						sendParams.setCipherSuite(6);
						break;
					}
					throw new ProviderException(682, "Invalid receipt hash algorithm.");
				}
			}
			sendParams.setCompressionAlgorithm((isCompressionEnabled()) ? 1 : 0);
			if (isEnvelopeRequired() || isCompressionEnabled()) {
				sendParams.setEnvelopingFormat(1);
			} else {
				sendParams.setEnvelopingFormat(0);
			}
			sendParams.setSignedRequest((isSignEnabled()) ? "Y" : "N");
			sendParams.setFileDescription(fileDescription);
		}
	}

	/**
	 * Routed files pass unchanged; others go through processStream, which records its result file
	 * in pendingFile.
	 */
	private InputStream processOutgoingStream(InputStream stream) throws Exception {
		if (isRoutingRequired())
			return stream;
		return processStream(stream, S_EMPTY, false);
	}

	/**
	 * Applies sign, then compress, then encrypt, as enabled. Each stage reads the previous stream,
	 * writes tempBase plus .signed, .compressed or .encrypted, closes both streams, deletes the
	 * previous intermediate and reopens its own output as the next input, so only the last file
	 * remains. With stage set the result is moved to s plus .processed, resolved against that
	 * file's directory, and its path stored in encodedFile; otherwise the open stream is returned
	 * and its file kept in pendingFile.
	 */
	private InputStream processStream(InputStream stream, String s, boolean stage) throws Exception {
		String tempBase = S_EMPTY;
		String current = S_EMPTY;
		// Signature and encryption both imply an envelope, so tempBase is set whenever any stage
		// runs.
		if (isEnvelopeRequired() || isCompressionEnabled())
			tempBase = ReasonCodes.resolveTempFile(tempPath, s, syncObject);
		if (isSignatureEnabled()) {
			// Signing needs signerCertificate (686), and encryption needs at least one of the two
			// encryption certificates (685).
			if (signerCertificate == null)
				throw new ProviderException(686, "No certificate was specified.");
			OutputStream stream1 = new FileOutputStream(tempBase + ".signed");
			SmimeProcessor smime = new SmimeProcessor(new SmimeLogAdapter(this), new Object());
			smime.setDigestName(hashAlgorithmName(fileHashAlgorithm));
			smime.setApplyBase64Encoding(false);
			smime.getConfigValueByName("IncludeHeaders=false");
			smime.getConfigValueByName("IncludeInternalHeaders=false");
			smime.setDetached(false);
			smime.setSigningId(signerCertificate);
			smime.setInputStream(stream);
			smime.setOutputStream(stream1);
			smime.sign();
			stream.close();
			stream1.close();
			if (current.length() > 0)
				(new File(current)).delete();
			current = tempBase + ".signed";
			stream = new FileInputStream(current);
		}
		if (isCompressionEnabled()) {
			OutputStream stream1 = new FileOutputStream(tempBase + ".compressed");
			InputStream stream2 = new CmsCompressingInputStream(stream, S_EMPTY, null);
			int i = 0;
			byte[] bs = new byte[65536];
			while ((i = stream2.read(bs, 0, bs.length)) > 0)
				stream1.write(bs, 0, i);
			stream2.close();
			stream1.close();
			if (current.length() > 0)
				(new File(current)).delete();
			current = tempBase + ".compressed";
			stream = new FileInputStream(current);
		}
		if (isEncryptionEnabled()) {
			if (encryptionCertificate == null && secondaryEncryptionCertificate == null)
				throw new ProviderException(685, "No certificate was specified.");
			OutputStream stream1 = new FileOutputStream(tempBase + ".encrypted");
			SmimeProcessor smime = new SmimeProcessor(new SmimeLogAdapter(this), new Object());
			smime.setApplyBase64Encoding(false);
			smime.getConfigValueByName("IncludeHeaders=false");
			smime.getConfigValueByName("IncludeInternalHeaders=false");
			smime.setInputStream(stream);
			smime.setOutputStream(stream1);
			// When both recipient certificates are set the file is encrypted for both holders.
			if (encryptionCertificate != null) {
				smime.getRecipientCerts().add(encryptionCertificate);
			}
			if (secondaryEncryptionCertificate != null) {
				smime.getRecipientCerts().add(secondaryEncryptionCertificate);
			}
			switch (encryptionAlgorithm) {
			case ENCRPYTION_3DES:
				smime.setCipherName("3DES");
				break;
			case ENCRPYTION_AES:
				smime.setCipherName("AESCBC256");
				break;
			}
			smime.encrypt();
			stream.close();
			stream1.close();
			if (current.length() > 0)
				(new File(current)).delete();
			current = tempBase + ".encrypted";
			stream = new FileInputStream(current);
		}
		if (stage) {
			stream.close();
			stream = null;
			File file = new File(current);
			String target = PathJoiner.join(file.getParent(), s + ".processed");
			HashtableUtil.moveFile(current, target);
			encodedFile = new File(target).getAbsolutePath();
		} else {
			pendingFile = current;
		}
		return stream;
	}

	/**
	 * Streams the file as 'D' packets and ends with 'T'. The input is the caller's stream or the
	 * file, processed by processOutgoingStream; with a signed receipt requested and no routing,
	 * every byte sent feeds the sendParams cipher. After credit-count packets awaitResponse waits
	 * for the partner's next packet and the counter restarts at 1.
	 */
	private void sendFiles() throws ProviderException {
		bytesSent = 0L;
		String s = getDateStamp();
		notifySendFile(0, new String[] { sendingFile }, sendingFileName, s, sendParams.getDestination(),
				sendParams.getOriginator());
		InputStream stream = this.inputStream;
		try {
			if (stream == null)
				stream = new FileInputStream(sendingFile);
			if (isSignEnabled() && !isRoutingRequired())
				sendParams.initCipher();
			pendingFile = S_EMPTY;
			stream = processOutgoingStream(stream);
			// Name reported in progress events: the processed file when a stage ran, else the
			// original.
			String s1 = (pendingFile.length() > 0) ? pendingFile : sendingFile;
			int i = 1;
			int i1 = 0;
			recordCount = 0;
			bytesSent = 0L;
			// A positive record size closes each read as one record; 0 reads 4096 bytes at a time
			// with no record boundaries.
			int recordSize = ReasonCodes.resolveBufferSize(sfidFormat, (isCompressionEnabled() || isEnvelopeRequired()),
					maxRecordSize);
			byte[] bs = (recordSize > 0) ? new byte[recordSize] : new byte[4096];
			int i2 = (!isEnvelopeRequired() && !isCompressionEnabled()) ? sfidFormat : SFID_FORMAT_U;
			stream = new BufferedInput(stream);
			OftpMessageBuffer message = new OftpMessageBuffer(true);
			message.append("D");
			while (true) {
				int read = stream.read(bs);
				if (read < 0) {
					if (message.length() > 1) {
						message.finish();
						sendPacket(message.getBytes());
						notifyDataSent(0, s1, sendingFileName, s, sendParams.getDestination(), sendParams.getOriginator(),
								bytesSent, EMPTY_BYTES);
						if (i == getCreditCount()) {
							awaitResponse();
						} else {
							i++;
						}
					}
					doEvents();
					break;
				}
				int i3 = 0;
				int f = sessionParams.getBufferSize();
				bytesSent += read;
				while (i3 < read) {
					// Each subrecord carries at most 63 bytes and must fit in the exchange buffer.
					int min = Math.min(Math.min(63, read - i3), f - (message.length() + 1));
					// With a record size, the sub-record that ends a read is flagged and counted;
					// without one, only the last sub-record of the whole stream is flagged.
					// Example with a 256-byte exchange buffer and a long read: a packet starts as
					// 'D' (length 1) and takes sub-records of 63, 63, 63 and 62 bytes, each after
					// its header byte, reaching 256 and forcing a send.
					boolean last = recordSize == 0 ? false : i3 + min >= read;
					if (last)
						recordCount++;
					if (recordSize == 0)
						last = i3 + min >= read && !((BufferedInput) stream).hasMore();
					message.append(buildRecordHeader(last, false, min));
					if (isSignEnabled() && !isRoutingRequired())
						sendParams.updateCipher(StringUtil.subArray(bs, i3, min));
					message.append(bs, i3, min);
					i3 += min;
					// The reported byte count leaves out the part of the current read not yet
					// packed.
					if (message.length() >= f) {
						message.finish();
						synchronized (syncObject) {
							sendPacket(message.getBytes());
						}
						notifyDataSent(0, s1, sendingFileName, s, sendParams.getDestination(), sendParams.getOriginator(),
								bytesSent - (read - i3), EMPTY_BYTES);
						if (i == getCreditCount()) {
							awaitResponse();
							i = 1;
						} else {
							i++;
						}
						message = new OftpMessageBuffer(true);
						message.append("D");
					}
				}
			}
		} catch (Exception e) {
			throw new ProviderException(679, "Error sending files specified: " + ProviderException.describe(e));
		} finally {
			// The intermediate file is deleted only when the stream is closed here.
			if (stream != null && closeStreamAfterTransfer) {
				try {
					stream.close();
					if (lengthOf(pendingFile) > 0)
						(new File(pendingFile)).delete();
				} catch (IOException e) {
				}
			}
			if (isSignEnabled() && !isRoutingRequired())
				sendParams.finishCipher();
		}
		notifyFileProgress(0, sendingFile, sendingFileName, s, sendParams.getDestination(), sendParams.getOriginator(), 0,
				S_EMPTY, bytesSent, sendParams.getContentText(), new boolean[] { true });
		// 'T' carries the record count and byte total; sendCommand then waits for and processes
		// the reply.
		sendCommand(84);
	}

	/**
	 * Builds a sub-record header byte: bit 7 marks end of record, bit 6 the second flag and the
	 * low 6 bits the length. Example: end of record with 40 bytes gives 128 + 40 = 168, held in
	 * the signed byte as -88.
	 */
	private byte buildRecordHeader(boolean z, boolean z1, int i) {
		byte newBuffer = 0;
		newBuffer += (z ? 128 : 0);
		newBuffer += (z1 ? 64 : 0);
		newBuffer += (i & 63);
		return newBuffer;
	}

	/**
	 * Sends, then waits for and processes the reply.
	 */
	private void sendCommand(int i) throws ProviderException {
		buildAndSend(i, true);
	}

	/**
	 * Builds the body for command i, frames, sends and logs it; with wait it then blocks for the
	 * reply and dispatches it. Commands without a case here go out with an empty body. Any failure
	 * while building or sending, a ProviderException included, is rethrown as code 678.
	 */
	private void buildAndSend(int i, boolean wait) throws ProviderException {
		// Checked before the try block, so it surfaces as 688 rather than 678.
		if (i == 78 && protocolVersion < 2)
			throw new ProviderException(688, "NERPs are unsupported in protocol version 1.2 and 1.3.");
		OftpMessageBuffer message = new OftpMessageBuffer(true);
		try {
			switch (i) {
			case 72:
				sendParams.writeHeader(message, protocolVersion);
				break;
			case 88:
				sessionParams.write(message);
				break;
			case 53:
				message.append("5");
				// EFNA with reason 99 written as two digits.
				message.appendNumber(99L, 2, S_EMPTY);
				break;
			case 52:
				message.append("4");
				message.append((fileAccepted) ? "Y" : "N");
				// Refusing a file returns connectionState to 2.
				if (!fileAccepted)
					connectionState = 2;
				break;
			case 51:
				message.append("3");
				message.append(answerReasonCode);
				message.append(allowRetry ? "Y" : "N");
				// Version 3 adds the reason text, preceded by its length in three digits.
				if (protocolVersion == PROTOCOL_VERSION30) {
					message.appendNumber(answerReasonText.length(), 3, "Answer Reason Length");
					message.append(answerReasonText);
				}
				break;
			case 50:
				// '2' followed by a zero number field, 17 digits wide in version 3 and 9
				// otherwise.
				if (protocolVersion == PROTOCOL_VERSION30) {
					message.append("2");
					message.appendNumber(0L, 17, S_EMPTY);
				} else {
					message.append("2");
					message.appendNumber(0L, 9, S_EMPTY);
				}
				break;
			case 78:
				erpSendParams.writeReasonRecord(message, protocolVersion, (isSignEnabled() ? signingCertificate : null), syncObject,
						isRoutingRequired());
				break;
			case 70:
				// Clearing right after writing keeps a code set for one 'F' packet out of the
				// next.
				sessionError.writeTo(message, protocolVersion);
				sessionError.reset();
				break;
			case 69:
				erpSendParams.writeHeader(message, protocolVersion, (isSignEnabled() ? signingCertificate : null), syncObject,
						isRoutingRequired());
				break;
			case 74:
				message.append("J");
				break;
			case 84:
				// Record count and byte total are 17 digits each in version 3, and 9 and 12 digits
				// otherwise.
				if (protocolVersion == PROTOCOL_VERSION30) {
					message.append("T");
					message.appendNumber(recordCount, 17, S_EMPTY);
					message.appendNumber(bytesSent, 17, "Total Sent");
				} else {
					message.append("T");
					message.appendNumber(recordCount, 9, S_EMPTY);
					message.appendNumber(bytesSent, 12, "Total Sent");
				}
				break;
			case 80:
				message.append("P");
				break;
			case 82:
				message.append("R");
				break;
			case 67:
				message.append("C");
				message.writeFixedString("", 2, "Reserved");
				break;
			}
			message.finish();
			sendBytes(message.getBytes());
			logPacket(0, message.getBytes());
		} catch (Exception e) {
			throw new ProviderException(678, "Error building packet to send: " + ProviderException.describe(e));
		}
		if (wait) {
			awaitResponse();
			processPacket();
		}
	}

	/**
	 * SSL is stopped first when secure mode is on, then the base class is asked to disconnect.
	 */
	private void endConnection() {
		if (isSecureMode())
			stopSsl();
		super.connect(false);
	}

	/**
	 * A version mismatch is refused with error code 10 only under EnforceProtocolVersion;
	 * otherwise the partner's version is adopted. SSID and password must equal the configured ssid
	 * and password. The partner's credit may not exceed ours and replaces it, so 64 against our 99
	 * gives 64, and the exchange buffer becomes the smaller of the two. In version 3 both sides
	 * must agree on secure authentication.
	 */
	private void handleStartSession() throws ProviderException {
		remoteSessionParams.parse(buffer, 0);
		if (remoteSessionParams.getVersionCode() != getProtocolVersion() && enforceProtocolVersion) {
			sessionError.setCode(10);
			buildAndSend(70, false);
			throw new ProviderException(671, "Server does not support current OFTP version.");
		}
		setProtocolVersion(remoteSessionParams.getVersionCode());
		if (!remoteSessionParams.getRemoteSsid().equals(ssid))
			throw new ProviderException(672, "Server supplied an invalid SSID code.");
		if (!remoteSessionParams.getRemotePassword().equals(password))
			throw new ProviderException(674, "Server supplied an invalid password.");
		if (getCreditCount() < remoteSessionParams.getCredit()) {
			throw new ProviderException(671, "OFTP protocol error.");
		}
		setCreditCount(remoteSessionParams.getCredit());
		if (remoteSessionParams.getBufferSize() < sessionParams.getBufferSize())
			sessionParams.setBufferSize(remoteSessionParams.getBufferSize());
		if (protocolVersion == PROTOCOL_VERSION30 && isSecureAuthentication() != remoteSessionParams.isCompressed()) {
			// The message depends on which side asked for secure authentication.
			if (isSecureAuthEnabled())
				throw new ProviderException(671, "Server does not support secure authorization.");
			throw new ProviderException(671, "Server requires secure authorization.");
		}
	}

	/**
	 * Answers the partner's 'A' challenge: the 2-byte length at bytes 1 and 2 gives the size of
	 * the encrypted block that follows, which is decrypted and returned in an 'S' packet. A
	 * decryption failure sends 'F' with code 12 before throwing 671.
	 */
	private void handleAuthentication() {
		int length = OftpMessageBuffer.toUnsignedShort(buffer[1], buffer[2]);
		byte[] bs = StringUtil.subArray(buffer, 3, length);
		SmimeProcessor smime = new SmimeProcessor(new SmimeLogAdapter(this), new Object());
		try {
			smime.setInputBytes(bs);
			smime.setSigningId(decryptionCertificate);
			smime.setDecryptionId(partnerCertificate);
			smime.decrypt();
		} catch (Exception e) {
			String s = "Authentication failed: " + ProviderException.describe(e);
			sessionError.setCode(12);
			sessionError.setMessage(s);
			buildAndSend(70, false);
			throw new ProviderException(671, s);
		}
		OftpMessageBuffer message = new OftpMessageBuffer(true);
		message.append("S");
		message.append(smime.getOutputBytes());
		message.finish();
		sendPacket(message.getBytes());
		awaitResponse();
		processPacket();
	}

	/**
	 * Decides on an incoming 'H' packet and answers with '2' or '3'.
	 */
	private void handleStartFile() throws ProviderException {
		receiveParams.parseHeader(buffer, 0, protocolVersion);
		answerReasonCode = S_EMPTY;
		answerReasonText = S_EMPTY;
		// When sessionParams.canReceive() is false the file is refused with reason 14.
		if (!sessionParams.canReceive()) {
			answerReasonCode = "14";
			answerReasonText = "The client cannot receive files (SSIDSR=S).";
			buildAndSend(51, true);
			expectingPacket = false;
			return;
		}
		// With AcceptAnySFIDCode the packet's destination and originator are adopted. Otherwise
		// the destination must equal the destination SFID or the SSID code, and the originator
		// must equal sfid; a foreign destination is refused with reason 02, the session ended and
		// 676 thrown.
		if (acceptAnySfidCode) {
			destinationSfid = receiveParams.getDestination();
			sfid = receiveParams.getOriginator();
		} else {
			if (destinationSfid.equals(receiveParams.getDestination())
					|| sessionParams.getRemoteSsid().equals(receiveParams.getDestination())) {
				if (!sfid.equals(receiveParams.getOriginator()))
					throw new ProviderException(673, "Server supplied an invalid SFID code.");
			} else {
				answerReasonCode = "02";
				answerReasonText = "Unexpected destination.";
				buildAndSend(51, true);
				endSession();
				throw new ProviderException(676, "Server returned an invalid client SFID code.");
			}
		}
		// Format, record size and restart position come from the packet; version 3 also sets the
		// security level, compression, signed request and description that decide how the data is
		// decoded.
		sfidFormat = receiveParams.getFileFormatCode();
		if (sfidFormat == SFID_FORMAT_F || sfidFormat == SFID_FORMAT_V)
			recordCount = 0;
		maxRecordSize = receiveParams.getMaxRecordSize();
		if (protocolVersion == PROTOCOL_VERSION30) {
			restartPosition = receiveParams.getRestartPosition();
			securityLevel = receiveParams.getSecurityLevel();
			compressed = (receiveParams.getCompressionAlgorithm() == 1);
			signRequested = StringUtil.stringEquals(receiveParams.getSignedRequest(), "Y");
			fileDescription = receiveParams.getFileDescription();
		} else {
			restartPosition = receiveParams.getRestartPosition();
		}
		// The listener may change the path, the acceptance, the overwrite flag and the reason in
		// place through these one-element arrays.
		String defaultFileName = (outputDirectory.length() > 0)
				? PathJoiner.join(outputDirectory, receiveParams.expandTokens(receivedFileNameFormat))
				: S_EMPTY;
		receivedFileNames[0] = defaultFileName;
		boolean[] accept = { true };
		boolean[] overwriteFlag = { overwrite };
		int[] reasonCode = { 0 };
		String[] reasonText = { S_EMPTY };
		notifyReceiveRequest(receiveParams.getVirtualFileName(), receiveParams.getFormattedDate(virtualFileDateFormat),
				receiveParams.getDestination(), receiveParams.getOriginator(), accept, receivedFileNames, overwriteFlag,
				reasonCode, reasonText);
		if (isSignEnabled() && !isRoutingRequired())
			receiveParams.initCipher();
		answerReasonCode = S_EMPTY;
		// Checks run in order and the first reason wins: a listener refusal with its code, and a
		// default text when none is given; a caller output stream, which needs no file name; an
		// unchanged default name resolving outside outputDirectory (01); an existing file without
		// overwrite (13). With overwrite an existing file is deleted here.
		if (!accept[0]) {
			answerReasonCode = ReasonCodes.formatErrorCode(reasonCode[0]);
			answerReasonText = reasonText[0];
			if (answerReasonText == null || answerReasonText.length() == 0)
				answerReasonText = ReasonCodes.reasonFor(answerReasonCode);
		} else if (getOutputStream() != null) {
			receivedFileNames[0] = S_EMPTY;
		} else if (defaultFileName.length() > 0 && defaultFileName.equals(receivedFileNames[0])
				&& !isInsideDirectory(outputDirectory, defaultFileName)) {
			answerReasonCode = "01";
			answerReasonText = ReasonCodes.reasonFor(answerReasonCode);
		} else if (!overwriteFlag[0] && (new File(receivedFileNames[0])).exists()) {
			answerReasonCode = "13";
			answerReasonText = "File exists and overwrite is set to false.";
		} else if (overwriteFlag[0] && (new File(receivedFileNames[0])).exists()) {
			(new File(receivedFileNames[0])).delete();
		}
		// A reason sends '3' and waits for the reply; otherwise the listener is told the file will
		// be received, the packet counter restarts and '2' is sent without waiting, since the data
		// arrives through fireDataEvent.
		if (answerReasonCode.length() > 0) {
			sendCommand(51);
		} else {
			notifySendFile(1, receivedFileNames, receiveParams.getVirtualFileName(),
					receiveParams.getFormattedDate(virtualFileDateFormat), receiveParams.getDestination(),
					receiveParams.getOriginator());
			packetCount = 0;
			buildAndSend(50, false);
		}
	}

	/**
	 * True only when an ancestor of the canonical path equals the canonical directory; the
	 * directory itself does not count. Example: /data/in with /data/in/../x resolves to /data/x,
	 * whose ancestors /data and / do not match, so the result is false. An IOException also gives
	 * false.
	 */
	private static boolean isInsideDirectory(String directory, String path) {
		try {
			File base = new File(directory).getCanonicalFile();
			File file = new File(path).getCanonicalFile();
			for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
				if (parent.equals(base))
					return true;
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	private void handleAck() throws ProviderException {
		StringUtil.getString(buffer, 1, buffer.length - 2);
	}

	/**
	 * Reads a two-digit reason at byte 1 and the retry flag at byte 3, and in version 3 a
	 * three-digit text length at byte 4 with the text from byte 7. A non-empty text is thrown as
	 * reason plus text, otherwise the standard description, with reason 13 reworded. It throws 671
	 * on every path, after setting retry on a Y flag.
	 */
	private void handleNegativeAnswer() throws ProviderException {
		int parseInt = Integer.parseInt(StringUtil.getString(buffer, 1, 2));
		String s = StringUtil.getString(buffer, 3, 1);
		if (s.equalsIgnoreCase("y"))
			retry = true;
		if (protocolVersion == PROTOCOL_VERSION30) {
			int parseInt1 = Integer.parseInt(StringUtil.getString(buffer, 4, 3));
			if (parseInt1 > 0) {
				s = (parseInt1 > 0) ? StringUtil.getString(buffer, 7, parseInt1) : S_EMPTY;
				throw new ProviderException(671, parseInt + ": " + s);
			}
		}
		s = ReasonCodes.describeFileReject(parseInt);
		if (parseInt == 13)
			s = "File exists and overwrite is set to false.";
		throw new ProviderException(671, s);
	}

	/**
	 * A 'Y' answer, or the SendCDAfterEFPA setting, makes this side send 'R' and give up the turn.
	 */
	private void handleEndFileAnswer() throws ProviderException {
		if (StringUtil.getString(buffer, 1, 1).equals("Y") || sendCdAfterEfpa)
			sendCommand(82);
	}

	/**
	 * Parses a positive end response, adopts its destination and originator, and lets the listener
	 * see it and replace the expected hash in hash[0]. When a hash is present and no routing
	 * applies, it must equal the received hash bytes, and the signed data is verified against
	 * erpCertificate.
	 */
	private void handleEndResponse() throws ProviderException {
		erpReceiveParams.parseHeader(buffer, 0, protocolVersion);
		setSfidDestination(erpReceiveParams.getDestination());
		setSfid(erpReceiveParams.getOriginator());
		String[] hash = { erpReceiveParams.getUserDataText() };
		notifyTransferStart(erpReceiveParams.getFileName(), erpReceiveParams.formatDateTime(virtualFileDateFormat),
				erpReceiveParams.getDestination(), erpReceiveParams.getOriginator(), erpReceiveParams.getCreator(),
				erpReceiveParams.getReasonCode(), erpReceiveParams.getReasonText(), hash,
				erpReceiveParams.getExtUserDataText(), 0);
		byte[] bs = StringUtil.toBytes(hash[0]);
		byte[] bs1 = erpReceiveParams.getExtUserData();
		if (bs.length > 0 && !isRoutingRequired()) {
			if (!ArrayUtil.bytesEqual(bs, erpReceiveParams.getUserData()))
				throw new ProviderException(682, "Received hash did not match original hash.");
			SmimeProcessor smime = new SmimeProcessor(new SmimeLogAdapter(this), new Object());
			smime.setApplyBase64Encoding(false);
			smime.setInputBytes(bs1);
			smime.setCertificate(erpCertificate);
			smime.verify();
		}
	}

	/**
	 * Same checks as handleEndResponse for a negative end response, followed by a log entry with
	 * its reason when no routing applies.
	 */
	private void handleNerp() throws ProviderException {
		erpReceiveParams.parseExtendedHeader(buffer, 0, protocolVersion);
		setSfidDestination(erpReceiveParams.getDestination());
		setSfid(erpReceiveParams.getOriginator());
		String[] hash = { erpReceiveParams.getUserDataText() };
		notifyTransferStart(erpReceiveParams.getFileName(), erpReceiveParams.formatDateTime(virtualFileDateFormat),
				erpReceiveParams.getDestination(), erpReceiveParams.getOriginator(), erpReceiveParams.getCreator(),
				erpReceiveParams.getReasonCode(), erpReceiveParams.getReasonText(), hash,
				erpReceiveParams.getExtUserDataText(), 0);
		byte[] bs = StringUtil.toBytes(hash[0]);
		byte[] bs1 = erpReceiveParams.getExtUserData();
		if (bs.length > 0 && !isRoutingRequired()) {
			if (!ArrayUtil.bytesEqual(bs, erpReceiveParams.getUserData()))
				throw new ProviderException(682, "Received hash did not match original hash.");
			SmimeProcessor smime = new SmimeProcessor(new SmimeLogAdapter(this), new Object());
			smime.setApplyBase64Encoding(false);
			smime.setInputBytes(bs1);
			smime.setCertificate(erpCertificate);
			smime.verify();
		}
		if (!isRoutingRequired())
			logMessage(671, ReasonCodes.describeReason(erpReceiveParams.getReasonCode()));
	}

	/**
	 * A two-digit reason at byte 1 picks the message; in version 3, when more than 6 bytes are
	 * present, a three-digit length at byte 3 adds text from byte 6. Reason 9 throws 201, 3 throws
	 * 675, 4 throws 677 and the other listed reasons 671. An unlisted reason throws nothing and
	 * only clears expectingPacket.
	 */
	private void handleErrorPacket() throws ProviderException {
		int parseInt = Integer.parseInt(StringUtil.getString(buffer, 1, 2));
		String s = S_EMPTY;
		switch (parseInt) {
		case 1:
			s = s + "Command not recognized.";
			break;
		case 2:
			s = s + "Protocol violation.";
			break;
		case 3:
			s = s + "Invalid client SSID code.";
			break;
		case 4:
			s = s + "Invalid client password.";
			break;
		case 5:
			s = s + "Local site emergency close down.";
			break;
		case 6:
			s = s + "Command contained invalid data.";
			break;
		case 7:
			s = s + "Exchange Buffer size error.";
			break;
		case 8:
			s = s + "Resources not available.";
			break;
		case 9:
			s = s + "Timeout.";
			break;
		case 10:
			s = s + "Mode or capabilities incompatible.";
			break;
		case 11:
			s = s + "Invalid challenge response.";
			break;
		case 12:
			s = s + "Secure authentication requirements incompatible";
			break;
		case 99:
			s = s + "Unspecified OFTP protocol error.";
			break;
		}
		if (protocolVersion == PROTOCOL_VERSION30 && buffer.length > 6) {
			int parseInt1 = Integer.parseInt(StringUtil.getString(buffer, 3, 3));
			String s1 = StringUtil.getString(buffer, 6, parseInt1);
			if (s1.length() > 0)
				s = s + " (" + s1 + ")";
		}
		switch (parseInt) {
		case 1:
			throw new ProviderException(671, s);
		case 2:
			throw new ProviderException(671, s);
		case 3:
			throw new ProviderException(675, s);
		case 4:
			throw new ProviderException(677, s);
		case 5:
			throw new ProviderException(671, s);
		case 6:
			throw new ProviderException(671, s);
		case 7:
			throw new ProviderException(671, s);
		case 8:
			throw new ProviderException(671, s);
		case 9:
			throw new ProviderException(201, s);
		case 10:
			throw new ProviderException(671, s);
		case 11:
			throw new ProviderException(671, s);
		case 12:
			throw new ProviderException(671, s);
		case 99:
			throw new ProviderException(671, s);
		}
		expectingPacket = false;
	}

	/**
	 * Throws 671 on every path, with the reason prefixed as [EFNA:n] and the partner's text added
	 * in version 3; expectingPacket is cleared first so receiveFiles stops waiting.
	 */
	private void handleFileNak() throws ProviderException {
		int parseInt = Integer.parseInt(StringUtil.getString(buffer, 1, 2));
		String s = "[EFNA:" + parseInt + "] ";
		String s1 = s + ReasonCodes.describeFileError(parseInt);
		if (protocolVersion == PROTOCOL_VERSION30 && buffer.length > 6) {
			int parseInt1 = Integer.parseInt(StringUtil.getString(buffer, 3, 3));
			String s2 = StringUtil.getString(buffer, 6, parseInt1);
			if (s2.length() > 0)
				s1 = s1 + " (" + s2 + ")";
		}
		expectingPacket = false;
		throw new ProviderException(671, s1);
	}

	/**
	 * Low 6 bits of a sub-record header; the header byte 168, end flag plus 40, gives 40.
	 */
	private static int readRecordLength(byte[] bs) {
		return (byte) (((short) (bs[0] & 0xFF)) & 0x3F);
	}

	/**
	 * Writes each sub-record of a 'D' packet, a header byte giving the length of the data after
	 * it. While no sink is open yet, an existing target without overwrite fails with 681. Records
	 * are counted for formats F and V only when the data is neither enveloped nor compressed.
	 */
	private void handleDataRecord() throws ProviderException {
		if (outputStream == null && getOutputStream() == null && outputStream == null && !overwrite
				&& receivedFileNames[0].length() > 0 && (new File(receivedFileNames[0])).exists()) {
			throw new ProviderException(681, "Local file exists and overwrite is set to false.");
		}
		packetCount++;
		int i = 1;
		while (i < buffer.length) {
			int n = readRecordLength(StringUtil.subArray(buffer, i++, 1));
			if (isSignEnabled() && !isRoutingRequired())
				receiveParams.updateCipher(StringUtil.subArray(buffer, i, n));
			writeData(buffer, i, n);
			i += n;
			if (!isEnvelopeRequired() && !isCompressionEnabled())
				if (sfidFormat == SFID_FORMAT_F || sfidFormat == SFID_FORMAT_V)
					recordCount++;
		}
		// Grant new credit once the partner has used up the current window.
		if (packetCount >= getCreditCount())
			try {
				// Same body as buildAndSend(67); failures are rethrown as 678.
				OftpMessageBuffer message = new OftpMessageBuffer(true);
				message.append("C");
				message.writeFixedString("", 2, "Reserved");
				message.finish();
				sendPacket(message.getBytes());
				packetCount = 0;
			} catch (Exception e) {
				throw new ProviderException(678, "Error sending packet: " + ProviderException.describe(e));
			}
	}

	/**
	 * Completes a received file on 'T': finishes the receipt hash, closes the file or the caller's
	 * stream, decodes a temp file into its target and asks the listener whether the file is
	 * accepted. Setting fileFinished and clearing expectingPacket releases receiveFiles.
	 */
	private void handleEndFileData() throws ProviderException {
		if (isSignEnabled() && !isRoutingRequired())
			receiveParams.finishCipher();
		try {
			if (outputStream != null) {
				outputStream.close();
			} else if (getOutputStream() != null && closeStreamAfterTransfer) {
				getOutputStream().close();
			}
			outputStream = null;
			if (tempOutputPath.length() > 0)
				processReceivedFile(receivedFileNames[0], tempOutputPath);
		} catch (Exception e) {
			logMessage(679, "Error closing file: " + ProviderException.describe(e));
			throw new ProviderException(679, "Error closing file: " + ProviderException.describe(e));
		}
		fileAccepted = true;
		boolean[] accepted = { fileAccepted };
		notifyFileProgress(1, receivedFileNames[0], receiveParams.getVirtualFileName(),
				receiveParams.getFormattedDate(virtualFileDateFormat), receiveParams.getDestination(),
				receiveParams.getOriginator(), erpSendParams.getReasonCode(), erpSendParams.getReasonText(),
				bytesReceived, receiveParams.getContentText(), accepted);
		fileAccepted = accepted[0];
		// notifyFileStatus runs only for a valid virtual file name addressed to the local SSID
		// code.
		if (receiveParams.isValidVirtualFileName() && receiveParams.getDestination().equals(sessionParams.getRemoteSsid()))
			notifyFileStatus(receivedFileNames[0], receiveParams.indexOfVirtualFileName());
		fileFinished = true;
		expectingPacket = false;
		HashtableUtil.notifyLock(syncObject);
	}

	/**
	 * Decrypts, decompresses and verifies in that order. Each stage writes a temp file, deletes
	 * its input on success and becomes the next source; a failure records reason 33, 32 or 31 in
	 * the outgoing end response unless one is already set, logs it and skips the later stages. An
	 * enveloped or compressed result is finally moved onto target, or on failure the source is
	 * deleted under DeleteOnError. Returns target.
	 */
	private String processReceivedFile(String target, String source) {
		FileInputStream stream = null;
		FileOutputStream stream1 = null;
		boolean failed = false;
		String decrypted = S_EMPTY;
		String decompressed = S_EMPTY;
		String verified = S_EMPTY;
		try {
			if (isEncryptionEnabled()) {
				try {
					decrypted = ReasonCodes.resolveTempFile(tempPath, target + ".decrypted", syncObject);
					SmimeProcessor smime = new SmimeProcessor(new SmimeLogAdapter(this), new Object());
					smime.setSigningId(localCertificate);
					smime.setDecryptionId(partnerCertificate);
					smime.setInputFile(source);
					smime.setOutputFile(decrypted);
					smime.decrypt();
					(new File(source)).delete();
					source = decrypted;
				} catch (Exception e) {
					erpSendParams.setReasonCodeIfAbsent(33);
					erpSendParams.setReasonTextIfAbsent(ReasonCodes.describeReason(33));
					logMessage(671, "33:" + ReasonCodes.describeReason(33) + " (" + ProviderException.describe(e) + ")");
					failed = true;
				} finally {
					// A stage's temp output is deleted unless it became the new source.
					if (!source.equals(decrypted)) {
						ReasonCodes.deleteQuietly(decrypted);
					}
				}
			}
			if (!failed && isCompressionEnabled()) {
				try {
					decompressed = ReasonCodes.resolveTempFile(tempPath, target + ".decompressed", syncObject);
					stream = new FileInputStream(source);
					stream1 = new FileOutputStream(decompressed);
					SmimeInboundProcessor processor = new SmimeInboundProcessor(null, syncObject, stream1, true);
					processor.setFlags(flags);
					processor.setDecryptMode(false);
					processor.setVerifying(false);
					processor.processMessage("Content-Type: application/pkcs7-mime; smime-type=compressed-data;", stream);
					stream.close();
					stream = null;
					stream1.close();
					stream1 = null;
					(new File(source)).delete();
					source = decompressed;
				} catch (Exception e) {
					erpSendParams.setReasonCodeIfAbsent(32);
					erpSendParams.setReasonTextIfAbsent(ReasonCodes.describeReason(32));
					logMessage(671, "32:" + ReasonCodes.describeReason(32) + " (" + ProviderException.describe(e) + ")");
					failed = true;
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException ex) {
						}
						stream = null;
					}

					if (stream1 != null) {
						try {
							stream1.close();
						} catch (IOException ex) {
						}
						stream1 = null;
					}

					if (!source.equals(decompressed))
						ReasonCodes.deleteQuietly(decompressed);
				}

			}

			if (!failed && isSignatureEnabled()) {
				try {
					verified = ReasonCodes.resolveTempFile(tempPath, target + ".verified", syncObject);
					stream = new FileInputStream(source);
					stream1 = new FileOutputStream(verified);
					SmimeProcessor smime = new SmimeProcessor(new SmimeLogAdapter(this), new Object());
					if (additionalVerifyCertificate != null)
						smime.getExtraCerts().add(additionalVerifyCertificate);
					if (verifyCertificate != null)
						smime.getExtraCerts().add(verifyCertificate);
					smime.setInputStream(stream);
					smime.setOutputStream(stream1);
					smime.verify();
					stream.close();
					stream = null;
					stream1.close();
					stream1 = null;
					(new File(source)).delete();
					source = verified;
				} catch (Exception e) {
					erpSendParams.setReasonCodeIfAbsent(31);
					erpSendParams.setReasonTextIfAbsent(ReasonCodes.describeReason(31));
					logMessage(671, "31:" + ReasonCodes.describeReason(31) + " (" + ProviderException.describe(e) + ")");
					failed = true;
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException ex) {
						}
						stream = null;
					}

					if (stream1 != null) {
						try {
							stream1.close();
						} catch (IOException ex) {
						}
						stream1 = null;
					}

					if (!source.equals(verified))
						ReasonCodes.deleteQuietly(verified);
				}

			}

			if (isEnvelopeRequired() || isCompressionEnabled()) {
				if (failed) {
					if (deleteOnError)
						(new File(source)).delete();
				} else {
					// With overwrite the old target is removed first; a failed move throws 679.
					if (overwrite)
						(new File(target)).delete();
					if (!HashtableUtil.moveFile(source, target)) {
						logMessage(679, "Error processing file: Failed to move the result file from '" + source + "' to '" + target + "'.");
						throw new ProviderException(679, "Error processing file: Failed to move the result file from '" + source + "' to '" + target + "'.");
					}
				}
			}
		} catch (Exception e) {
			logMessage(679, "Error processing file: " + ProviderException.describe(e));
			throw new ProviderException(679, "Error processing file: " + ProviderException.describe(e));
		}
		return target;
	}

	/**
	 * Writes one sub-record. On the first call it opens the sink: a caller's stream is wrapped in
	 * an SmimeInboundProcessor set to decrypt and verify as enabled, otherwise the target file is
	 * opened, or a .tmp file from ReasonCodes.resolveTempFile when the data must be decoded later.
	 * The listener sees every chunk with the running byte count.
	 */
	private void writeData(byte[] bs, int i, int i1) throws ProviderException {
		try {
			if (outputStream == null && getOutputStream() != null) {
				SmimeInboundProcessor processor = new SmimeInboundProcessor(new SmimeLogAdapter(this), syncObject, getOutputStream());
				processor.setFlags(flags);
				processor.setDecryptMode(!isRoutingRequired() && isEncryptionEnabled());
				processor.setAllowPlain(!isRoutingRequired() && isCompressionEnabled());
				processor.setVerifying(!isRoutingRequired() && isSignatureEnabled());
				processor.setDecryptionCert(localCertificate);
				processor.setRolloverCert(partnerCertificate);
				if (additionalVerifyCertificate != null)
					processor.addSignerCert(additionalVerifyCertificate);
				if (verifyCertificate != null)
					processor.addSignerCert(verifyCertificate);
				processor.setStreaming(false);
				outputStream = new ChunkOutputStream(processor, closeStreamAfterTransfer);
			}
			if (outputStream == null && receivedFileNames[0].length() > 0) {
				// The byte count restarts only when a file is opened.
				bytesReceived = 0L;
				String s = receivedFileNames[0];
				if ((isEnvelopeRequired() || isCompressionEnabled()) && !isRoutingRequired()) {
					s = ReasonCodes.resolveTempFile(tempPath, s + ".tmp", syncObject);
					tempOutputPath = s;
				} else {
					tempOutputPath = S_EMPTY;
				}
				outputStream = new FileOutputStream(s);
			}
			bytesReceived += i1;
			notifyDataSent(1, (tempOutputPath.length() > 0) ? tempOutputPath : receivedFileNames[0],
					receiveParams.getVirtualFileName(), receiveParams.getFormattedDate(virtualFileDateFormat),
					receiveParams.getDestination(), receiveParams.getOriginator(), bytesReceived,
					StringUtil.subArray(bs, i, i1));
			if (outputStream != null)
				outputStream.write(bs, i, i1);
		} catch (Exception e) {
			logMessage(679, "Error writing data to file: " + ProviderException.describe(e));
			throw new ProviderException(679, "Error writing data to file: " + ProviderException.describe(e));
		}
	}

	/**
	 * Reassembles packets from socket reads: state 0 collects the 4-byte frame header, whose bytes
	 * 1 to 3 hold the total length including the header, and state 1 collects the body. A length
	 * of 24 gives a 20-byte body; a length of 4 gives none and the next header is read. The read
	 * length is always set to exactly what is still missing.
	 */
	@Override
	public void fireDataEvent(byte[] bs, boolean javaObject) {
		try {
			switch (parseState) {
			case 0:
				// Reading the 4-byte stream transmission header.
				System.arraycopy(bs, 0, headerBuffer3, headerPos, bs.length);
				headerPos += bs.length;
				if (headerPos < headerBuffer3.length) {
					setReadLength(headerBuffer3.length - headerPos);
				} else {
					int length = StringUtil.readInt(headerBuffer3, 1, 3);
					if (length - headerPos == 0) {
						setReadLength(4);
						headerPos = 0;
					} else {
						buffer = new byte[length - headerPos];
						setReadLength(length - headerPos);
						bodyPos = 0;
						parseState = 1;
					}
				}
				break;
			case 1:
				System.arraycopy(bs, 0, buffer, bodyPos, bs.length);
				bodyPos += bs.length;
				if (bodyPos < buffer.length) {
					setReadLength(buffer.length - bodyPos);
				} else {
					// 'D' data is written before logging and 'T' finishes the file after it;
					// logPacket runs while headerBuffer3 still holds this packet's header.
					if (buffer[0] == 68)
						handleDataRecord();
					setReadLength(4);
					parseState = 0;
					logPacket(1, buffer);
					if (buffer[0] == 84)
						handleEndFileData();
					headerPos = 0;
					// Clearing waitingResponse ends awaitResponse; while receivingFile is set, an
					// 'F' packet also closes the connection and is raised through
					// handleErrorPacket.
					waitingResponse = false;
					if (receivingFile && buffer[0] == 70) {
						endConnection();
						handleErrorPacket();
					}
				}
				break;
			}
		} catch (Exception e) {
			// Errors are stored with setError instead of being thrown into the socket layer, and
			// waiters are notified on every path.
			setError((e instanceof ProviderException) ? (Exception) (ProviderException) e : (Exception) new ProviderException(e));
		}
		HashtableUtil.notifyLock(syncObject);
	}

	@Override
	public void fireProtocolEvent(int i, String s) {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Exception ex) {
			}
			outputStream = null;
		} else if (getOutputStream() != null && closeStreamAfterTransfer) {
			try {
				getOutputStream().close();
			} catch (Exception ex) {
			}
		}
		super.fireProtocolEvent(i, s);
	}

	/**
	 * Direction 0 is outgoing and the bytes include the frame header, so the command is at index
	 * 4; incoming bodies get headerBuffer3 prepended so both log the same layout. Each known
	 * command updates connectionState, and unknown ones return without logging. Password masking
	 * applies to 'X' packets, and logging an 'R' flips the turn.
	 */
	private void logPacket(int i, byte[] bs) {
		byte command = (i == 0) ? bs[4] : bs[0];
		boolean incoming = (i == 1);
		switch (command) {
		case 50:
			connectionState = 4;
			break;
		case 51:
			connectionState = 9;
			logMessage(687, "File was not accepted by the destination.");
			break;
		case 52:
			connectionState = 6;
			break;
		case 53:
			connectionState = 6;
			logMessage(687, "File was not successfully received by the destination.");
			break;
		case 65:
		case 67:
		case 68:
		case 74:
		case 80:
		case 82:
		case 83:
			break;
		case 69:
			connectionState = 7;
			break;
		case 70:
			connectionState = 8;
			break;
		case 72:
			connectionState = 3;
			break;
		case 73:
			connectionState = 1;
			break;
		case 78:
			connectionState = 7;
			if (incoming)
				logMessage(687, "The file was not processed successfully by the destination.");
			break;
		case 84:
			connectionState = 5;
			break;
		case 88:
			if (incoming)
				connectionState = 2;
			break;
		default:
			return;
		}
		byte[] bs1 = bs;
		if (i == 1) {
			bs1 = new byte[bs.length + headerBuffer3.length];
			System.arraycopy(headerBuffer3, 0, bs1, 0, headerBuffer3.length);
			System.arraycopy(bs, 0, bs1, headerBuffer3.length, bs.length);
		}
		if (getMaskSensitive() && command == 88)
			bs1 = maskPassword(bs1);
		if (friendlyLog)
			bs1 = processBytes(bs1);
		String s = ReasonCodes.commandName(command);
		notifyPacket(i, bs1, command, s);
		if (getLogLevel() >= 1) {
			logMessage(1, ((i == 1) ? "Incoming [" : "Outgoing [") + command + "] " + s, "OFTP");
		}
		if (getLogLevel() >= 3) {
			// The level 3 dump is in the processed form whether or not friendlyLog applied it
			// above.
			logMessage(1, friendlyLog ? StringUtil.toLogString(bs1) : StringUtil.toLogString(processBytes(bs1)), "OFTP");
		}
		if (command == 82)
			toggleDirection();
	}

	/**
	 * The callbacks that check exception stay silent while an error is pending; notifyFileStatus,
	 * notifyReceiveRequest, notifyPacket and the three-argument logMessage report regardless. Here
	 * the listener can replace ss[0], which the end response handlers read back as the expected
	 * hash.
	 */
	public void notifyTransferStart(String s, String s1, String s2, String s3, String s4, int i, String s5, String[] ss, String s6,
			int i1) {
		if (exception == null && listener != null)
			listener.writeRecord(s, s1, s2, s3, s4, i, s5, ss, s6, i1);
	}

	@Override
	public void logMessage(int i, String s) {
		if (exception == null && listener != null)
			listener.writeValue(i, s);
	}

	public void notifyFileProgress(int i, String s, String s1, String s2, String s3, String s4, int i1, String s5, long l, String s6,
			boolean[] zs) {
		if (exception == null && listener != null)
			listener.writeRow(i, s, s1, s2, s3, s4, i1, s5, l, s6, zs);
	}

	public void notifySendFile(int i, String[] ss, String s, String s1, String s2, String s3) {
		if (exception == null && listener != null)
			listener.writeList(i, ss, s, s1, s2, s3);
	}

	public void notifyDataSent(int i, String s, String s1, String s2, String s3, String s4, long l, byte[] bs) {
		if (exception == null && listener != null)
			listener.writeBlob(i, s, s1, s2, s3, s4, l, bs);
	}

	public void notifyFileStatus(String s, int i) {
		if (listener != null)
			listener.writeCount(s, i);
	}

	/**
	 * The arrays are passed through so the listener's changes reach handleStartFile.
	 */
	public void notifyReceiveRequest(String s, String s1, String s2, String s3, boolean[] zs, String[] ss, boolean[] zs1, int[] is,
			String[] ss1) {
		if (listener != null)
			listener.writeMeta(s, s1, s2, s3, zs, ss, zs1, is, ss1);
	}

	public void notifyPacket(int i, byte[] bs, int i1, String s) {
		if (listener != null)
			listener.writeBytes(i, bs, i1, s);
	}

	@Override
	public void logMessage(int i, String s, String s1) {
		if (listener != null)
			listener.writeTag(i, s, s1);
	}

	// Replaces the 8 password bytes of an SSID packet with '*' for logging.
	public static byte[] maskPassword(byte[] bs) {
		// Works on a copy so the sent bytes stay intact; assumes at least 39 bytes, the 4-byte
		// frame header included, since the masked span is bytes 31 to 38.
		byte[] bs1 = new byte[bs.length];
		System.arraycopy(bs, 0, bs1, 0, bs1.length);
		for (int i = 0; i < 8; i++)
			bs1[31 + i] = 42;
		return bs1;
	}

	/**
	 * Rewrites raw packet bytes through PacketBuffer into the form used for friendly logging.
	 */
	public static byte[] processBytes(byte[] bs) {
		PacketBuffer packet = new PacketBuffer();
		packet.append(bs);
		return packet.getBytes();
	}
}
