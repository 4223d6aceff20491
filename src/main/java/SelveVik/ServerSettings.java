package SelveVik;

import java.net.Socket;
import java.util.Vector;

/**
 * Server that manages OFTP sessions and their settings.
 */
public class ServerSettings extends ConnectionServer {
	/**
	 * Owner that receives the forwarded events, if it supports them.
	 */
	private RemoteLogWriter delegate = null;

	/**
	 * This is the server sfid code. 
	 */
	private String serverSfid = "";

	/**
	 * This is the server ssid code.
	 */
	private String  serverSsid = "";

	/**
	 * This is local server password. 
	 */
	private String serverPassword = "";

	/**
	 * This is the configuration for temp path. 
	 */
	private String tempPath = "";

	/**
	 * This is the url to be used to read trusted certs.
	 */
	private String trustedCertsData = "http://www.odette.org/TSL/TSL_OFTP2.XML";

	/**
	 * This indicates if the packet display is normally or friendly.
	 */
	private boolean friendlyLogFormat = true;

	/**
	 * This is the flag used indicate if the file will be deleted when it
	 * presents any transfer error. 
	 */
	private boolean deleteOnError = true;

	/**
	 * This indicates if it must fail on untrusted certificate chain.
	 */
	private boolean failOnUntrustedCert = true;

	/**
	 * This is the flag used to indicate if SignNERPCreator must be 
	 * activated or disabled. 
	 */
	private boolean signNerpCreator = true;

	/**
	 * Fires (or not) the end response on send.
	 */
	private boolean fireEndResponseOnSend = true;

	/**
	 * Disconnect after end session.
	 */
	private boolean disconnectAfterEndSession = true;

	/**
	 * Allows routing.
	 */
	private boolean allowRouting = true;

	/**
	 * Simplifies the transfer event.
	 */
	private boolean simplifyTransferEvent = false;

	/**
	 * Indicates whether CD is sent after EFPA.
	 */
	private boolean sendCdaAfterEfpa = false;

	/**
	 * This is the format to be used with files.
	 */
	private String virtualFileDateFormat = "MM/dd/yyyy HH:mm:ss";

	/**
	 * Store type of the exchange certificate.
	 */
	private int exchangeCertStoreType = 8;

	/**
	 * Subject of the exchange certificate.
	 */
	private String exchangeCertSubject = "*";
	
	/**
	 * This is the format to be used to get the received file name.
	 */
	private String receivedFileNameFormat =  "%VirtualFileName%";

	/**
	 * This is the default hash algorithm used to calculate hash in receipts
	 * 0 = sha1, 1 = sha256 and 2 = sha512.
	 */
	private int defaultReceiptHashAlgorithm = 0;

	/**
	 * Secure authentication setting.
	 */
	private int secureAuthentication = 2;

	/**
	 * Certificate type setting.
	 */
	private int certificateType = 0;

	/**
	 * Recipient certificate type setting.
	 */
	private int recipientCertificateType = 0;

	/**
	 * Number of redirects to follow.
	 */
	private int followRedirects = 0;

	/**
	 * Certificate returned for code 2.
	 */
	private CertificateEntry certificate2 = null;

	/**
	 * Certificate returned for code 10.
	 */
	private CertificateEntry certificate10 = null;

	/**
	 * Certificate returned for code 4.
	 */
	private CertificateEntry certificate4 = null;
	
	/**
	 * Certificate returned for code 3.
	 */
	private CertificateEntry certificate3 = null;

	/**
	 * Certificate returned for codes 0 and 1.
	 */
	private CertificateEntry certificate0 = null;

	/**
	 * This is the list of trusted certificate chain.
	 */
	private Vector trustedCerts = new Vector();

	/**
	 * This is the only constructor.
	 */
	public ServerSettings(Object owner, Object syncObject) {
		// Owner is stored only when it accepts the forwarded events; otherwise events are dropped.
		super(owner, syncObject);

		// picking objects in runtime
		if (owner instanceof RemoteLogWriter)
			delegate = (RemoteLogWriter)owner;

		// Applies the default keep alive count and local port at construction.
		reset();
	}

