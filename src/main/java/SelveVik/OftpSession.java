/*
 * Runs one side of an OFTP session over a socket. Incoming bytes are framed into packets by
 * fireDataEvent, and the command letter at offset 4 of each packet drives processCommand; outgoing
 * actions such as sending a start-file header, an end-to-end response or an end-session packet are
 * driven through requestState. Outgoing files may be signed, compressed and encrypted into temp
 * files by processOutgoingStream, then cut into D packets of subrecords by sendFiles; incoming D
 * packets are written by writeFileData and turned back into the final file by decodeFile when the
 * T packet arrives. Every packet sent or received passes through dispatchCommand, which logs it
 * and updates sessionState, and each R packet seen in either direction flips sessionReady.
 * Application decisions and events go through the ServerSettings callbacks at the end of the
 * class, which use one-element arrays as out-parameters.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class OftpSession extends ClientConnection {
	/**
	 * Configuration source and event sink for this session; every notify and request wrapper at
	 * the end of the class forwards to it together with sessionId.
	 */
	private ServerSettings session = null;
	/**
	 * The packet being handled: the 4 header bytes followed by the body, so index 4 is the command
	 * letter that processCommand, state 2 and the reply parsers read.
	 */
	private byte[] inBuffer = EMPTY_BYTES;
	/**
	 * Collects the 4-byte packet header across partial reads; headerPos counts how many of its
	 * bytes have arrived so far.
	 */
	private byte[] headerBuffer4 = new byte[4];
	/**
	 * The random challenge sent in the J branch of processCommand, kept so the peer's S reply can
	 * be compared against it.
	 */
	private byte[] expectedResponse = EMPTY_BYTES;
	/**
	 * Next write position in inBuffer while a packet body is being read; it starts at 4 because
	 * the header is copied in first.
	 */
	private int bufferPos = 0;
	private int headerPos = 0;
	/**
	 * 0 while a header is being collected into headerBuffer4, 1 while a body is being collected
	 * into inBuffer.
	 */
	private int readState = 0;
	/**
	 * State of the request being run by processState; the previous value is put back when that
	 * request finishes, including nested requests.
	 */
	private int currentState = 0;
	/**
	 * 0 selects 3DES and 1 selects AESCBC256 for encryption; buildStartSession also uses it to
	 * choose between the odd and even cipher suite numbers.
	 */
	private int cipherType = 0;
	private int receiptHashAlgorithm = 0;
	/**
	 * Read as a level: 1 or 3 turns on encryption, 2 or 3 turns on signing, and any non-zero value
	 * counts as security being active; it is taken from each received file header.
	 */
	private int securityMode = 0;
	/**
	 * The value 3 unlocks the extended header fields, security and compression (the code marks it
	 * as 2.0), while values below 2 change timestamp formatting and make sendCommand refuse NERPs.
	 */
	private int protocolVersion = 3;
	private boolean compressionEnabled = false;
	private boolean overwrite = false;
	private boolean busy = false;
	private boolean fileTransferDone = false;
	private boolean encryptionEnabled = false;
	/**
	 * Flipped each time an R packet passes through dispatchCommand; together with sessionState 2
	 * it makes getResponseFlag true.
	 */
	private boolean sessionReady = false;
	private boolean receiving = false;
	/**
	 * Raised for the duration of a state-7 request; a state-6 request clears it, and the state-7
	 * wait raises an error if it finds it cleared.
	 */
	private boolean interrupted = false;
	/**
	 * Answer sent in the restart (4) packet and gate for answering a received R with an end-to-end
	 * response; the file-status callback may change it after each received file.
	 */
	private boolean restartAllowed = true;
	/**
	 * When false, a received P packet is not answered with an R.
	 */
	private boolean ackEnabled = true;
	/**
	 * Set once a P packet has been received.
	 */
	private boolean transferEnded = false;
	private String outputPath = "";
	/**
	 * Last stage file produced by the outgoing pipeline; sendFiles deletes it after sending when
	 * the stream is closed.
	 */
	private String tempFilePath = "";
	private String remoteSsid = "";
	private String clientPassword = "";
	private String tempPath = "";
	private String basePath = ".";
	/**
	 * One-element array so requestFileAccept can replace the local target path of an incoming
	 * file; an empty string means no local file is written.
	 */
	private String[] filePaths = new String[1];
	/**
	 * Temp file that holds raw incoming data while security or compression is active; decodeFile
	 * turns it into filePaths[0], and fireProtocolEvent deletes it when the transfer ends
	 * abnormally.
	 */
	private String tempWritePath = "";
	private String fileDescription = "";
	private String sendFilePath = "";
	private String sendFileName = "";
	/**
	 * Number of D packets received since the last C (credit) packet was sent.
	 */
	private int blockCount = 0;
	private int maxRecordSize = 0;
	private int recordCount = 0;
	private int restartPosition = 0;
	private int sfidFormat = 0;
	/**
	 * Running count of bytes read from the outgoing source, reported in progress events and in the
	 * T packet.
	 */
	private long bytesSent = 0L;
	private long bytesReceived = 0L;
	/**
	 * Sink for incoming file data, opened lazily by writeFileData and closed by processStreamEnd
	 * or fireProtocolEvent.
	 */
	private OutputStream outputStream8 = null;
	private CertificateEntry encryptCert = null;
	private CertificateEntry verifyCert = null;
	private CertificateEntry decryptCert = null;
	private CertificateEntry sessionCert = null;
	private CertificateEntry altEncryptCert = null;
	private CertificateEntry altVerifyCert = null;
	private String partnerCertPath = null;
	private int partnerCertType = 0;
	private String partnerCertAlias = null;
	private String partnerCertPassword = null;
	private String verifyCertPath = null;
	private int verifyCertType = 0;
	private String verifyCertAlias = null;
	private String verifyCertPassword = null;
	private String encryptCertPath = null;
	private int encryptCertType = 0;
	private String encryptCertAlias = null;
	private String encryptCertPassword = null;
	private String signCertPath = null;
	private int signCertType = 0;
	private String signCertAlias = null;
	private String signCertPassword = null;
	private String receiptCertPath = null;
	private int receiptCertType = 0;
	private String receiptCertAlias = null;
	private String receiptCertPassword = null;
	/**
	 * Selects which certificate group the setCert methods write to; set through waitForConnect.
	 */
	private int mode = 0;
	private DateUtil timestampFormat = null;
	private String sendingDateTime = "";
	/**
	 * Header of the file being sent, rebuilt by buildStartSession for every send and also used to
	 * hash the sent data when a signed receipt is requested.
	 */
	private VirtualFileHeader startSession = new VirtualFileHeader();
	/**
	 * Header of the file being received; it also accumulates the hash of received data when a
	 * signed receipt is requested.
	 */
	private VirtualFileHeader fileHeader = new VirtualFileHeader();
	private RemoteInfoRecord sessionInfo = new RemoteInfoRecord();
	private RemoteInfoRecord startSessionInfo = new RemoteInfoRecord();
	/**
	 * End-to-end response to send for a received file; decodeFile stores its failure reason code
	 * and text here.
	 */
	private VirtualFileRecord sendRecord = new VirtualFileRecord();
	/**
	 * Last end-to-end response (E or N) received from the peer.
	 */
	private VirtualFileRecord receivedRecord = new VirtualFileRecord();
	/**
	 * Shared error packet: filled and sent by sendErrorReply, written by the F command, and reset
	 * after each use.
	 */
	private EsidStatus errorPacket = new EsidStatus();
	private String remoteSsidSecure = "";
	private String remotePasswordSecure = "";
	private String rejectCode = "";
	private String rejectReason = "";
	private boolean fileAccepted = false;
	private boolean retryRequested = false;
	private int fileHashAlgorithm = 1;
	/**
	 * Set by dispatchCommand from the letter of each packet sent or received, for example 4 after
	 * a 2, 5 after a T and 7 after an E or N; toggleSessionReady, sendCommand(52) and
	 * handleRestartAnswer move it to 2.
	 */
	private int sessionState = 0;
	/**
	 * Outgoing data sources in order of preference: this stream, then uploadBytes, then the file
	 * at sendFilePath.
	 */
	private InputStream uploadStream = null;
	private byte[] uploadBytes = null;
	/**
	 * When set, incoming data is decoded on the fly into this stream instead of being written to a
	 * local file.
	 */
	private OutputStream directOutput = null;
	private byte[] emptyBuffer = EMPTY_BYTES;
	private String remoteHost2 = "";
	private String localHost = "";
	private int retryCount = 0;
	private String overrideName = null;
	private String customTimestamp = null;
	private static final boolean unixFileSystem = '/' == File.separatorChar;
    
    /**
     * Asks the connection layer for 4 bytes first, the header size fireDataEvent expects in read
     * state 0, and clears the outgoing-file details.
     */
    OftpSession( ServerSettings clientConfig, Socket aSock, Object clientHandle, String sessionKey ) {
        super( clientConfig, aSock, clientHandle, sessionKey );
        session = clientConfig;
        setReadLength( 4 );
        setLocalPort( 3305 );
        reset();
    }
    
    public VirtualFileHeader getFileHeader() {
        return fileHeader;
    }
    
    public RemoteInfoRecord getSessionInfo() {
        return sessionInfo;
    }
    
    public RemoteInfoRecord getStartSessionInfo() {
        return startSessionInfo;
    }
    
    public int getMode() {
        return mode;
    }
    
    public void waitForConnect( int aMode ) {
        mode = aMode;
    }
    
    /**
     * Builds a CertificateEntry from the fields of the requested group and lets the settings check
     * it; when that group has no path, or the type is not 0, 1, 2, 3, 4 or 10, it falls back to
     * the settings' certificate for the code. Types 0 and 1 both read the receipt fields, and type
     * 4 reads the encrypt fields. The result can be null, which processOutgoingStream reports as a
     * missing certificate.
     */
    public CertificateEntry getCertificate( int iType ) {
        CertificateEntry cert = null;
        switch ( iType ) {
            case 0:
                if ( receiptCertPath != null ) {
                    cert = new CertificateEntry( receiptCertType, receiptCertPath, receiptCertAlias, receiptCertPassword );
                }
                break;
            
            case 1:
                if ( receiptCertPath != null ) {
                    cert = new CertificateEntry( receiptCertType, receiptCertPath, receiptCertAlias, receiptCertPassword );
                }
                break;
            
            case 2:
                if ( partnerCertPath != null ) {
                    cert = new CertificateEntry( partnerCertType, partnerCertPath, partnerCertAlias, partnerCertPassword );
                }
                break;
            
            case 3:
                // Sign
                if ( signCertPath != null ) {
                    cert = new CertificateEntry( signCertType, signCertPath, signCertAlias, signCertPassword );
                }
                break;
            
            case 4:
                // Receipt
                if ( encryptCertPath != null ) {
                    cert = new CertificateEntry( encryptCertType, encryptCertPath, encryptCertAlias, encryptCertPassword );
                }
                break;
            
            case 10:
                if ( verifyCertPath != null ) {
                    cert = new CertificateEntry( verifyCertType, verifyCertPath, verifyCertAlias, verifyCertPassword );
                }
                break;
        }
        if ( session != null ) {
            if ( cert == null ) {
                cert = session.getFileByCode( iType );
            } else {
                session.checkCertificate( cert );
            }
        }
        return cert;
    }
    
    /**
     * Stores the path in the group chosen by mode: mode 0 applies it to the encrypt, sign, partner
     * and receipt groups at once and clears the verify path, the other listed modes set only their
     * own group, and an unlisted mode ignores the value. getCertificate later treats a non-null
     * path as the signal to use the group.
     */
    public void setCertPath( String path ) throws ProviderException {
        switch ( mode ) {
            case 0:
                // General
                encryptCertPath = path;
                signCertPath = path;
                partnerCertPath = path;
                receiptCertPath = path;
                verifyCertPath = null;
                break;
            
            case 1:
                receiptCertPath = path;
                break;
            
            case 2:
                partnerCertPath = path;
                break;
            
            case 3:
                // Sign
                signCertPath = path;
                break;
            
            case 4:
                // Receipt
                encryptCertPath = path;
                break;
            
            case 10:
                verifyCertPath = path;
                break;
        }
    }
    
    /**
     * Same mode routing as setCertPath; mode 0 also resets the verify type to 0.
     */
    public void setCertType( int iType ) throws ProviderException {
        switch ( mode ) {
            case 0:
                // General
                encryptCertType = iType;
                signCertType = iType;
                partnerCertType = iType;
                receiptCertType = iType;
                verifyCertType = 0;
                break;
            
            case 1:
                receiptCertType = iType;
                break;
            
            case 2:
                partnerCertType = iType;
                break;
            
            case 3:
                // Sign
                signCertType = iType;
                break;
            
            case 4:
                // Receipt
                encryptCertType = iType;
                break;
            
            case 10:
                verifyCertType = iType;
                break;
        }
    }
    
    /**
     * Same mode routing as setCertPath; mode 0 also clears the verify alias.
     */
    public void setCertAlias( String pass ) throws ProviderException {
        switch ( mode ) {
            case 0:
                // General
                encryptCertAlias = pass;
                signCertAlias = pass;
                partnerCertAlias = pass;
                receiptCertAlias = pass;
                verifyCertAlias = null;
                break;
            
            case 1:
                receiptCertAlias = pass;
                break;
            
            case 2:
                partnerCertAlias = pass;
                break;
            
            case 3:
                // Sign
                signCertAlias = pass;
                break;
            
            case 4:
                // Receipt
                encryptCertAlias = pass;
                break;
            
            case 10:
                verifyCertAlias = pass;
                break;
        }
    }
    
    /**
     * Same mode routing as setCertPath; mode 0 also clears the verify password.
     */
    public void setCertPassword( String pass ) throws ProviderException {
        switch ( mode ) {
            case 0:
                // General
                encryptCertPassword = pass;
                signCertPassword = pass;
                partnerCertPassword = pass;
                receiptCertPassword = pass;
                verifyCertPassword = null;
                break;
            
            case 1:
                receiptCertPassword = pass;
                break;
            
            case 2:
                partnerCertPassword = pass;
                break;
            
            case 3:
                // Sign
                signCertPassword = pass;
                break;
            
            case 4:
                // Receipt
                encryptCertPassword = pass;
                break;
            
            case 10:
                verifyCertPassword = pass;
                break;
        }
    }
    
    /**
     * Only 0, 1 or 2 are accepted; buildStartSession combines the value with cipherType to pick
     * the cipher suite number.
     */
    public void setReceiptHashAlgorithm( int algorithm ) {
        if ( algorithm < 0 || algorithm > 2 ) {
            throw new ProviderException( 682, "Invalid receipt hash algorithm value. Valid values are 0 (SHA1), 1 (SHA256) and 2 (SHA512)." );
        } else {
            receiptHashAlgorithm = algorithm;
        }
    }
    
    public int getFileHashAlgorithm() {
        return fileHashAlgorithm;
    }
    
    /**
     * Same range as the receipt hash; hashAlgorithmName turns the value into the digest name used
     * when signing outgoing data.
     */
    public void setFileHashAlgorithm( int algorithm ) {
        if ( algorithm < 0 || algorithm > 2 ) {
            throw new ProviderException( 682, "Invalid file hash algorithm value. Valid values are 0 (SHA1), 1 (SHA256) and 2 (SHA512)." );
        } else {
            fileHashAlgorithm = algorithm;
        }
    }
    
    /**
     * A value outside 0 to 2 yields an empty name.
     */
    private String hashAlgorithmName( int algorithm ) {
        String result = "";
        if ( algorithm == 0 ) {
            result = "SHA1";
        } else if ( algorithm == 1 ) {
            result = "SHA256";
        } else if ( algorithm == 2 ) {
            result = "SHA512";
        }
        return result;
    }
    
    public String sendNtlmConnect() {
        return fileDescription;
    }
    
    public void setFileDescription( String description ) {
        fileDescription = description;
    }
    
    /**
     * True once the session is ready and the last packet has left sessionState at 2; the state-7
     * request spins on it.
     */
    @Override
    public boolean getResponseFlag() {
        return ( sessionReady && sessionState == 2 );
    }
    
    public boolean sendNegotiateConnect() {
        return ackEnabled;
    }
    
    public void setAckEnabled( boolean enabled ) {
        ackEnabled = enabled;
    }
    
    public boolean sendPlainConnect() {
        return fileAccepted;
    }
    
    public void setAccepted( boolean value ) {
        fileAccepted = value;
    }
    
    public boolean sendSocksV4Connect() {
        return retryRequested;
    }
    
    public void setRetryRequested( boolean retry ) {
        retryRequested = retry;
    }
    
    /**
     * Command 82 writes a bare R packet, so this sends one R.
     */
    public void sendSocksV4aConnect() {
        sendCommand( 82 );
    }
    
    /**
     * Reads sessionInfo's compressed flag, which is where setSecureAuthentication stores the
     * secure-authentication choice; the X branch of processCommand compares it with the settings.
     */
    public boolean sendSocksAuthMethods() {
        return sessionInfo.isCompressed();
    }
    
    public void setSecureAuthentication( boolean secAuth ) {
        sessionInfo.setCompressedFlag( secAuth );
    }
    
    public String sendSocksUserPass() {
        return sessionInfo.getRemotePassword();
    }
    
    /**
     * Stored in sessionInfo's remote-password slot and read back by sendSocksUserPass.
     */
    public void setLocalSsid( String ssid ) {
        sessionInfo.setRemotePassword( ssid );
    }
    
    public String sendSocksConnectStart() {
        return clientPassword;
    }
    
    public void setClientPassword( String command ) {
        clientPassword = command;
    }
    
    public String sendSocksConnectDomain() {
        return sessionInfo.getRemoteSsid();
    }
    
    /**
     * Stored in sessionInfo's remote-SSID slot; isPasswordMismatch compares this value with
     * clientPassword.
     */
    public void setLocalPassword( String localPassword ) {
        sessionInfo.setRemoteSsid( localPassword );
    }
    
    public String sendSocksConnectNoAuth() {
        return tempPath;
    }
    
    public void setTempPath( String remoteSsid ) {
        tempPath = remoteSsid;
    }
    
    public void setRemoteSsid( String remoteSsid ) {
        this.remoteSsid = remoteSsid;
    }
    
    public int getCreditCount() {
        return sessionInfo.getCredit();
    }
    
    public void setCreditCount( int iCredit ) {
        sessionInfo.setCredit( iCredit );
    }
    
    /**
     * Every SSL mode except 3 counts as configured; closeConnection uses this to stop SSL before
     * disconnecting.
     */
    public boolean isSslConfigured() {
        return ( getSslMode() != 3 );
    }
    
    public int getProtocolVersion() {
        return protocolVersion;
    }
    
    /**
     * Keeps the local copy and the copy held by sessionInfo in step.
     */
    public void setProtocolVersion( int i ) {
        protocolVersion = i;
        sessionInfo.setVersion( i );
    }
    
    /**
     * Formats the sending timestamp for event reporting; returns an empty string when no timestamp
     * has been set.
     */
    public String finishConnect() {
        String result = "";
        if ( timestampFormat == null ) {
        } else if ( protocolVersion < 2 ) {
            // Below version 2 the timestamp is rendered in a fixed month/day/year form, parsed
            // back and then reformatted with the configured date format.
            String dateStr = timestampFormat.format( "MM/dd/yyyy HH:mm:ss" );
            result = new DateUtil( DateUtil.parseAgainstFormats( dateStr, false ) ).format( session.getVirtualFileDateFormat() );
        } else {
            // A custom timestamp is returned unchanged only when the configured format passes the
            // header's timestamp-format check; otherwise the stored timestamp is formatted as
            // usual.
            if ( customTimestamp != null ) {
                if ( VirtualFileHeader.isTimestampFormat( session.getVirtualFileDateFormat() ) ) {
                    return customTimestamp;
                }
            }
            result = timestampFormat.format( session.getVirtualFileDateFormat() );
        }
        return result;
    }
    
    /**
     * Out-of-range values fall back to 0, so 7 is stored as 0 and 2 is stored as 2.
     */
    public void setSfidFormat( int aFormat ) {
        if ( aFormat < 0 || aFormat > 3 ) {
            aFormat = 0;
        }
        sfidFormat = aFormat;
    }
    
    /**
     * Sets the same creator-present flag on both the outgoing and the received end-to-end response
     * records.
     */
    public void setRecordFlags( boolean resumeAtRecord ) {
        sendRecord.setCreatorPresent( resumeAtRecord );
        receivedRecord.setCreatorPresent( resumeAtRecord );
    }
    
    /**
     * Returns the current local path of the incoming file as set by processFileHeader or the
     * accept callback.
     */
    public String scheduleReady() {
        String result = "";
        if ( filePaths.length > 0 ) {
            result = filePaths[0];
        }
        return result;
    }
    
    public String getOverrideName() {
        return overrideName;
    }
    
    public void setOverrideName( String name ) {
        overrideName = name;
    }
    
    public int getRecordCode() {
        return sendRecord.getReasonCode();
    }
    
    public void setRecordCode( int value ) {
        if ( sendRecord != null ) {
            sendRecord.setReasonCode( value );
        }
    }
    
    public String getRecordData() {
        return sendRecord.getReasonText();
    }
    
    public void setRecordHash( String hash ) {
        if ( sendRecord != null ) {
            sendRecord.setReasonText( hash );
        }
    }
    
    /**
     * Clears only the outgoing-file details and timestamps; certificates, paths and session state
     * are kept.
     */
    @Override
    public void reset() throws ProviderException {
        sendFileName = "";
        sendFilePath = "";
        timestampFormat = null;
        sendingDateTime = "";
        customTimestamp = null;
    }
    
    @Override
    void interruptInternal() {
        requestState( 6 );
    }
    
    /**
     * Handles the OFTP-specific settings by name: a get fills the result and a set updates the
     * field, while unknown names go to the parent. Setting EncodeFile or DecodeFile runs the file
     * pipeline at once and returns the resulting path.
     */
    @Override
    protected String getConfigValue( ConfigSetting attribute ) throws ProviderException {
        String result = "";
        if ( attribute.hasName( "SFIDFormat" ) ) {
            if ( attribute.isGet() ) {
                // Maps the stored code to its letter; the set branch below maps the letters back,
                // and an unrecognized letter leaves sfidFormat unchanged.
                switch ( sfidFormat ) {
                    case 0:
                        return "U";
                    
                    case 1:
                        return "T";
                    
                    case 2:
                        return "F";
                    
                    case 3:
                        return "V";
                }
            }
            String sfidFormatVal = attribute.getValue();
            if ( sfidFormatVal.equals( "U" ) ) {
                setSfidFormat( 0 );
            } else if ( sfidFormatVal.equals( "T" ) ) {
                setSfidFormat( 1 );
            } else if ( sfidFormatVal.equals( "V" ) ) {
                setSfidFormat( 3 );
            } else if ( sfidFormatVal.equals( "F" ) ) {
                setSfidFormat( 2 );
            }
        } else if ( attribute.hasName( "RestartSupported" ) ) {
            if ( attribute.isGet() ) {
                result = sessionInfo.getSendAllowed();
            } else {
                sessionInfo.setSendAllowedFlag( attribute.getValue() );
            }
        } else if ( attribute.hasName( "RestartPosition" ) ) {
            if ( attribute.isGet() ) {
                result = "" + restartPosition;
            } else {
                restartPosition = attribute.getIntValue();
            }
        } else if ( attribute.hasName( "MaxRecordSize" ) ) {
            if ( attribute.isGet() ) {
                result = "" + maxRecordSize;
            } else {
                maxRecordSize = attribute.getIntValue();
            }
        } else if ( attribute.hasName( "RecordCount" ) ) {
            if ( attribute.isGet() ) {
                result = "" + recordCount;
            } else {
                recordCount = attribute.getIntValue();
            }
        } else if ( attribute.hasName( "CreditCount" ) ) {
            if ( attribute.isGet() ) {
                result = "" + getCreditCount();
            } else {
                setCreditCount( attribute.getIntValue() );
            }
        } else if ( attribute.hasName( "FileDescription" ) ) {
            if ( attribute.isGet() ) {
                result = fileDescription;
            } else {
                fileDescription = attribute.getText();
            }
        } else if ( attribute.hasName( "TempPath" ) ) {
            if ( attribute.isGet() ) {
                result = tempPath;
            } else {
                tempPath = attribute.getText();
            }
        } else if ( attribute.hasName( "EncodeFile" ) ) {
            if ( !attribute.isGet() ) {
                // Runs the outgoing sign, compress and encrypt stages on a local file; the result
                // is the path the processed copy was moved to.
                String path = attribute.getText();
                InputStream in = null;
                try {
                    in = new FileInputStream( path );
                    processOutgoingStream( in, path, true );
                } catch ( Exception ex ) {
                    throw new ProviderException( 679, "Error encoding file: " + ProviderException.describe( ex ) );
                } finally {
                    // The input is closed whether encoding succeeded or failed, and close errors
                    // are ignored so the original error is the one reported.
                    if ( in != null ) {
                        try {
                            in.close();
                            in = null;
                        } catch ( Exception ex ) {
                        }
                    }
                }
                result = outputPath;
            }
        } else if ( attribute.hasName( "DecodeFile" ) ) {
            if ( !attribute.isGet() ) {
                String path = attribute.getText();
                // Decodes in place: the same path is used as both source and final target.
                result = decodeFile( path, path );
            }
        } else if ( attribute.hasName( "ConnectionType" ) ) {
            if ( attribute.isGet() ) {
                result = "" + sessionInfo.getCapabilityCode();
            } else {
                sessionInfo.setCapability( attribute.getIntValue() );
            }
        } else if ( attribute.hasName( "SendingFileDateTime" ) ) {
            if ( attribute.isGet() ) {
                result = sendingDateTime;
            } else {
                sendingDateTime = attribute.getValue();
            }
        } else if ( attribute.hasName( "ReceivedFileDateTime" ) && attribute.isGet() ) {
            // Concatenates the date and time fields of the last received file header.
            result = fileHeader.getFileDate() + fileHeader.getFileTime();
        } else {
            result = super.getConfigValue( attribute );
        }
        return result;
    }
    
    /**
     * Public entry that runs a state change synchronously on the calling thread.
     */
    public void requestState( int aState ) throws ProviderException {
        processState( aState );
    }
    
    private void processState( int aState ) throws ProviderException {
        // Saved so the finally block can restore it; state 2 may call requestState(2) again, and
        // each nested call puts currentState back as it found it.
        int previousState = currentState;
        synchronized ( syncObject ) {
            // State 0 only interrupts, which re-enters this method with state 6; the lock is
            // reentrant, so this does not block.
            if ( aState == 0 ) {
                interruptInternal();
            } else {
                // Paired with popMasterThread in the finally block below; without a connection
                // nothing is sent and the method returns.
                resetMasterThread();
                if ( !isConnected() ) {
                    return;
                }
                currentState = aState;
                try {
                    switch ( aState ) {
                        default:
                        case 1:
                            break;
                        
                        // Sends the ready greeting built by command 22.
                        case 5:
                            sendCommand( 22 );
                            break;
                        
                        // Sends a header, then pumps events until the session is ready at state 2;
                        // if a state-6 request cleared interrupted in the meantime an error is
                        // raised, and interrupted is reset either way.
                        case 7:
                            interrupted = true;
                            buildStartSession();
                            sendCommand( 72 );
                            try {
                                while ( !getResponseFlag() ) {
                                    doEvents();
                                }
                                if ( !interrupted ) {
                                    throw new ProviderException( 671, "Unspecified OFTP protocol error. (Server interrupt.)" );
                                }
                            } finally {
                                interrupted = false;
                            }
                            break;
                        
                        // Sends the H header, then acts on the command letter currently in
                        // inBuffer: a 2 (accept) starts sendFiles, a 3 (reject) goes to
                        // handleFileRejected, and any other letter goes to processCommand.
                        case 2:
                            buildStartSession();
                            sendCommand( 72 );
                            switch ( inBuffer[4]) {
                                case '2':
                                    discardPayload();
                                    sendFiles();
                                    break;
                                
                                case '3':
                                    handleFileRejected();
                                    requestState( 2 );
                                    break;
                                
                                default:
                                    processCommand();
                                    break;
                            }
                            break;
                        
                        // Sends R when ready; busy is cleared if the last packet was an R or the
                        // connection is gone.
                        case 3:
                            if ( sessionReady ) {
                                sendCommand( 82 );
                            }
                            if ( isConnected() ) {
                                if ( (char) inBuffer[4] == 'R' ) {
                                    busy = false;
                                } else {
                                }
                            } else {
                                busy = false;
                            }
                            break;
                        
                        // Waits until ready, then sends an N (78) when a reason code is set and an
                        // E (69) otherwise; the settings can ask for the transfer event to fire
                        // for the sent response too.
                        case 4:
                            while ( !sessionReady ) {
                                doEvents();
                            }
                            if ( sendRecord.getReasonCode() != 0 ) {
                                sendCommand( 78 );
                            } else {
                                sendCommand( 69 );
                            }
                            if ( session != null && session.isFireEndResponseOnSend() ) {
                                requestFileDetails( sendRecord.getFileName(), sendRecord.formatDateTime( session.getVirtualFileDateFormat() ), sendRecord.getDestination(), sendRecord.getOriginator(), sendRecord.getCreator(), sendRecord.getReasonCode(), sendRecord.getReasonText(), new String[] { sendRecord.getUserDataText() }, sendRecord.getExtUserDataText(), 1 );
                            }
                            break;
                        
                        // While a file is arriving, tells the peer with error 99 and stops
                        // receiving; otherwise only clears the interrupted flag.
                        case 6:
                            if ( receiving ) {
                                sendErrorReply( 99, "Server interrupt." );
                                receiving = false;
                            } else if ( interrupted ) {
                                interrupted = false;
                            }
                            break;
                        
                        // When ready, sends the F end packet from errorPacket (70) and closes if
                        // the settings' sendNtlmConnect() returns true; otherwise sends R.
                        case 8:
                            if ( sessionReady ) {
                                sendCommand( 70 );
                                if ( session != null && session.sendNtlmConnect() ) {
                                    closeConnection();
                                }
                            } else {
                                sendCommand( 82 );
                            }
                            break;
                    }
                } catch ( ProviderException e ) {
                    // Errors are stored instead of thrown so the check below can disconnect on
                    // error code 201 before checkException handles the stored error.
                    setException( e );
                }
                try {
                    if ( exception != null ) {
                        if ( exception.getErrorCode() == 201 ) {
                            try {
                                disconnectQuietly();
                            } catch ( ProviderException ex ) {
                            }
                        }
                        checkException();
                    }
                } finally {
                    // Runs even when checkException throws, so the saved state and the
                    // master-thread stack stay balanced.
                    currentState = previousState;
                    popMasterThread();
                }
            }
        }
    }
    
    /**
     * Dispatches one received packet by its command letter at index 4; each branch parses the rest
     * of inBuffer and may reply through sendCommand or sendPacket. Unknown letters are ignored.
     */
    private void processCommand() throws ProviderException {
        switch ( inBuffer[4]) {
            case '2':
                discardPayload();
                sendFiles();
                break;
            
            case '3':
                handleFileRejected();
                break;
            
            case '4':
                handleRestartAnswer();
                break;
            
            // The peer reported a negative end of file: the session is ended with F when ready,
            // the connection closed, and the error text logged.
            case '5':
                busy = false;
                if ( isConnected() ) {
                    if ( sessionReady ) {
                        sendCommand( 70 );
                    }
                    closeConnection();
                }
                processProtocolError();
                break;
            
            case 'A':
                processAuthChallenge();
                break;
            
            case 'D':
                processDataRecord();
                break;
            
            case 'E':
                // Processes the received end-to-end response, then acknowledges it with a P (80).
                processEERP();
                sendCommand( 80 );
                break;
            
            case 'F':
                // The peer ended the session: the connection is closed first, then the reason code
                // is decoded and logged.
                busy = false;
                closeConnection();
                processSessionError();
                break;
            
            case 'H':
                processFileHeader();
                break;
            
            case 'J':
                if ( sessionCert == null ) {
                    throw new ProviderException( 671, "Authentication failed: session authentication certificate is not set." );
                }
                // A fresh 20-byte challenge is drawn for each J; the S reply must contain exactly
                // these bytes.
                byte[] challenge = new byte[20];
                challenge = RandomBytes.nextBytes( challenge.length );
                SmimeProcessor smime = new SmimeProcessor( new SmimeLogAdapter( this ), new Object() );
                smime.setApplyBase64Encoding( false );
                smime.getConfigValueByName( "IncludeHeaders=false" );
                smime.getConfigValueByName( "IncludeInternalHeaders=false" );
                smime.setInputBytes( challenge );
                smime.getRecipientCerts().add( sessionCert );
                // The same cipher choice as for file encryption; any other cipherType leaves the
                // processor's default cipher.
                switch ( cipherType ) {
                    case 0:
                        smime.setCipherName( "3DES" );
                        break;
                    
                    case 1:
                        smime.setCipherName( "AESCBC256" );
                        break;
                }
                smime.encrypt();
                byte[] encryptedChallenge = smime.getOutputBytes();
                OftpMessageBuffer challengeBuffer = new OftpMessageBuffer( true );
                challengeBuffer.append( "A" );
                // The encrypted length goes out as two bytes, high byte first, so a 300-byte
                // result is sent as 1 and 44.
                challengeBuffer.writeUnsignedByte( encryptedChallenge.length >> 8 & 0xff );
                challengeBuffer.writeUnsignedByte( encryptedChallenge.length & 0xff );
                challengeBuffer.writeBytes( encryptedChallenge );
                sendPacket( challengeBuffer );
                // Kept for the S branch, which compares the peer's decrypted reply with it.
                expectedResponse = challenge;
                break;
            
            case 'N':
                processNERP();
                sendCommand( 80 );
                break;
            
            case 'P':
                // Answers the P with an R only when the session is ready and acknowledgements are
                // enabled.
                if ( sessionReady && ackEnabled ) {
                    sendCommand( 82 );
                }
                transferEnded = true;
                break;
            
            case 'R':
                // Only the first R after a completed incoming file counts: when restart is
                // allowed, the received header is copied into the response record and state 4
                // sends the E or N, and the done flag is cleared either way.
                if ( fileTransferDone ) {
                    if ( restartAllowed ) {
                        sendRecord.copyFrom( fileHeader );
                        requestState( 4 );
                    }
                    fileTransferDone = false;
                }
                break;
            
            case 'S':
                // Compares the 20 bytes after the command letter with the stored challenge; a
                // match is answered with J (74).
                if ( !ByteBuilder.contentEquals( StringUtil.subarray( inBuffer, 5, 20 ), expectedResponse ) ) {
                    throw new ProviderException( 671, "Authentication failed: Incorrect response data, possible incorrect session authentication certificate." );
                }
                sendCommand( 74 );
                break;
            
            case 'T':
                // The T packet ends the incoming file: it is closed and decoded, then the restart
                // answer (52) is sent.
                processStreamEnd();
                sendCommand( 52 );
                break;
            
            case 'X':
                // Reads the peer's start-session data, which may change the protocol version,
                // buffer size and credit.
                parseStartSession();
                if ( protocolVersion == 3 ) { // 2.0
                    if ( session.getDefaultReceiptHashAlgorithm() != 2 ) {
                        // At version 3, unless the settings value is 2, it must be 1 when the peer
                        // asked for secure authentication and 0 otherwise; on a mismatch error 12
                        // is sent and no start-session reply follows.
                        if ( ( sendSocksAuthMethods() ? 1 : 0) != session.getDefaultReceiptHashAlgorithm() ) {
                            sendErrorReply( 12, "Secure authentication requirements incompatible" );
                            break;
                        }
                    }
                }
                // One-element arrays let the callback change the protocol version, accept or
                // refuse, and give an error code and text.
                int[] nErrorCode = { getProtocolVersion() };
                boolean[] allowedValue = { true };
                int[] vStatusCode = { 0 };
                String[] vErrorText = { "" };
                negotiateSecureAuth( remoteSsidSecure, remotePasswordSecure, getProtocolVersion(), nErrorCode, allowedValue, vStatusCode, vErrorText );
                setProtocolVersion( nErrorCode[0] );
                if ( allowedValue[0] ) {
                    // Accepted: answers with this side's own start-session packet (88); refused:
                    // sends the error chosen by the callback.
                    sendCommand( 88 );
                } else {
                    sendErrorReply( vStatusCode[0], vErrorText[0] );
                }
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Called from dispatchCommand for every R sent or received, so two R packets in a row restore
     * the previous value. It also moves sessionState from 7 (after E or N), from 6 when restart is
     * not allowed, or from 9 (after a reject) to 2, so getResponseFlag can become true, and then
     * notifies the settings.
     */
    private void toggleSessionReady() {
        sessionReady = !sessionReady;
        if ( sessionState == 7 ) {
            sessionState = 2;
        }
        if ( ( sessionState == 6 && !restartAllowed ) || sessionState == 9 ) {
            sessionState = 2;
        }
        if ( getResponseFlag() ) {
            notifyClient();
        }
    }
    
    /**
     * Compression, signed receipts, signing and encryption are honoured only at protocol version
     * 3; at lower versions these checks are false whatever the flags say.
     */
    private boolean isCompressionActive() {
        return ( compressionEnabled && protocolVersion >= 3 );
    }
    
    private boolean isReceiptRequested() {
        return ( encryptionEnabled && protocolVersion >= 3 );
    }
    
    /**
     * securityMode 2 or 3 signs and 1 or 3 encrypts, so mode 3 does both.
     */
    private boolean isSigningActive() {
        return ( ( securityMode == 2 || securityMode == 3 ) && protocolVersion >= 3 );
    }
    
    private boolean isEncryptionActive() {
        return ( ( securityMode == 1 || securityMode == 3 ) && protocolVersion >= 3 );
    }
    
    private boolean isSecurityActive() {
        return ( securityMode != 0 && protocolVersion >= 3 );
    }
    
    /**
     * True only when the settings' sendPlainConnect() is on and the value stored by
     * setLocalPassword differs from clientPassword; outgoing security processing, hashing and
     * receipt checks are skipped while it is true.
     */
    private boolean isPasswordMismatch() {
        if ( session != null && session.sendPlainConnect() ) {
            String connectPassword = sendSocksConnectDomain();
            String randomPassword = sendSocksConnectStart();
            return ( connectPassword.equals( randomPassword ) == false );
        }
        return false;
    }
    
    /**
     * When on, progress is reported once per received D packet without data; when off,
     * writeFileData reports every subrecord together with its bytes.
     */
    private boolean isProgressReporting() {
        return ( session != null && session.sendSocksV4Connect() );
    }
    
    /**
     * Reports whole kilobytes by integer division, so 2500 bytes give 2; for a stream, available()
     * is only an estimate. Any error is logged and 0 is returned.
     */
    private int getSendSizeKb() {
        if ( uploadStream != null ) {
            try {
                return uploadStream.available() / 1024;
            } catch ( Exception ex ) {
                logMessage( 688, "Failed to get the size of upload stream.(" + ProviderException.describe( ex ) + ")" );
            }
        } else {
            try {
                return (int) ( ( new File( sendFilePath ) ).length() / (long) 1024 );
            } catch ( Exception ex ) {
                logMessage( 688, "Failed to get the size of sending file.(" + ProviderException.describe( ex ) + ")" );
            }
        }
        return 0;
    }
    
    /**
     * Fills the outgoing H header from the current send settings; version 3 adds original size,
     * security level, cipher suite, compression, enveloping, signed-receipt request and
     * description.
     */
    private void buildStartSession() {
        startSession.reset();
        startSession.setVirtualFileName( sendFileName );
        startSession.setDateFromTimestamp( timestampFormat, protocolVersion );
        if ( customTimestamp != null ) {
            // A custom timestamp replaces the date set from timestampFormat, and a non-empty
            // sendingDateTime below overrides both.
            startSession.setDateFromLegacyString( customTimestamp, protocolVersion );
        }
        startSession.setDestination( clientPassword );
        startSession.setOriginator( remoteSsid );
        // The record format is sent only for plain data; signed, encrypted or compressed data is
        // always declared with format 0.
        startSession.setFileFormat( !isSecurityActive() && !isCompressionActive() ? sfidFormat : 0 );
        startSession.setMaxRecordSize( ReasonCodes.resolveBufferSize( sfidFormat, isCompressionActive() || isSecurityActive(), maxRecordSize ) );
        if ( sendingDateTime.length() > 0 ) {
            startSession.setDateFromString( sendingDateTime, protocolVersion );
        }
        if ( protocolVersion != 3 ) // 2.0
        {
            // The size is rounded up by one kilobyte, so a 2500-byte file is declared as 3; the
            // restart position comes from the RestartPosition setting.
            startSession.setFileSize( getSendSizeKb() + 1 );
            startSession.setRestartPosition( restartPosition );
        } else {
            startSession.setFileSize( getSendSizeKb() + 1 );
            startSession.setOriginalFileSize( getSendSizeKb() + 1 );
            startSession.setRestartPosition( restartPosition );
            startSession.setSecurityLevel( securityMode );
            if ( isSecurityActive() || isReceiptRequested() ) {
                // cipherType 0 maps hash 0, 1, 2 to suites 1, 3, 5 and cipherType 1 maps them to
                // 2, 4, 6; for example AES with SHA256 gives 4. Any other hash value throws, and
                // any other cipherType leaves the suite unset.
                switch ( cipherType ) {
                    case 0:
                        if ( receiptHashAlgorithm == 0 ) {
                            startSession.setCipherSuite( 1 );
                            break;
                        } else if ( receiptHashAlgorithm == 1 ) {
                            startSession.setCipherSuite( 3 );
                            break;
                        } else if ( receiptHashAlgorithm == 2 ) {
                            startSession.setCipherSuite( 5 );
                            break;
                        }
                        throw new ProviderException( 682, "Invalid receipt hash algorithm." );
                    case 1:
                        if ( receiptHashAlgorithm == 0 ) {
                            startSession.setCipherSuite( 2 );
                            break;
                        } else if ( receiptHashAlgorithm == 1 ) {
                            startSession.setCipherSuite( 4 );
                            break;
                        } else if ( receiptHashAlgorithm == 2 ) {
                            startSession.setCipherSuite( 6 );
                            break;
                        }
                        throw new ProviderException( 682, "Invalid receipt hash algorithm." );
                }
            } else {
                startSession.setCipherSuite( 0 );
            }
            startSession.setCompressionAlgorithm( isCompressionActive() ? 1 : 0 );
            // Enveloping is declared whenever any security or compression is active.
            if ( isSecurityActive() || isCompressionActive() ) {
                startSession.setEnvelopingFormat( 1 );
            } else {
                startSession.setEnvelopingFormat( 0 );
            }
            startSession.setSignedRequest( isReceiptRequested() ? "Y" : "N" );
            startSession.setFileDescription( fileDescription );
        }
    }
    
    /**
     * The length is written into the header before sending; the same bytes are then logged and
     * used by dispatchCommand to update session state.
     */
    private void sendPacket( OftpMessageBuffer buffer ) {
        buffer.writeLength();
        sendData( buffer.getBytes() );
        dispatchCommand( 1, buffer.getBytes() );
    }
    
    private InputStream prepareStream( InputStream stream ) throws Exception {
        // When isPasswordMismatch is true the data is sent as it is, with no security or
        // compression applied.
        if ( isPasswordMismatch() ) {
        } else {
            stream = processOutgoingStream( stream, "", false );
        }
        return stream;
    }
    
    /**
     * Runs sign, compress and encrypt in that order, each stage reading the previous stream and
     * writing a temp file named from one base path plus .signed, .compressed or .encrypted. After
     * each stage the previous stage's temp file is deleted and the new one reopened as the stream.
     * The returned stream reads the last stage; with no active stage the input stream is returned
     * unchanged.
     */
    private InputStream processOutgoingStream( InputStream stream, String filePath, boolean isManualEncoding ) throws Exception {
        FileOutputStream out = null;
        String sourceFilePath = "";
        String basePathName = "";
        if ( isSecurityActive() || isCompressionActive() ) {
            // The temp base name is only resolved when at least one stage will run.
            basePathName = ReasonCodes.resolveTempFile( tempPath, filePath, syncObject );
        }
        if ( isSigningActive() ) {
            if ( getCertificate( 3 ) == null ) {
                throw new ProviderException( 686, "No certificate was specified." );
            }
            out = new FileOutputStream( basePathName + ".signed" );
            SmimeProcessor smime = new SmimeProcessor( new SmimeLogAdapter( this ), new Object() );
            smime.setDigestName( hashAlgorithmName( fileHashAlgorithm ) );
            smime.setApplyBase64Encoding( false );
            smime.getConfigValueByName( "IncludeHeaders=false" );
            smime.getConfigValueByName( "IncludeInternalHeaders=false" );
            smime.setDetached( false );
            smime.setSigningId( getCertificate( 3 ) );
            smime.setInputStream( stream );
            smime.setOutputStream( out );
            smime.sign();
            stream.close();
            stream = null;
            out.close();
            out = null;
            // On the first stage sourceFilePath is still empty, so the caller's original file is
            // never deleted here.
            if ( sourceFilePath.length() > 0 ) {
                ( new File( sourceFilePath ) ).delete();
            }
            sourceFilePath = basePathName + ".signed";
            stream = new FileInputStream( sourceFilePath );
        }
        if ( isCompressionActive() ) {
            out = new FileOutputStream( basePathName + ".compressed" );
            // Compression reads the previous stage through a compressing wrapper and copies it
            // completely into the .compressed file before reopening it.
            InputStream compressIn = new CmsCompressingInputStream( stream, "", null );
            stream = compressIn;
            byte[] buffer = new byte[65536];
            int nRead = 0;
            while ( ( nRead = compressIn.read( buffer, 0, buffer.length ) ) > 0 ) {
                out.write( buffer, 0, nRead );
            }
            compressIn.close();
            compressIn = null;
            out.close();
            out = null;
            if ( sourceFilePath.length() > 0 ) {
                ( new File( sourceFilePath ) ).delete();
            }
            sourceFilePath = basePathName + ".compressed";
            stream = new FileInputStream( sourceFilePath );
        }
        if ( isEncryptionActive() ) {
            // Either certificate is enough; when both are set the data is encrypted for both
            // recipients.
            if ( encryptCert == null && altEncryptCert == null ) {
                throw new ProviderException( 685, "No certificate was specified.");
            }
            out = new FileOutputStream( basePathName + ".encrypted" );
            SmimeProcessor smime = new SmimeProcessor( new SmimeLogAdapter( this ), new Object() );
            smime.setApplyBase64Encoding( false );
            smime.getConfigValueByName( "IncludeHeaders=false" );
            smime.getConfigValueByName( "IncludeInternalHeaders=false" );
            smime.setInputStream( stream );
            smime.setOutputStream( out );
            if ( encryptCert != null ) {
                smime.getRecipientCerts().add( encryptCert );
            }
            if ( altEncryptCert != null ) {
                smime.getRecipientCerts().add( altEncryptCert );
            }
            switch ( cipherType ) {
                case 0:
                    smime.setCipherName( "3DES" );
                    break;
                
                case 1:
                    smime.setCipherName( "AESCBC256" );
                    break;
            }
            smime.encrypt();
            stream.close();
            stream = null;
            out.close();
            out = null;
            if ( sourceFilePath.length() > 0 ) {
                ( new File( sourceFilePath ) ).delete();
            }
            sourceFilePath = basePathName + ".encrypted";
            stream = new FileInputStream( sourceFilePath );
        }
        // For manual encoding the stream is closed and the last stage file is moved next to the
        // temp files as the given name plus .processed, whose absolute path becomes outputPath.
        if ( isManualEncoding ) {
            stream.close();
            stream = null;
            File tmpFile = new File( sourceFilePath );
            String target = PathJoiner.join( tmpFile.getParent(), filePath + ".processed" );
            HashtableUtil.moveFile( sourceFilePath, target );
            outputPath = new File( target ).getAbsolutePath();
        } else {
            // Otherwise the last stage file is remembered so sendFiles can delete it after
            // sending.
            tempFilePath = sourceFilePath;
        }
        return stream;
    }
    
    /**
     * Sends the file body after the peer accepted the header: opens the source, applies
     * processOutgoingStream, then reads in record-sized chunks and packs each into subrecords of
     * at most 63 bytes inside D packets no larger than the exchange buffer. Progress and final
     * status go to the settings, and a T packet with the record and byte counts ends the file.
     */
    private void sendFiles() throws ProviderException {
        bytesSent = 0L;
        int nRead = 0;
        String tempWriteState = finishConnect();
        notifySending( 1, new String[]{ sendFilePath }, sendFileName, tempWriteState, startSession.getDestination(), startSession.getOriginator() );
        InputStream input = uploadStream;
        try {
            // A stream set by the caller wins, then uploaded bytes, and only when both are absent
            // is the file at sendFilePath opened.
            if ( input == null && uploadBytes != null ) {
                input = new ByteArrayInputStream( uploadBytes );
            } else {
                if ( input == null && uploadBytes == null ) {
                    input = new FileInputStream( sendFilePath );
                }
            }
            // The hash over the sent data is only computed for signed receipts, and then over the
            // bytes as they go out after processing.
            if ( isReceiptRequested() && !isPasswordMismatch() ) {
                startSession.initCipher();
            }
            tempFilePath = "";
            input = prepareStream( input ); // Apply security and compression if active
            String tempPathValue = "";
            if ( tempFilePath.length() > 0 ) {
                tempPathValue = tempFilePath;
            } else {
                tempPathValue = sendFilePath;
            }
            int nCount = 1;
            boolean lastRecord = true;
            recordCount = 0;
            bytesSent = 0;
            // A positive record size makes each read one record; 0 means no fixed size, and 4096
            // is used for reading.
            int recordSize = ReasonCodes.resolveBufferSize( sfidFormat, isCompressionActive() || isSecurityActive(), maxRecordSize );
            int maxWriteSize = 4096;
            if ( recordSize > 0 ) {
                maxWriteSize = recordSize;
            }
            byte[] buffer = new byte[maxWriteSize];
            input = new BufferedInput( input );
            OftpMessageBuffer buffer2 = new OftpMessageBuffer( true );
            buffer2.append( "D" );
            // A read returning 0 bytes does not end the loop; only end of stream does.
            while ( ( nRead = input.read( buffer ) ) >= 0 ) {
                int i = 0;
                int vBufferSize = sessionInfo.getBufferSize();
                bytesSent += (long) nRead;
                while ( i < nRead ) {
                    if ( !interrupted ) {
                        sendCommand( 84 );
                        return;
                    }
                    // Example with a 100-byte exchange buffer and a new packet whose D letter
                    // counts as 1: the first block is min(63, 100 - 2) = 63, which brings the data
                    // length to 65, and the next is min(63, 100 - 66) = 34, which fills the packet
                    // to 100 and sends it.
                    int blockSize = Math.min( 63, nRead - i ); // Max 63 bytes per record
                    blockSize = Math.min( blockSize, vBufferSize - ( buffer2.getDataLength() + 1 ) ); // one byte for the subrecord header
                    // With a fixed record size each chunk is one record, so its last block carries
                    // the end-of-record bit and counts one record; without one, the bit is set
                    // only on the final block of the whole stream.
                    if ( recordSize == 0 ) {
                        lastRecord = false;
                    } else {
                        lastRecord = ( i + blockSize >= nRead );
                    }
                    if ( lastRecord ) {
                        ++recordCount;
                    }
                    if ( recordSize == 0 ) {
                        lastRecord = ( i + blockSize >= nRead && !( (BufferedInput) input ).hasMore() );
                    }
                    // The header byte for this subrecord precedes its data in the same packet.
                    buffer2.writeByte( buildDataHeader( lastRecord, false, blockSize ) );
                    if ( isReceiptRequested() && !isPasswordMismatch() ) {
                        startSession.updateCipher( StringUtil.subarray( buffer, i, blockSize ) );
                    }
                    buffer2.writeBytesRange( buffer, i, blockSize );
                    i += blockSize;
                    // A full packet is sent under the lock and a fresh one started with the D
                    // letter.
                    if ( buffer2.getDataLength() >= vBufferSize ) {
                        synchronized ( syncObject ) {
                            sendPacket( buffer2 );
                        }
                        // Progress counts only bytes already packed: the total read so far minus
                        // what remains of the current chunk, for example 8192 - (4096 - 126) =
                        // 4222.
                        notifyFileData( 1, tempPathValue, sendFileName, tempWriteState, startSession.getDestination(), startSession.getOriginator(), bytesSent - ( nRead - i ), EMPTY_BYTES );
                        if ( nCount == getCreditCount() ) {
                            nCount = 1;
                        } else {
                            ++nCount;
                        }
                        buffer2 = new OftpMessageBuffer( true );
                        buffer2.append( "D" );
                    }
                }
            }
            // A packet holding only the D letter has no data and is not sent.
            if ( buffer2.getDataLength() > 1 ) {
                sendPacket( buffer2 );
                notifyFileData( 1, tempPathValue, sendFileName, tempWriteState, startSession.getDestination(), startSession.getOriginator(), bytesSent, EMPTY_BYTES );
            }
        } catch ( Exception ex ) {
            throw new ProviderException( 679, "Error sending files specified: " + ProviderException.describe( ex ) );
        } finally {
            // The source is closed and the last stage temp file deleted only when the settings ask
            // for streams to be closed after transfer.
            if ( input != null && session.getCloseStreamAfterTransfer() ) {
                try {
                    input.close();
                    input = null;
                    if ( lengthOf( tempFilePath ) > 0 ) {
                        ( new File( tempFilePath ) ).delete();
                    }
                } catch ( IOException ex ) {
                }
            }
            if ( isReceiptRequested() && !isPasswordMismatch() ) {
                startSession.finishCipher();
            }
        }
        
        // The status callback receives the hash text of the sent data; its flag array is not read
        // afterwards.
        boolean overrideFlag[] = { true };
        notifyFileStatus( 1, sendFilePath, sendFileName, tempWriteState, startSession.getDestination(), startSession.getOriginator(), 0, "", bytesSent, startSession.getContentText(), overrideFlag );
        sendCommand( 84 );
    }
    
    /**
     * Packs the end-of-record bit (128), the flag bit (64) and a 6-bit length, so a last record of
     * 40 bytes gives 168; lengths above 63 keep only their low 6 bits.
     */
    private byte buildDataHeader( boolean lastRecord, boolean security, int aCount ) {
        return (byte) ( ( lastRecord ? 128 : 0 ) + ( security ? 64 : 0 ) + ( aCount & 63 ) );
    }
    
    /**
     * Fills the shared error packet, writes it in the format of the current version, sends it and
     * resets the packet for the next use.
     */
    private void sendErrorReply( int errCode, String errStr ) {
        OftpMessageBuffer errMsg = new OftpMessageBuffer( true );
        errorPacket.setCode( errCode );
        errorPacket.setMessage( errStr );
        errorPacket.writeTo( errMsg, protocolVersion );
        sendPacket( errMsg );
        errorPacket.reset();
    }
    
    /**
     * Builds and sends one packet for a command number; where a letter is appended directly, the
     * number is that letter's character code (50 for 2, 82 for R, 84 for T and so on). Any build
     * or send error is rethrown with code 678.
     */
    private void sendCommand( int command ) throws ProviderException {
        if ( command == 78 && protocolVersion < 2 )
        {
            // NERP packets exist only from version 2 on.
            throw new ProviderException( 688, "NERPs are unsupported in protocol version 1.2 and 1.3." );
        }
        OftpMessageBuffer buffer = new OftpMessageBuffer( true );
        try {
            CertificateEntry certReceipt = null;
            switch ( command ) {
                case 22:
                    buffer.append( "IODETTE FTP READY " );
                    buffer.append( CR_BYTE );
                    buffer.writeLength();
                    break;
                
                // Accepts the file; the zero-filled number field is 17 digits wide at version 3
                // and 9 digits below.
                case 50:
                    if ( protocolVersion == 3 ) {
                        buffer.append( "2" );
                        buffer.appendNumber( 0L, 17, "" );
                    } else {
                        buffer.append( "2" );
                        buffer.appendNumber( 0L, 9, "" );
                    }
                    break;
                
                // Rejects the file with rejectCode and the retry flag; version 3 adds a 3-digit
                // reason length and the reason text.
                case 51:
                    buffer.append( "3" );
                    buffer.append( rejectCode );
                    String value = fileAccepted ? "Y" : "N";
                    buffer.append( value );
                    if ( protocolVersion == 3 ) { // 2.0
                        buffer.appendNumber( rejectReason.length(), 3, "Answer Reason Length" );
                        buffer.append( rejectReason );
                    }
                    break;
                
                // Answers restart with Y or N; a refusal also puts sessionState straight back to
                // 2.
                case 52:
                    buffer.append( "4" );
                    value = restartAllowed ? "Y" : "N";
                    buffer.append( value );
                    if ( !restartAllowed ) {
                        sessionState = 2;
                    }
                    break;
                
                case 53:
                    buffer.append( "5" );
                    buffer.appendNumber( 99L, 2, "" );
                    break;
                
                case 67:
                    buffer.append( "C" );
                    buffer.writeFixedString( "", 2, "Reserved" );
                    break;
                
                case 69:
                    // A signing certificate for the receipt is fetched only when a signed receipt
                    // was requested.
                    if ( isReceiptRequested() ) {
                        certReceipt = getCertificate( 4 );
                    }
                    sendRecord.writeHeader( buffer, protocolVersion, certReceipt, syncObject, isPasswordMismatch() );
                    break;
                
                case 70:
                    errorPacket.writeTo( buffer, protocolVersion );
                    errorPacket.reset();
                    break;
                
                case 72:
                    startSession.writeHeader( buffer, protocolVersion );
                    break;
                
                case 74:
                    buffer.append( "J" );
                    break;
                
                case 78:
                    if ( isReceiptRequested() ) {
                        certReceipt = getCertificate( 4 );
                    }
                    sendRecord.writeReasonRecord( buffer, protocolVersion, certReceipt, syncObject, isPasswordMismatch() );
                    break;
                
                case 80:
                    buffer.append( "P" );
                    break;
                
                case 82:
                    buffer.append( "R" );
                    break;
                
                case 84:
                    // The record count and byte count are 17 digits wide at version 3; below it
                    // they are 9 and 12 digits.
                    if ( protocolVersion == 3 ) {
                        buffer.append( "T" );
                        buffer.appendNumber( recordCount, 17, "" );
                        buffer.appendNumber( bytesSent, 17, "Total Sent" );
                    } else {
                        buffer.append( "T" );
                        buffer.appendNumber( recordCount, 9, "" );
                        buffer.appendNumber( bytesSent, 12, "Total Sent" );
                    }
                    break;
                
                case 88:
                    sessionInfo.write( buffer );
                    break;
            }
            sendPacket( buffer );
        } catch ( Exception ex ) {
            throw new ProviderException( 678, "Error building packet to send: " + ProviderException.describe( ex ) );
        }
    }
    
    /**
     * Stops SSL first when it is configured, then closes the connection through the parent.
     */
    private void closeConnection() {
        if ( isSslConfigured() ) {
            stopSsl();
        }
        super.connect( false );
    }
    
    /**
     * Copies the peer's start-session values into sessionInfo; at version 3 the peer's compressed
     * flag becomes the secure-authentication setting.
     */
    private void parseStartSession() throws ProviderException {
        startSessionInfo.parse( inBuffer, 4 );
        setProtocolVersion( startSessionInfo.getVersionCode() );
        remoteSsidSecure = startSessionInfo.getRemoteSsid();
        remotePasswordSecure = startSessionInfo.getRemotePassword();
        sessionInfo.setBufferSize( startSessionInfo.getBufferSize() );
        sessionInfo.setSendAllowedFlag( startSessionInfo.getSendAllowed() );
        // The credit field holds at most three digits, so a credit of 1000 or more is treated as a
        // protocol error.
        if ( startSessionInfo.getCredit() > 999 ) { // Max digits
            throw new ProviderException( 671, "OFTP protocol error." );
        }
        setCreditCount( startSessionInfo.getCredit() );
        if ( protocolVersion == 3 ) { // 2.0
            setSecureAuthentication( startSessionInfo.isCompressed() );
        }
    }
    
    /**
     * Answers the peer's authentication challenge: the 2-byte length at index 5 and 6, high byte
     * first, gives the size of the encrypted challenge starting at index 7, which is decrypted and
     * sent back in an S packet. A decryption failure is answered with error 12 and logged, and no
     * S is sent.
     */
    private void processAuthChallenge() {
        int authChallengeLen = OftpMessageBuffer.toUnsignedShort( inBuffer[5], inBuffer[6]);
        byte[] authChallenge = StringUtil.subarray( inBuffer, 7, authChallengeLen );
        SmimeProcessor smime = new SmimeProcessor( new SmimeLogAdapter( this ), new Object() );
        try {
            smime.setInputBytes( authChallenge );
            smime.setSigningId( getCertificate( 1 ) );
            smime.setDecryptionId( getCertificate( 10 ) );
            smime.getConfigValueByName( "parseInternalHeaders=false" );
            smime.decrypt();
        } catch ( Exception ex ) {
            String authError = "Authentication failed: " + ProviderException.describe( ex );
            sendErrorReply( 12, authError );
            logMessage( 671, authError );
            return;
        }
        OftpMessageBuffer sendBuffer = new OftpMessageBuffer( true );
        sendBuffer.append( "S" );
        sendBuffer.writeBytes( smime.getOutputBytes() );
        sendPacket( sendBuffer );
    }
    
    /**
     * Starts receiving a file: parses the H header, takes over its originator, destination, format
     * and security settings, resolves the local path under basePath, asks the application to
     * accept, and answers with an accept (2) or a reject (3).
     */
    private void processFileHeader() throws ProviderException {
        receiving = true;
        fileTransferDone = false;
        fileHeader.parseHeader( inBuffer, 4, protocolVersion );
        remoteSsid = fileHeader.getOriginator();
        clientPassword = fileHeader.getDestination();
        sfidFormat = fileHeader.getFileFormatCode();
        // Record counting restarts only for the formats whose records processDataRecord counts.
        if ( sfidFormat == 2 || sfidFormat == 3 ) {
            recordCount = 0;
        }
        maxRecordSize = fileHeader.getMaxRecordSize();
        if ( protocolVersion == 3 ) { // 2.0
            restartPosition = fileHeader.getRestartPosition();
            securityMode = fileHeader.getSecurityLevel();
            compressionEnabled = ( fileHeader.getCompressionAlgorithm() == 1 );
            encryptionEnabled = StringUtil.textEquals( fileHeader.getSignedRequest(), "Y" );
            fileDescription = fileHeader.getFileDescription();
        } else {
            restartPosition = fileHeader.getRestartPosition();
        }
        // The local path is basePath joined with the expanded override name; an empty basePath
        // gives no local file at all.
        String localFilePath = basePath.length() > 0 ? PathJoiner.join(basePath, fileHeader.expandTokens( overrideName )) : "";
        // The resolved path has to stay inside basePath, so a name that climbs out of it is
        // refused before the application is asked.
        if ( localFilePath.length() > 0 && !isInsideBasePath( basePath, localFilePath ) ) {
            throw new ProviderException( 671, "Invalid virtual file name: " + fileHeader.getVirtualFileName() );
        }
        filePaths[0] = localFilePath;
        
        // The callback may refuse, replace the local path in filePaths, change the overwrite
        // choice and give an error code and text.
        boolean allowedValue[] =  { true };
        boolean overrideFlag[] = { overwrite };
        int nErrorCode[] = { 0 };
        String vErrorText[] = { "" };
        requestFileAccept( fileHeader.getVirtualFileName(), fileHeader.getFormattedDate( session.getVirtualFileDateFormat() ), fileHeader.getDestination(), fileHeader.getOriginator(), allowedValue, filePaths, overrideFlag, nErrorCode, vErrorText );
        if ( isReceiptRequested() && !isPasswordMismatch() ) {
            fileHeader.initCipher();
        }
        overwrite = overrideFlag[0];
        rejectCode = "";
        // A refusal uses the callback's code and text, falling back to the standard reason for
        // that code; direct output drops the local path; an existing file without overwrite is
        // rejected with code 13.
        if ( !allowedValue[0] ) {
            rejectCode = ReasonCodes.formatErrorCode( nErrorCode[0] );
            rejectReason = vErrorText[0];
            if ( rejectReason == null || rejectReason.length() == 0 ) {
                rejectReason = ReasonCodes.reasonFor( rejectCode );
            }
        } else if ( directOutput != null ) {
            filePaths[0] = "";
        } else if ( !overrideFlag[0] && ( new File( filePaths[0] ) ).exists() ) {
            rejectCode = "13";
            rejectReason = "File exists and overwrite is set to false.";
        }
        if ( rejectCode.length() > 0 ) {
            sendCommand( 51 ); // File Reject
        } else {
            notifySending( 0, filePaths, fileHeader.getVirtualFileName(), fileHeader.getFormattedDate( session.getVirtualFileDateFormat() ), fileHeader.getDestination(), fileHeader.getOriginator() );
            blockCount = 0;
            sendCommand( 50 ); // File Accept
        }
    }
    
    /**
     * Compares canonical paths with a trailing separator, so base /data/in accepts /data/in/a.txt
     * but rejects /data/inbox/a.txt and /data/in/../x; an I/O error counts as outside.
     */
    private static boolean isInsideBasePath( String base, String path ) {
        try {
            String baseCanonical = new File( base ).getCanonicalPath();
            String targetCanonical = new File( path ).getCanonicalPath();
            String prefix = baseCanonical.endsWith( File.separator ) ? baseCanonical : baseCanonical + File.separator;
            return targetCanonical.startsWith( prefix );
        } catch ( IOException ex ) {
            return false;
        }
    }
    
    private void discardPayload() throws ProviderException {
        StringUtil.bytesToString( inBuffer, 5, inBuffer.length - 5 );
    }
    
    /**
     * Always ends in an error: the 2-digit code at index 5, the retry flag at index 7, and at
     * version 3 a 3-digit length at index 8 followed by the reason text. A non-empty reason is
     * reported with the code; otherwise the standard text for the code is used, with a fixed text
     * for 13.
     */
    private void handleFileRejected() throws ProviderException {
        int rejectErrorCode =
                Integer.parseInt( StringUtil.bytesToString( inBuffer, 5, 2 ) );
        String overrideFlag = StringUtil.bytesToString( inBuffer, 7, 1 );
        if ( overrideFlag.equalsIgnoreCase( "y" ) ) {
            retryRequested = true;
        }
        if ( protocolVersion == 3 ) { // 2.0
            int rejectReasonLen =
                    Integer.parseInt( StringUtil.bytesToString( inBuffer, 8, 3 ) );
            String reason = "";
            if ( rejectReasonLen > 0 ) {
                reason = StringUtil.bytesToString( inBuffer, 11, rejectReasonLen );
                throw new ProviderException( 671, rejectErrorCode + ": " + reason );
            }
        }
        String errorText = ReasonCodes.describeFileReject( rejectErrorCode );
        if ( rejectErrorCode == 13 ) {
            errorText = "File exists and overwrite is set to false.";
        }
        throw new ProviderException( 671, errorText );
    }
    
    /**
     * A Y at index 5, or the settings flag read by isSendCdaAfterEfpa, is answered with R;
     * otherwise sessionState goes straight to 2.
     */
    private void handleRestartAnswer() throws ProviderException {
        String restartFlag = StringUtil.bytesToString( inBuffer, 5, 1 );
        boolean manualRestart = ( session != null && session.isSendCdaAfterEfpa() );
        if ( restartFlag.equals( "Y" ) || manualRestart ) {
            sendCommand( 82 );
        } else {
            sessionState = 2;
        }
    }
    
    /**
     * Parses a received E packet, reports it to the application, and when the callback leaves a
     * non-empty hash, compares it with the one in the packet and verifies the signed receipt with
     * decryptCert. Hash or verify failures are only logged, with codes 682 and 683.
     */
    private void processEERP() throws ProviderException {
        receivedRecord.parseHeader( inBuffer, 4, protocolVersion );
        setClientPassword( receivedRecord.getDestination() );
        setRemoteSsid( receivedRecord.getOriginator() );
        // Passed as an out-parameter, so the callback can supply the hash the receipt is compared
        // against.
        String decompress[] = {receivedRecord.getUserDataText()};
        requestFileDetails( receivedRecord.getFileName(), receivedRecord.formatDateTime( session.getVirtualFileDateFormat() ), receivedRecord.getDestination(), receivedRecord.getOriginator(), receivedRecord.getCreator(), receivedRecord.getReasonCode(),
               receivedRecord.getReasonText(), decompress, receivedRecord.getExtUserDataText(), 0 );
        byte[] eerpHash = StringUtil.toByteArray( decompress[0] );
        byte[] eerpData = receivedRecord.getExtUserData();
        if ( eerpHash.length > 0 ) {
            if ( !isPasswordMismatch() ) {
                if ( ByteBuilder.contentEquals( eerpHash, receivedRecord.getUserData() ) == false ) {
                    logMessage( 682, "Invalid hash." );
                }
                try {
                    SmimeProcessor smime = new SmimeProcessor( new SmimeLogAdapter( this ), new Object() );
                    smime.setApplyBase64Encoding( false );
                    smime.setInputBytes( eerpData );
                    smime.setCertificate( decryptCert );
                    smime.getConfigValueByName( "parseInternalHeaders=false" );
                    smime.verify();
                } catch ( Exception ex ) {
                    logMessage( 683, ProviderException.describe( ex ) );
                }
            }
        }
    }
    
    /**
     * Same flow as processEERP for a negative response, whose extended header is parsed;
     * afterwards the reason code's text is logged unless isPasswordMismatch is true.
     */
    private void processNERP() throws ProviderException {
        receivedRecord.parseExtendedHeader( inBuffer, 4, protocolVersion );
        setClientPassword( receivedRecord.getDestination() );
        setRemoteSsid( receivedRecord.getOriginator() );
        String decompress[] = {receivedRecord.getUserDataText()};
        requestFileDetails( receivedRecord.getFileName(), receivedRecord.formatDateTime( session.getVirtualFileDateFormat() ), receivedRecord.getDestination(), receivedRecord.getOriginator(), receivedRecord.getCreator(), receivedRecord.getReasonCode(),
               receivedRecord.getReasonText(), decompress, receivedRecord.getExtUserDataText(), 0 );
        byte[] legalObject = StringUtil.toByteArray( decompress[0] );
        byte[] legalReceipt = receivedRecord.getExtUserData();
        if ( legalObject.length > 0 ) {
            if ( !isPasswordMismatch() ) {
                if ( ByteBuilder.contentEquals( legalObject, receivedRecord.getUserData() ) == false ) {
                    logMessage( 682, "Invalid hash." );
                }
                try {
                    SmimeProcessor smime = new SmimeProcessor( new SmimeLogAdapter( this ), new Object() );
                    smime.setApplyBase64Encoding( false );
                    smime.setInputBytes( legalReceipt );
                    smime.setCertificate( decryptCert );
                    smime.getConfigValueByName( "parseInternalHeaders=false" );
                    smime.verify();
                } catch ( Exception ex ) {
                    logMessage( 683, ProviderException.describe( ex ) );
                }
            }
        }
        if ( !isPasswordMismatch() ) {
            logMessage( 671, ReasonCodes.describeReason( receivedRecord.getReasonCode() ) );
        }
    }
    
    /**
     * Decodes the 2-digit reason at index 5 of an F packet into text, adds the peer's own text
     * when present, logs it with a code chosen per reason, and clears busy.
     */
    private void processSessionError() throws ProviderException {
        int errorCode = Integer.parseInt(
                StringUtil.bytesToString( inBuffer, 5, 2 ) );
        String errDesc = "";
        switch ( errorCode ) {
            case 1:
                errDesc += "Command not recognized.";
                break;
            
            case 2:
                errDesc += "Protocol violation.";
                break;
            
            case 3:
                errDesc += "Invalid client SSID code.";
                break;
            
            case 4:
                errDesc += "Invalid client password.";
                break;
            
            case 5:
                errDesc += "Local site emergency close down.";
                break;
            
            case 6:
                errDesc += "Command contained invalid data.";
                break;
            
            case 7:
                errDesc += "Exchange Buffer size error.";
                break;
            
            case 8:
                errDesc += "Resources not available.";
                break;
            
            case 9:
                errDesc += "Timeout.";
                break;
            
            case 10:
                errDesc += "Mode or capabilities incompatible.";
                break;
            
            case 11:
                errDesc += "Invalid challenge response.";
                break;
            
            case 12:
                errDesc += "Secure authentication requirements incompatible";
                break;
            
            case 99:
                errDesc += "Unspecified OFTP protocol error.";
                break;
            
        }
        // The version-3 form carries a 3-digit length at index 7 and the text from index 10;
        // packets of 10 bytes or fewer have no text.
        if ( protocolVersion == 3 && inBuffer.length > 10 ) {
            int errorLen = Integer.parseInt( StringUtil.bytesToString( inBuffer, 7, 3 ) );
            String loggedErrorDesc = StringUtil.bytesToString( inBuffer, 10, errorLen );
            if ( loggedErrorDesc.length() > 0 ) {
                errDesc += " (" + loggedErrorDesc + ")";
            }
        }
        
        switch ( errorCode ) {
            case 1:
                logMessage( 671, errDesc );
                break;
            
            case 2:
                logMessage( 671, errDesc );
                break;
            
            case 3:
                logMessage( 675, errDesc );
                break;
            
            case 4:
                logMessage( 677, errDesc );
                break;
            
            case 5:
                logMessage( 671, errDesc );
                break;
            
            case 6:
                logMessage( 671, errDesc );
                break;
            
            case 7:
                logMessage( 671, errDesc );
                break;
            
            case 8:
                logMessage( 671, errDesc );
                break;
            
            case 9:
                logMessage( 201, errDesc );
                break;
            
            case 10:
                logMessage( 671, errDesc );
                break;
            
            case 11:
                logMessage( 671, errDesc );
                break;
            
            case 12:
                logMessage( 671, errDesc );
                break;
            
            case 99:
                logMessage( 671, errDesc );
                break;
        }
        busy = false;
    }
    
    /**
     * Same layout as processSessionError for a negative end of file: the reason is prefixed with
     * its code and logged with 671.
     */
    private void processProtocolError() {
        int errorCode = Integer.parseInt( StringUtil.bytesToString( inBuffer, 5, 2 ) );
        String errHeader = "[EFNA:" + errorCode + "] ";
        String errDesc = errHeader + ReasonCodes.describeFileError( errorCode );
        if ( protocolVersion == 3 && inBuffer.length > 10 ) {
            int errorLen = Integer.parseInt( StringUtil.bytesToString( inBuffer, 7, 3 ) );
            String loggedErrorDesc = StringUtil.bytesToString( inBuffer, 10, errorLen );
            if ( loggedErrorDesc.length() > 0 ) {
                errDesc += " (" + loggedErrorDesc + ")";
            }
        }
        logMessage( 671, errDesc );
        busy = false;
    }
    
    /**
     * Keeps the low 6 bits of the subrecord header byte, its data length: a header byte of 168
     * gives 40.
     */
    private static int handleSocksBindAddress( byte[] sessionMode ) {
        return (byte) ( (short) ( sessionMode[0] & 255 ) & 63 );
    }
    
    /**
     * Writes one received D packet: walks the subrecords from index 5, each a header byte followed
     * by that many data bytes, hashing and writing each one. After the packet, progress may be
     * reported, and once the number of packets reaches the credit count a C packet grants new
     * credit.
     */
    private void processDataRecord() throws ProviderException {
        // Data arriving when no file is being received closes any open file instead of being
        // written.
        if ( !receiving ) {
            if ( !fileTransferDone ) {
                processStreamEnd();
            }
            return;
        }
        // Checked before the first write only while no output is open and no direct output is set;
        // an existing local file without overwrite stops the transfer.
        if ( outputStream8 == null && directOutput == null ) {
            if ( outputStream8 == null ) {
                if ( overwrite == false ) {
                    if ( filePaths[0].length() > 0 ) {
                        if ( ( new File( filePaths[0]) ).exists() ) {
                            throw new ProviderException( 681, "Local file exists and overwrite is set to false." );
                        }
                    }
                }
            }
        }
        ++blockCount;
        int idx = 5;
        while ( idx < inBuffer.length ) {
            if ( !receiving ) {
                if ( !fileTransferDone ) {
                    processStreamEnd();
                }
                return;
            }
            int nBytes = handleSocksBindAddress( StringUtil.subarray( inBuffer, idx, 1 ) );
            ++idx;
            if ( isReceiptRequested() && !isPasswordMismatch() ) {
                fileHeader.updateCipher( StringUtil.subarray( inBuffer, idx, nBytes ) );
            }
            writeFileData( inBuffer, idx, nBytes );
            idx += nBytes;
            // Records are counted here only for plain data in the two counted formats.
            if ( !isSecurityActive() && !isCompressionActive() ) {
                if ( sfidFormat == 2 || sfidFormat == 3 ) {
                    ++recordCount;
                }
            }
        }
        if ( isProgressReporting() ) {
            notifyFileData( 0, filePaths[0], fileHeader.getVirtualFileName(), fileHeader.getFormattedDate( session.getVirtualFileDateFormat() ), fileHeader.getDestination(), fileHeader.getOriginator(), bytesReceived, EMPTY_BYTES );
        }
        // Example with a credit of 5: the fifth packet since the last C triggers a new C and the
        // count starts again at 0.
        if ( blockCount >= getCreditCount() ) {
            try {
                OftpMessageBuffer buffer = new OftpMessageBuffer( true );
                buffer.append( "C" );
                buffer.writeFixedString( "", 2, "Reserved" );
                sendPacket( buffer );
                blockCount = 0;
            } catch ( Exception ex ) {
                throw new ProviderException( 678, "Error sending packet: " + ProviderException.describe( ex ) );
            }
        }
    }
    
    /**
     * Finishes an incoming file: closes the output, decodes the temp file into the final path,
     * reports status, and marks the transfer done so the next R sends the end-to-end response.
     * Waiters on syncObject are signalled at the end.
     */
    private void processStreamEnd() throws ProviderException {
        if ( isReceiptRequested() && !isPasswordMismatch() ) {
            fileHeader.finishCipher();
        }
        try {
            if ( outputStream8 != null ) {
                outputStream8.close();
                outputStream8 = null;
            } else {
                if ( directOutput != null ) {
                    if ( closeStreamAfterTransfer ) {
                        directOutput.close();
                    }
                }
            }
            outputStream8 = null;
            if ( tempWritePath.length() > 0 ) {
                decodeFile( filePaths[0], tempWritePath );
            }
        } catch ( Exception ex ) {
            logMessage( 679, "Error closing file: " + ProviderException.describe( ex ) );
            throw new ProviderException( 679, "Error closing file: " + ProviderException.describe( ex ) );
        }
        // The callback may turn off restart through the flag array, which then controls the
        // restart answer and whether the next R is answered.
        restartAllowed = true;
        boolean isPerformingDataCompare[] = { restartAllowed };
        notifyFileStatus( 0, filePaths[0], fileHeader.getVirtualFileName(), fileHeader.getFormattedDate( session.getVirtualFileDateFormat() ), fileHeader.getDestination(), fileHeader.getOriginator(), sendRecord.getReasonCode(), sendRecord.getReasonText(), bytesReceived, fileHeader.getContentText(), isPerformingDataCompare );
        restartAllowed = isPerformingDataCompare[0];
        if ( fileHeader.isValidVirtualFileName() ) {
            // Progress is reported only for a valid virtual file name addressed to the local SSID.
            if ( fileHeader.getDestination().equals( sessionInfo.getRemoteSsid() ) ) {
                notifyProgress( filePaths[0], fileHeader.indexOfVirtualFileName() );
            }
        }
        fileTransferDone = true;
        busy = false;
        HashtableUtil.signal( syncObject );
    }
    
    /**
     * Reverses the outgoing stages in the opposite order (decrypt, decompress, verify), each
     * writing a new temp file and deleting the previous one. The first failing stage stores reason
     * 33, 32 or 31 unless a reason is already set, logs it, and skips the later stages. A fully
     * decoded result is moved to path; a failed one may be deleted. The returned value is always
     * path.
     */
    private String decodeFile( String path, String filePath ) {
        FileInputStream in = null;
        FileOutputStream out = null;
        boolean securityProcessed = false;
        String remotePath = "";
        String decompressedPath = "";
        String verifyFilePath = "";
        try {
            // Only runs when encryption was declared; the partner certificate signs and type 10
            // decrypts.
            if ( isEncryptionActive() ) {
                try {
                    remotePath = ReasonCodes.resolveTempFile( tempPath, path + ".decrypted", syncObject );
                    SmimeProcessor smime = new SmimeProcessor( new SmimeLogAdapter(this), new Object() );
                    smime.setSigningId( getCertificate( 2 ) );
                    smime.setDecryptionId( getCertificate( 10 ) );
                    smime.getConfigValueByName( "parseInternalHeaders=false" );
                    smime.setInputFile( filePath );
                    smime.setOutputFile( remotePath );
                    smime.decrypt();
                    ( new File( filePath ) ).delete();
                    filePath = remotePath;
                } catch ( Exception ex ) {
                    securityProcessed = true;
                    sendRecord.setReasonCodeIfAbsent( 33 );
                    sendRecord.setReasonTextIfAbsent( ReasonCodes.describeReason( 33 ) );
                    logMessage( 671, "33:" + ReasonCodes.describeReason( 33 ) + " (" + ProviderException.describe( ex ) + ")" );
                } finally {
                    // The decrypted temp file is removed unless it became the current file.
                    if ( !filePath.equals( remotePath ) ) {
                        ReasonCodes.deleteQuietly( remotePath );
                    }
                }
            }
            // Runs only when no earlier stage failed, decoding the compressed-data content into
            // the .decompressed temp file.
            if ( securityProcessed == false && isCompressionActive() ) {
                try {
                    decompressedPath = ReasonCodes.resolveTempFile( tempPath, path + ".decompressed", syncObject );
                    in = new FileInputStream( filePath );
                    out = new FileOutputStream( decompressedPath );
                    SmimeInboundProcessor smime = new SmimeInboundProcessor( null, syncObject, out );
                    smime.setFlags( flags );
                    smime.setDecryptMode( false );
                    smime.setVerifying( false );
                    smime.setStrictDecrypt( false );
                    smime.processMessage( "Content-Type: application/pkcs7-mime; smime-type=compressed-data;", in );
                    in.close();
                    in = null;
                    out.close();
                    out = null;
                    ( new File( filePath ) ).delete();
                    filePath = decompressedPath;
                } catch ( Exception ex ) {
                    securityProcessed = true;
                    sendRecord.setReasonCodeIfAbsent( 32 );
                    sendRecord.setReasonTextIfAbsent( ReasonCodes.describeReason( 32 ) );
                    logMessage( 671, "32:" + ReasonCodes.describeReason( 32 ) + " (" + ProviderException.describe( ex ) + ")" );
                } finally {
                    if ( in != null ) {
                        try {
                            in.close();
                            in = null;
                        } catch ( IOException ex ) {
                        }
                    }
                    if ( out != null ) {
                        try {
                            out.close();
                            out = null;
                        } catch ( IOException ex ) {
                        }
                    }
                    if ( !filePath.equals( decompressedPath ) ) {
                        ReasonCodes.deleteQuietly( decompressedPath );
                    }
                }
            }
            if ( securityProcessed == false ) {
                if ( isSigningActive() ) {
                    try {
                        verifyFilePath = ReasonCodes.resolveTempFile( tempPath, path + ".verified", syncObject );
                        in = new FileInputStream( filePath );
                        out = new FileOutputStream( verifyFilePath );
                        SmimeProcessor smime = new SmimeProcessor( new SmimeLogAdapter( this ), new Object() );
                        // Both verify certificates are offered as extra certificates when set.
                        if ( altVerifyCert != null ) {
                            smime.getExtraCerts().add( altVerifyCert );
                        }
                        if ( verifyCert != null ) {
                            smime.getExtraCerts().add( verifyCert );
                        }
                        smime.setInputStream( in );
                        smime.setOutputStream( out );
                        smime.getConfigValueByName( "parseInternalHeaders=false" );
                        smime.verify();
                        in.close();
                        in = null;
                        out.close();
                        out = null;
                        ( new File( filePath ) ).delete();
                        filePath = verifyFilePath;
                    } catch ( Exception ex ) {
                        securityProcessed = true;
                        sendRecord.setReasonCodeIfAbsent( 31 );
                        sendRecord.setReasonTextIfAbsent( ReasonCodes.describeReason( 31 ) );
                        logMessage( 671, "31:" + ReasonCodes.describeReason( 31 ) + " (" + ProviderException.describe( ex ) + ")" );
                    } finally {
                        if ( in != null ) {
                            try {
                                in.close();
                                in = null;
                            } catch ( IOException ex ) {
                            }
                        }
                        if ( out != null ) {
                            try {
                                out.close();
                                out = null;
                            } catch ( IOException ex ) {
                            }
                        }
                        if ( !filePath.equals( verifyFilePath ) ) {
                            ReasonCodes.deleteQuietly( verifyFilePath );
                        }
                    }
                }
            }
            // For plain data nothing was staged, so the data is already at path and this block is
            // skipped.
            if ( isSecurityActive() || isCompressionActive() ) {
                if ( securityProcessed ) {
                    if ( session.isDeleteOnError() ) {
                        ( new File( filePath ) ).delete();
                    }
                } else {
                    // With overwrite on, an existing target is removed first so the move can
                    // succeed; a failed move is logged and rethrown.
                    if ( overwrite ) {
                        ( new File( path ) ).delete();
                    }
                    if ( !HashtableUtil.moveFile( filePath, path ) ) {
                        logMessage( 679, "Error processing file: Failed to move the result file from '" +
                               filePath + "' to '" + path + "'." );
                        throw new ProviderException( 679, "Error processing file: Failed to move the result file from '" +
                                                            filePath + "' to '" + path + "'." );
                    }
                    return path;
                }
            }
        } catch ( Exception ex ) {
            logMessage( 679, "Error processing file: " + ProviderException.describe( ex ) );
            throw new ProviderException( 679, "Error processing file: " + ProviderException.describe( ex ) );
        }
        return path;
    }
    
    /**
     * Writes one subrecord's data to the open sink, creating it on the first call: a decoding
     * chunk stream around directOutput, or a file at filePaths[0] or at a temp path when the data
     * is enveloped. With no sink and no local path the data is only reported. Any error is logged
     * and rethrown with code 679.
     */
    private void writeFileData( byte[] buffer, int offset, int aSize ) throws ProviderException {
        try {
            if ( outputStream8 == null ) {
                // Direct output is decoded on the fly, with decryption, decompression and
                // verification set from the declared security unless isPasswordMismatch is true.
                if ( directOutput != null ) {
                    SmimeInboundProcessor smime = new SmimeInboundProcessor( new SmimeLogAdapter( this ), syncObject, directOutput );
                    smime.setFlags( flags );
                    smime.setDecryptMode( ( !isPasswordMismatch() && isEncryptionActive() ) );
                    smime.setAllowPlain( ( !isPasswordMismatch() && isCompressionActive() ) );
                    smime.setVerifying( ( !isPasswordMismatch() && isSigningActive() ) );
                    smime.setDecryptionCert( getCertificate( 2 ) );
                    smime.setRolloverCert( getCertificate( 10 ) );
                    if ( altVerifyCert != null ) {
                        smime.addSignerCert( altVerifyCert );
                    }
                    if ( verifyCert != null ) {
                        smime.addSignerCert( verifyCert );
                    }
                    smime.setStrictDecrypt( false );
                    outputStream8 = new ChunkOutputStream( smime, closeStreamAfterTransfer );
                }
            }
            if ( outputStream8 == null ) {
                if ( filePaths[0].length() > 0 ) {
                    // The byte count restarts each time a new file sink is opened.
                    bytesReceived = 0L;
                    // This local name shadows the tempPath field, which is why the directory is
                    // read as this.tempPath below.
                    String tempPath = filePaths[0];
                    if ( isSecurityActive() || isCompressionActive() ) {
                        if ( !isPasswordMismatch() ) {
                            tempPath += ".tmp";
                            tempPath = ReasonCodes.resolveTempFile( this.tempPath, tempPath, syncObject );
                            tempWritePath = tempPath;
                        } else {
                            tempWritePath = "";
                        }
                    } else {
                        tempWritePath = "";
                    }
                    outputStream8 = new FileOutputStream( tempPath );
                }
            }
            bytesReceived += (long) aSize;
            String tempPath2 = "";
            if ( tempWritePath.length() > 0 ) {
                tempPath2 = tempWritePath;
            } else {
                tempPath2 = filePaths[0];
            }
            // Without per-packet progress reporting, each subrecord is reported together with its
            // data and the running total.
            if ( !isProgressReporting() ) {
                notifyFileData( 0, tempPath2, fileHeader.getVirtualFileName(), fileHeader.getFormattedDate( session.getVirtualFileDateFormat() ), fileHeader.getDestination(), fileHeader.getOriginator(), bytesReceived, StringUtil.subarray( buffer, offset, aSize ) );
            }
            if ( outputStream8 != null ) {
                outputStream8.write( buffer, offset, aSize );
            }
        } catch ( Exception ex ) {
            logMessage( 679, "Error writing data to file: " + ProviderException.describe( ex ) );
            throw new ProviderException( 679, "Error writing data to file: " + ProviderException.describe( ex ) );
        }
    }
    
    /**
     * Frames packets from the byte stream: in read state 0 it collects the 4 header bytes, takes
     * the number in header bytes 1 to 3 as the full packet length, and requests the rest; in state
     * 1 it fills inBuffer, then logs the packet and processes it. The connection must deliver at
     * most the requested length, since each chunk is copied straight in. Any error is stored and
     * answered with error 99.
     */
    @Override
    public void fireDataEvent( byte[] buffer, boolean urgentFlag ) {
        try {
            switch ( readState ) {
                case 0:
                    System.arraycopy( buffer, 0, headerBuffer4, headerPos, buffer.length );
                    headerPos += buffer.length;
                    if ( headerPos < headerBuffer4.length ) {
                        setReadLength( headerBuffer4.length - headerPos );
                    } else {
                        // Example: a length of 20 allocates a 20-byte inBuffer, copies the 4
                        // header bytes in, and asks for 16 more.
                        int packetLen = StringUtil.parseNumber( headerBuffer4, 1, 3 );
                        // A packet of exactly 4 bytes has no body; it is dropped and the next
                        // header awaited.
                        if ( packetLen - headerPos == 0 ) {
                            setReadLength( 4 );
                            headerPos = 0;
                        } else {
                            inBuffer = new byte[packetLen];
                            System.arraycopy( headerBuffer4, 0, inBuffer, 0, headerBuffer4.length );
                            setReadLength( packetLen - headerPos );
                            bufferPos = 4;
                            readState = 1;
                        }
                    }
                    break;
                
                case 1:
                    System.arraycopy( buffer, 0, inBuffer, bufferPos, buffer.length );
                    bufferPos += buffer.length;
                    if ( bufferPos < inBuffer.length ) {
                        setReadLength( inBuffer.length - bufferPos );
                    } else {
                        // Framing is reset before processCommand runs, so replies and new reads
                        // start from a clean header state.
                        dispatchCommand( 0, inBuffer );
                        setReadLength( 4 );
                        readState = 0;
                        headerPos = 0;
                        processCommand();
                    }
                    break;
                
            }
        } catch ( Exception ex ) {
            setException( ex instanceof ProviderException ? (ProviderException) ex : new ProviderException( ex ) );
            String errDesc = ex.getMessage();
            try {
                sendErrorReply( 99, errDesc );
            } catch ( Exception ex2 ) {
            }
        }
        // Always signals waiters and passes the data to the parent, whether processing succeeded
        // or failed.
        HashtableUtil.signal( syncObject );
        super.fireDataEvent( buffer, urgentFlag );
    }
    
    /**
     * On a connection event any open output is closed and the partial temp file deleted; close
     * errors are only rethrown for event 0, and the parent always receives the event.
     */
    @Override
    public void fireProtocolEvent( int event, String data ) {
        try {
            if ( outputStream8 != null ) {
                outputStream8.close();
                outputStream8 = null;
            } else {
                if ( directOutput != null ) {
                    if ( closeStreamAfterTransfer ) {
                        directOutput.close();
                    }
                }
            }
            outputStream8 = null;
            if ( tempWritePath.length() > 0 ) {
                ( new File( tempWritePath ) ).delete();
            }
        } catch ( Throwable ex ) {
            if ( event == 0 ) {
                logMessage( 679, "Error closing file: " + ProviderException.describe( ex ) );
                throw new ProviderException( 679, "Error closing file: " + ProviderException.describe( ex ) );
            }
        } finally {
            super.fireProtocolEvent( event, data );
        }
    }
    
    /**
     * Logs every packet in both directions (flow 0 incoming, 1 outgoing) and derives sessionState
     * from its letter; an X changes the state only when sent. With masking on, X packets are
     * masked before logging, and friendly format rewrites the bytes; level 1 logs a summary and
     * level 3 a dump.
     */
    private void dispatchCommand( int iFlow, byte[] buffer ) {
        byte packetCode = buffer[4];
        boolean isIncoming = ( iFlow == 0 );
        switch ( packetCode ) {
            case '2':
                sessionState = 4;
                break;
            
            case '3':
                sessionState = 9;
                logMessage( 687, "File was not accepted by the destination." );
                break;
            
            case '4':
                sessionState = 6;
                break;
            
            case '5':
                sessionState = 6;
                logMessage( 687, "File was not successfully received by the destination." );
                break;
            
            case 'E':
                sessionState = 7;
                break;
            
            case 'F':
                sessionState = 8;
                break;
            
            case 'H':
                sessionState = 3;
                break;
            
            case 'I':
                sessionState = 1;
                break;
            
            case 'N':
                sessionState = 7;
                if ( isIncoming ) {
                    logMessage( 687, "The file was not processed successfully by the destination." );
                }
                break;
            
            case 'T':
                sessionState = 5;
                break;
            
            case 'X':
                if ( !isIncoming ) {
                    sessionState = 2;
                }
                break;
        }
        // 88 is the character code of X, so start-session packets are the ones masked.
        if ( session.getMaskSensitive() && packetCode == 88 ) {
            buffer = OftpConnection.maskPassword( buffer );
        }
        if ( session != null && session.isFriendlyLogFormat() ) {
            buffer = OftpConnection.processBytes( buffer );
        }
        String packetName = ReasonCodes.commandName( packetCode );
        logPacket( iFlow, buffer, packetCode, packetName );
        if ( session != null && session.getLogLevel() >= 1 ) {
            logMessage( 1, ( ( iFlow == 0 ) ? "Incoming [" : "Outgoing [" ) + packetCode + "] " + packetName, "OFTP" );
        }
        // Log Detail Trace
        if ( session != null && session.getLogLevel() >= 3 ) {
            // With friendly format the buffer was already processed above and is dumped as it is;
            // otherwise it is processed here just for the dump.
            logMessage( 1, ( session != null && session.isFriendlyLogFormat() ? StringUtil.toDump( buffer ) : StringUtil.toDump( OftpConnection.processBytes( buffer ) ) ), "OFTP" );
        }
        // 82 is the character code of R; each R toggles readiness after the packet has been
        // logged.
        if ( packetCode == 82 ) {
            toggleSessionReady();
        }
    }
    
    /**
     * Once the connection is ready, expects a 4-byte header and sends the ready greeting.
     */
    @Override
    public void fireReadyEvent() {
        setReadLength( 4 );
        sendCommand( 22 );
    }
    
    /**
     * Tells the settings the session reached its ready state, identified by sessionId.
     */
    public void notifyClient() {
        session.reportClosedById( sessionId );
    }
    
    /**
     * Lets the application decide on the peer's start-session request through the out-parameter
     * arrays described in processCommand.
     */
    public void negotiateSecureAuth( String s1, String s2, int i, int[] ai, boolean[] aflag, int[] ai1, String[] as ) {
        session.fireStartFile( sessionId, s1, s2, i, ai, aflag, ai1, as );
    }
    
    /**
     * Lets the application accept or refuse an incoming file; the arrays carry back the decision,
     * the local path, overwrite, error code and text.
     */
    public void requestFileAccept( String s, String s2, String s3, String as, boolean[] aflag, String[] as1, boolean[] aflag1, int[] ai, String[] as2 ) {
        session.fireQueryFiles( sessionId, s, s2, s3, as, aflag, as1, aflag1, ai, as2 );
    }
    
    /**
     * Passes a raw packet, its direction and its letter to the settings for logging.
     */
    public void logPacket( int i, byte[] abyte0, int j, String s ) {
        session.fireRawData( sessionId, i, abyte0, j, s );
    }
    
    @Override
    public void logMessage( int i, String s, String s1 ) {
        session.fireCommand( sessionId, i, s, s1 );
    }
    
    /**
     * Reports the start of a transfer; direction 1 is used for sending and 0 for receiving.
     */
    public void notifySending( int i, String[] as, String s, String s1, String s2, String as1 ) {
        session.fireStatus( sessionId, i, as, s, s1, s2, as1 );
    }
    
    /**
     * Reports transfer progress with the running byte count and, when receiving without per-packet
     * reporting, the data itself.
     */
    public void notifyFileData( int i, String s, String s1, String s2, String s3, String s4, long l, byte[] abyte0 ) {
        session.fireFileData( sessionId, i, s, s1, s2, s3, s4, l, abyte0 );
    }
    
    /**
     * Reports the end of a file; the flag array lets the application change a flag that
     * processStreamEnd reads back as restartAllowed.
     */
    public void notifyFileStatus( int i, String s, String s1, String s2, String s3, String s4, int j, String s5, long l, String s6, boolean[] aflag ) {
        session.fireFileInfo( sessionId, i, s, s1, s2, s3, s4, j, s5, l, s6, aflag );
    }
    
    /**
     * Reports an end-to-end response; the array lets the application supply the hash the receipt
     * is checked against.
     */
    public void requestFileDetails( String s, String s1, String s2, String s3, String s4, int i, String s5, String[] as, String s6, int j ) {
        session.fireTransfer( sessionId, s, s1, s2, s3, s4, i, s5, as, s6, j );
    }
    
    public void notifyProgress( String s, int i ) {
        session.fireNotice( sessionId, s, i );
    }
}