	/**
	 * Resets connection to its default value.
	 */
	@Override
	public void reset() {
		// default values
		setDefaultTimeout(60);
		// Default listening port for new servers.
		setLocalPort(3305);
	}

	/**
	 * Gets the certificate by its code.
	 * 
	 * @param code.
	 * @return the certificate.
	 */
	public CertificateEntry getFileByCode(int code) {
		// Codes 0 and 1 share a certificate; unknown codes give null.
		switch (code) {
			case 0:
				return certificate0;
			case 1:
				return certificate0;
			case 2:
				return certificate2;
			case 3:
				return certificate3;
			case 4:
				return certificate4;
			case 10:
				return certificate10;
			default:
				return null;
		}
	}
	
	/**
	 * Sets the serverSfid property with the informed string value.
	 * 
	 * @param serverSfid the serverSfid to set
	 */
	public void toSocksAddress(String serverSfid) {
		this.serverSfid = serverSfid;
	}

	/**
	 * Gets the value of serverSSID property.
	 * 
	 * @return the serverSsid.
	 */
	public String resetDefaults() {
		return serverSsid;
	}

	/**
	 * Sets the serverSsid property with the informed string value.
	 * 
	 * @param serverSsid the serverSsid to set
	 */
	public void setServerSsid(String serverSsid) {
		this.serverSsid = serverSsid;
	}
	
	/**
	 * Sets the serverPassword property with the informed string value.
	 * 
	 * @param serverPassword the serverPassword to set
	 */
	public void setServerPassword(String serverPassword) {
		this.serverPassword = serverPassword;
	}		

	/**
	 * Gets the value of CertificateType property.
	 * 
	 * @return the certificateType
	 */
	public int onEnd() {
		return certificateType;
	}

	/**
	 * Gets the value of virtualFileDateFormat property.
	 * 
	 * @return the virtualFileDateFormat
	 */
	public String getVirtualFileDateFormat() {
		return virtualFileDateFormat;
	}

	/**
	 * Sets the certificate type property with the informed integer value.
	 * 
	 * @param certificateType the certificateType to set
	 */
	public void setCertificateType(int certificateType) {
		this.certificateType = certificateType;
	}
	
	/**
	 * Gets the value of RecipientCertificateType property.
	 * 
	 * @return the recipientCertificateType
	 */
	public int getRecipientCertificateType() {
		return recipientCertificateType;
	}

	/**
	 * Sets the certificate type property for receiver with the informed integer value.
	 * 
	 * @param recipientCertificateType the recipientCertificateType to set
	 */
	public void setRecipientCertificateType(int recipientCertificateType) {
		this.recipientCertificateType = recipientCertificateType;
	}

	/**
	 * Gets the value of signNerpCreator property.
	 * 
	 * @return the signNerpCreator
	 */
	public boolean isSignNerpCreator() {
		return signNerpCreator;
	}

	/**
	 * @return the fireEndResponseOnSend
	 */
	public boolean isFireEndResponseOnSend() {
		return fireEndResponseOnSend;
	}
	
	/**
	 * Gets the DisconnectAfterEndSession flag.
	 * 
	 * @return the value of this changeable attribute.
	 */
	public boolean sendNtlmConnect() {
		return disconnectAfterEndSession;
	}
	
	/**
	 * Gets the AllowRouting flag.
	 * 
	 * @return the value of this changeable attribute.
	 */
	public boolean sendPlainConnect() {
		return allowRouting;
	}
	
	/**
	 * Gets the SimplifyTransferEvent flag.
	 * 
	 * @return the value of this changeable attribute.
	 */
	public boolean sendSocksV4Connect() {
		return simplifyTransferEvent;
	}
	
	/**
	 * Gets the SendCDAfterEFPA flag.
	 * 
	 * @return the value of this changeable attribute.
	 */
	public boolean isSendCdaAfterEfpa() {
		return sendCdaAfterEfpa;
	}
	
	/**
	 * Sets the SignNERPCreator flag with the informed boolean value and
	 * applies it to all current connections.
	 * 
	 * @param signNerpCreatorField the signNerpCreatorField to set
	 */
	public void setSignNerpCreator(boolean signNerpCreatorField) {
		this.signNerpCreator = signNerpCreatorField;

		Enumerator ids = HashtableUtil.keys(connections);

		// The loop runs while fetchNextItem returns true and walks every open connection.
		while (ids.fetchNextItem()) {
			OftpSession client = (OftpSession)findConnection(ids.getValue());
			// The new flag is pushed to existing sessions as well as to ones created later.
			client.setRecordFlags(signNerpCreatorField);
		}
	}

	/**
	 * Gets the display style for log.
	 * 
	 * @return the friendlyLogFormat. 
	 */
	public boolean isFriendlyLogFormat() {
		return friendlyLogFormat;
	}

	/**
	 * Indicates if the file must be deleted when it occurs a transference error. 
	 * @return the deleteOnError
	 */
	public boolean isDeleteOnError() {
		return deleteOnError;
	}
	
	/**
	 * Activates send end session for changing direction.
	 * 
	 * @param sessionId this is the session index to be closed.
	 */
	public void finishSession(String sessionId) {
		// An unknown session id is ignored.
		OftpSession session = (OftpSession)findConnection((Object)sessionId);

		if (session != null)
			session.sendSocksV4aConnect();
	}

	/**
	 * Checks a given certificate against the trusted certificates. Failures
	 * are thrown when FailOnUntrustedCert is set, otherwise they are logged.
	 *
	 * @param child The certificate to be checked.
	 */
	public void checkCertificate(CertificateEntry child) throws ProviderException {
		try {
			// A failure is either thrown as code 690 or only logged, depending on
			// failOnUntrustedCert.
			CertificateChainVerifier.verifyChain(child, trustedCerts);
		}
		catch (Exception e) {
			String message = ProviderException.describe(e);

			if (failOnUntrustedCert)
				throw new ProviderException(690, message);

			logMessage(690, message);
		}
	}

	/**
	 * Indicates if the connection accepts or not new incoming requests. This value
	 * requires the server SSID to be set.
	 * 
	 * @param listening the value to indicate if the server is in listening mode.
	 */
	@Override
	public void setListening(boolean listening) {
		if (listening) {
			// Listening cannot be enabled while the server SSID is blank; disabling is always
			// allowed.
			if (resetDefaults().trim().length() == 0)
				throw new ProviderException(672, "ServerSSID must be set before Listening is set to true.");
		}
		
		super.setListening(listening);
	}

	/**
	 * Gets or sets a configuration setting by name.
	 * 
	 * @param tag the setting to read or write
	 * @return the setting value when reading, otherwise an empty string
	 */
	@Override
	protected String getConfigValue(ConfigSetting tag) throws ProviderException {
		// With no index the server default is read or written; with an index only that session is
		// changed.
		if (tag.matchesName("TempPath")) {
			if (TextUtil.isEmpty(tag.getIndexText())) {
				if (tag.isBare())
					return tempPath;
				
				tempPath = tag.getValueString();
		    // After the default temp path changes, it is also applied to every open session.
		    refreshTrustedCerts();				
			}
			else {
				OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());
	
				if (session != null) {
					if (tag.isBare())
						return session.sendSocksConnectNoAuth();
	
					session.setTempPath(tag.getValueString());
				}
			}
		}
		
		else if (tag.matchesName("TrustedCertsData")) {
			if (tag.isBare())
				return trustedCertsData;

			trustedCertsData = tag.getValueString();
		}
		
		else if (tag.matchesName("FriendlyLogFormat")) {		
			if (tag.isBare())
				return friendlyLogFormat ? "True" : "False";
			
			friendlyLogFormat = tag.getBoolean();
		}
		
		else if (tag.matchesName("DeleteOnError")) {
			if (tag.isBare())
				return deleteOnError ? "True" : "False";
			
			deleteOnError = tag.getBoolean();
		}
		
		else if (tag.matchesName("FollowRedirects")) {
			if (tag.isBare())
				return "" + followRedirects;

			followRedirects = tag.getInt();
		}
		
		else if (tag.matchesName("CertificateType")) {
			// setting the certificate type for the indexed session
			if (tag.getIndexText().length() > 0) {
				OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

				if (session != null) {
					// returning the current mode
					if (tag.isBare())
						return "" + session.getMode();

					// setting the current session mode
					session.waitForConnect(tag.getInt());
				}
			}
		
			// setting the certificate type to be used
			else {
				if (tag.isBare())
					return "" + onEnd();
				
				setCertificateType(tag.getInt());				
			}
		}
		
		else if (tag.matchesName("CertificateStore") && !tag.isBare()) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null)
				session.setCertPath(tag.getValue());
		}
		
		else if (tag.matchesName("CertificateStoreType") && !tag.isBare()) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null)
				session.setCertType(tag.getInt());
		}
		
		else if (tag.matchesName("CertificatePassword") && !tag.isBare()) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null)
				session.setCertAlias(tag.getValue());
		}

		else if (tag.matchesName("CertificateSubject") && !tag.isBare()) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null)
				session.setCertPassword(tag.getValue());
		}
		
		else if (tag.matchesName("RecipientCertificateType")) {
			if (tag.isBare())
				return "" + getRecipientCertificateType();
			
			setRecipientCertificateType(tag.getInt());				
		}
		
		else if (tag.matchesName("FailOnUntrustedCert")) {
			if (tag.isBare())
				return failOnUntrustedCert ? "True" : "False";
			
			failOnUntrustedCert = tag.getBoolean();
		}

		else if (tag.matchesName("AllowRouting")) {
			if (tag.isBare())
				return allowRouting ? "True" : "False";
			
			allowRouting = tag.getBoolean();
		}
		
		else if (tag.matchesName("SimplifyTransferEvent")) {
			if (tag.isBare())
				return simplifyTransferEvent ? "True" : "False";
			
			simplifyTransferEvent = tag.getBoolean();
		}

		else if (tag.matchesName("VirtualFileDateFormat")) {
			if (tag.isBare())
				return virtualFileDateFormat;

			virtualFileDateFormat = tag.getValue();
		}
		
		else if (tag.matchesName("ReceivedFileDescription") && tag.isBare()) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			// Unknown sessions report an empty description rather than failing.
			return session == null ? "" : session.getFileHeader().getFileDescription();
		}
		
		else if (tag.matchesName("ReceivedFileEncryptionAlg") && tag.isBare()) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			return session == null ? "0" : "" + session.getFileHeader().getCipherSuite();
		}

		else if (tag.matchesName("SignNERPCreator")) {
			if (tag.isBare())
				return isSignNerpCreator() ? "True" : "False";			
			
			setSignNerpCreator(tag.getBoolean());
		}

		else if (tag.matchesName("FireEndResponseOnSend")) {
			if (tag.isBare())
				return fireEndResponseOnSend ? "True" : "False";
			
			fireEndResponseOnSend = tag.getBoolean();
		}
		
		else if (tag.matchesName("DisconnectAfterEndSession")) {
			if (tag.isBare())
				return disconnectAfterEndSession ? "True" : "False";
			
			disconnectAfterEndSession = tag.getBoolean();
		}

		else if (tag.matchesName("ExchangeBufferSize")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				if (tag.isBare())
					return "" + session.getSessionInfo().getBufferSize();

				session.getSessionInfo().setBufferSize(tag.getInt());
			}
		}
		
		else if (tag.matchesName("CreditCount")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				// returning the credit count
				if (tag.isBare())
					return "" + session.getCreditCount();

				// setting the credit count
				session.setCreditCount(tag.getInt());
			}
		}
			
		else if (tag.matchesName("ConnectionType")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				// returning the connection type
				if (tag.isBare())
					return "" + session.getSessionInfo().getCapabilityCode();
				
				// setting the connection type for next connection
				session.getSessionInfo().setCapability(tag.getInt());
			}
		}

		else if (tag.matchesName("ReceivedConnectionType")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				// returning the connection type
				if (tag.isBare())
					return "" + session.getStartSessionInfo().getCapabilityCode();
				
				// setting the connection type for next connection
				session.getStartSessionInfo().setCapability(tag.getInt());
			}
		}
		
		else if (tag.matchesName("FileDescription")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				// returning the description to be sent
				if (tag.isBare())
					return session.sendNtlmConnect();
				
				// setting the description for sending file
				session.setFileDescription(tag.getValue());
			}
		}

		else if (tag.matchesName("ServerSFIDCode")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				// returning the server sfid 
				if (tag.isBare())
					return session.sendSocksConnectStart();
				
				// setting the sfid for next connection 
				session.setClientPassword(tag.getValue());
			}
		}

		else if (tag.matchesName("ServerSSIDCode")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				// returning the server ssid
				if (tag.isBare())
					return session.sendSocksConnectDomain();
				
				// setting the ssid for next connection
				session.setLocalPassword(tag.getValue());
			}
		}

		else if (tag.matchesName("ServerPassword")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				// returning the server password
				if (tag.isBare())
					return session.sendSocksUserPass();
				
				// setting the password for next connection
				session.setLocalSsid(tag.getValue());
			}
		}

		else if (tag.matchesName("SendingFileDateTime")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				// returning the sending date time
				if (tag.isBare())
					return session.getConfigValueByName("SendingFileDateTime");

				// setting the sending date time
				session.getConfigValueByName("SendingFileDateTime=" + tag.getValue());
			}
		}

		else if (tag.matchesName("ReceivedFileDateTime") && tag.isBare()) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null)
				return session.getConfigValueByName("ReceivedFileDateTime");
		}

		else if (tag.matchesName("CheckCertTrusted") && !tag.isBare()) {
			// The value is checked as a store-type-8 certificate and the error text is returned
			// instead of thrown; an empty string means it passed.
			try {
				// simulating a certificate entry to be used to verify
				CertificateEntry child = new CertificateEntry(8, tag.getValue(), "", "*");
				
				// verifying the certificate against the trusted certificates
				checkCertificate(child);
				
				// nothing wrong happened 
				return "";
			}
			
			catch (Exception e) {
				return ProviderException.describe(e);
			}
		}
			
		else if (tag.matchesName("CDAfterSendEndResponse")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				if (tag.isBare()) 
					return "" + session.sendNegotiateConnect();
				
				session.setAckEnabled(tag.getBoolean());
			}		
		}
		
		else if (tag.matchesName("ChangeDirection") && tag.isBare())
			finishSession(tag.getIndexText());
		
		else if (tag.matchesName("AllowRetry")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				if (tag.isBare()) 
					return "" + session.sendPlainConnect();
				
				session.setAccepted(tag.getBoolean());
			}		
		}
		
		else if (tag.matchesName("Retry")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (session != null) {
				if (tag.isBare()) 
						return "" + session.sendSocksV4Connect();
				
				session.setRetryRequested(tag.getBoolean());
			}
		}
		
		else if (tag.matchesName("ExchangeCertStoreType")) {
			if (tag.isBare())
				return "" + exchangeCertStoreType;			
			
			exchangeCertStoreType = tag.getInt();
		}
		
		else if (tag.matchesName("ExchangeCertSubject")) {
			if (tag.isBare())
				return exchangeCertSubject;			
			
			exchangeCertSubject = tag.getValue();
		}
				
		else if (tag.matchesName("ReceivedFileNameFormat")) {
			if (TextUtil.isEmpty(tag.getIndexText())) {
				if (tag.isBare())
					return receivedFileNameFormat;
				
				receivedFileNameFormat = tag.getValue();
			}
			else {
				OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());
	
				if (session != null) {
					if (tag.isBare())
						return "" + session.getOverrideName();
	
					session.setOverrideName(tag.getValue());
				}
			}
		}
		
		else if (tag.matchesName("ReceivedFileName") && tag.isBare()) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			return session == null ? "" : session.scheduleReady();
		}

		else if (tag.matchesName("SendCDAfterEFPA")) {
			if (tag.isBare())
				return "" + sendCdaAfterEfpa;			
			
			sendCdaAfterEfpa = tag.getBoolean();
		}
		
		else if (tag.matchesName("OutgoingERPReasonCode")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			// A read gives an empty string for an unknown session; a write to one is ignored.
			if (tag.isBare())
				return session == null ? "" : "" + session.getRecordCode();

			if (session != null)
				session.setRecordCode(tag.getInt());
		}

		else if (tag.matchesName("OutgoingERPReasonText")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (tag.isBare())
				return session == null ? "" : session.getRecordData();

			if (session != null)
				session.setRecordHash(tag.getValue());
		}
		
		else if (tag.matchesName("SecureAuthentication")) {
			if (tag.isBare())
				return "" + secureAuthentication;			
			
			secureAuthentication = tag.getInt();
		}

		else if (tag.matchesName("DefaultReceiptHashAlgorithm")) {
			if (tag.isBare())
				return "" + defaultReceiptHashAlgorithm;			
			
			int algorithm = tag.getInt();
			
			// Only 0, 1 and 2 are accepted; anything else is rejected with code 682 before
			// storing.
			if (algorithm < 0 || algorithm > 2)
				throw new ProviderException(682, "Invalid receipt hash algorithm value. Valid values are 0 (SHA1), 1 (SHA256) and 2 (SHA512).");
			
			defaultReceiptHashAlgorithm = algorithm;
		}
		
		else if (tag.matchesName("FileHashAlgorithm")) {
			OftpSession session = (OftpSession)findConnection((Object)tag.getIndexText());

			if (tag.isBare())
				return session == null ? "" : "" + session.getFileHashAlgorithm();

			int algorithm = tag.getInt();
			
			// The range is checked even when no session matches, so bad values always fail.
			if (algorithm < 0 || algorithm > 2)
				throw new ProviderException(682, "Invalid file hash algorithm value. Valid values are 0 (SHA1), 1 (SHA256) and 2 (SHA512).");
			
			if (session != null)
				session.setFileHashAlgorithm(algorithm);
		}
		
		// returning the default action if required
		else return super.getConfigValue(tag);

		// returning nothing after a handled setting
		return "";
	}
	
	/**
	 * Gets the SecureAuthentication setting.
	 */
	public int getDefaultReceiptHashAlgorithm() {return secureAuthentication;}	
	
	/**
	 * Creates the session for an accepted socket and applies the current
	 * server settings to it.
	 * 
	 * @param socket the connected socket.
	 * @param sessionId the id of the new session.
	 * @return the created session.
	 */
  @Override
  protected ClientConnection createConnection(Socket socket, String sessionId) {
  	// Each new session is seeded with the current server settings; later changes reach it only
  	// through the setters that loop over sessions.
  	OftpSession session = new OftpSession(this, socket, syncObject, sessionId);
  	
  	// destination identification
  	session.setClientPassword(serverSfid);
  	session.setLocalPassword(serverSsid);
  	session.setLocalSsid(serverPassword);
  	session.setTempPath(tempPath);
  	session.setRecordFlags(signNerpCreator);
  	session.setOverrideName(receivedFileNameFormat);
		// New sessions take the default receipt hash algorithm, 0 to 2.
		session.setReceiptHashAlgorithm(defaultReceiptHashAlgorithm);

  	return session;
  }

  /**
   * This function records a new temp path by cycling into all connection
   * setting the temp path to be used from the file into each one of the
   * temp clients.
   */
  private void refreshTrustedCerts() {
    // Holding the shared lock keeps the connection table stable while it is walked.
    synchronized(syncObject) {
      Enumerator ids = HashtableUtil.keys(getConnections());

      try {                       
        while (ids.fetchNextItem()) {      
          String sessionId = (String)ids.getValue();
          OftpSession client = (OftpSession)HashtableUtil.get(getConnections(), sessionId);
          client.setTempPath(tempPath);
        }      
      }
      catch (Exception t) {}
    }
  }

	/**
	 * Forwards the event to the owner, if any.
	 */
	public void fireStartFile(String sfid, String fileName, String password, int recordFormat, int[] rspCodes, boolean[] error, int[] existingFiles, String[] encodedContent) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayTable(sfid, fileName, password, recordFormat, rspCodes, error, existingFiles, encodedContent);
	}

	/**
	 * Forwards the event to the owner, if any.
	 */
	public void fireQueryFiles(String sfid, String fileName, String password, String presentIn, String fileTime, boolean[] modified, String[] queriedName, boolean[] gotFile, int[] execIds, String[] execInfo) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayBlob(sfid, fileName, password, presentIn, fileTime, modified, queriedName, gotFile, execIds, execInfo);
	}

	/**
	 * Forwards the event to the owner, if any.
	 */
	@Override
	protected void fireAcceptEvent(String connected, int responseId, boolean[] ok) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayFlags(connected, responseId, ok);
	}
	
	/**
	 * Forwards the event to the owner, if any.
	 */
	@Override
	protected void fireEvent(String localAddr, int localPort, String event) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayEntry(localAddr, localPort, event);
	}
	
	/**
	 * Forwards the close event to the owner, if any.
	 */
	@Override
	protected void fireClose(String remoteAddr, int remotePort, String err) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayRecord(remoteAddr, remotePort, err);
	}
	
	/**
	 * Forwards the error event to the owner, if any.
	 */
	@Override
	protected void fireError(String localAddr, int localPort, String err) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayTrailer(localAddr, localPort, err);
	}

	/**
	 * Forwards the event to the owner, if any.
	 */
	public void fireFileInfo(String sessionId, int direction, String virtualFileName, String dateTime, String originator, String destination, String userData, int recordFormat, String description, long fileSize, String fileName, boolean[] accept) 
	{
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayDetail(sessionId, direction, virtualFileName, dateTime, originator, destination, userData, recordFormat, description, fileSize, fileName, accept);
		
	}

	/**
	 * Forwards raw data to the owner, if any.
	 */
	public void fireRawData(String sessionId, int direction, byte[] data, int length, String text) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayBytes(sessionId, direction, data, length, text);
	}

	/**
	 * Forwards the event to the owner, if any.
	 */
	public void fireCommand(String sessionId, int command, String fileName, String session) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayMessage(sessionId, command, fileName, session);
	}

	/**
	 * Forwards the event to the owner, if any.
	 */
	@Override
	public void reportClosedById(String sessionId) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayFlush(sessionId);
	}

	/**
	 * Forwards the event to the owner, if any.
	 */
	public void fireStatus(String sessionId, int responseCode, String[] details, String virtualFileName, String dateTime, String originator, String destination) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayNames(sessionId, responseCode, details, virtualFileName, dateTime, originator, destination);
	}

	/**
	 * Forwards the event to the owner, if any.
	 */
	public void fireFileData(String sessionId, int code, String virtualFileName, String dateTime, String originator, String destination, String fileName, long fileSize, byte[] hash) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayPayload(sessionId, code, virtualFileName, dateTime, originator, destination, fileName, fileSize, hash);
	}

	/**
	 * Forwards the event to the owner, if any.
	 */
	public void fireNotice(String sessionId, String hostPort, int date) {
		// only forwarded when the owner listens
		if (delegate != null)
			delegate.relayCount(sessionId, hostPort, date);
	}

	/**
	 * Forwards the event to the owner, if any, unless an exception is set.
	 */
	public void fireTransfer(String sessionId, String virtualFileName, String dateTime, String originator, String destination, String userData, int reasonCode, String reasonText, String[] details, String fileName, int result) {
		// Transfer events are dropped while an exception is set.
		if (exception == null && delegate != null)
			delegate.relayHeader(sessionId, virtualFileName, dateTime, originator, destination, userData, reasonCode, reasonText, details, fileName, result);
	}
}
