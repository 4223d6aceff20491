/*
 * Keeps the keyring, key-generation and logging settings of a ParseListener and serves them as
 * named options. getConfigValue is the single entry point: a bare option returns the current value
 * as a string, a valued option is stored and "" is returned, and names it does not match go to the
 * base class. The constructor applies initDefaults, then wires a KeyringManager and the current
 * PgpKey2 back to this object, and changeKey later swaps in a key that the manager finds. The log
 * methods filter by logLevel and pass their text on to an optional LogListener.
 */
package SelveVik;

//Concrete extension of ParseListener; this listener is used
//with both the Keyring and the current Key.

public class KeyringSettings extends ParseListener {
	
	//General Settings
	private PacketBuffer pendingBuffer   = new PacketBuffer();
	/**
	 * Its listener is this object, changeKey searches it by address, and the ContinueOnInvalidKey
	 * option reads and writes its key merge flag.
	 */
	private KeyringManager keyringManager  = new KeyringManager();
	/**
	 * Set in the constructor and replaced only through setCurrentKey, which turns null into a
	 * fresh key, so the shown code never reads it as null.
	 */
	private PgpKey2 currentKey;
	private PacketBuffer messageBuffer      = new PacketBuffer();
	private PacketBuffer extraBuffer  = new PacketBuffer();
	
	//Key Settings
	private int publicKeyLength;
	private int subKeyLength;
	private int keyUsage;
	private int subkeyUsage;
	private PacketBuffer publicKeySignatureHashAlgorithm = new PacketBuffer();
	private PacketBuffer keyEncryptionAlgorithm = new PacketBuffer();
	private PacketBuffer publicKeyAlgorithm = new PacketBuffer();
	private PacketBuffer subKeyAlgorithm = new PacketBuffer();
	private PacketBuffer curve = new PacketBuffer();
	private PacketBuffer subkeyCurve = new PacketBuffer();	
	private int keyValidityTime;
	/**
	 * Gates logging: logInfo needs at least 1, logDebug and logKey need at least 2, and logKey
	 * asks for the detailed description from 3 up.
	 */
	private int logLevel;
	private boolean importAllKeys;
	/**
	 * An empty buffer means "use the default name for keyringFormat", which the getter supplies.
	 */
	private PacketBuffer publicKeyringFiles = new PacketBuffer();
	private PacketBuffer secretKeyringFiles = new PacketBuffer();
	private boolean autoSelectDsaHash;
	private boolean createRsaSubkeyForEncrypt;
	private boolean allowEmptyPassword;
	private boolean changeSubkeyPassphrase;
	private boolean useArgon2;
	private Argon2Config argon2Params                   = new Argon2Config();
	private int revocationCode;
	private int keySelectionMethod;
	/**
	 * A value of 1 selects the .gpg default file names and any other value selects the keybox
	 * ones; the keyring-file setters recognise a default name only for 1 and 2.
	 */
	private int keyringFormat;
	private int keyBoxProtectionMode;
	private int keyVersion;
	
	private PacketBuffer revocationReason      = new PacketBuffer();
	
	/**
	 * Stays null when the constructor argument is not a LogListener, and then every forward and
	 * logMessage call does nothing.
	 */
	private LogListener listener = null;
	


	public KeyringSettings(Object listener, Object fDispatcher){
		super(fDispatcher);

		if (listener instanceof LogListener){
			this.listener = (LogListener) listener;
		}
		
		// initDefaults does not touch keySelectionMethod, keyringFormat or keyBoxProtectionMode,
		// so those three are given their starting values here, after it.
		this.initDefaults();
		// The manager and the key are both linked back to this object, so their callbacks, signing
		// and logging run through this listener.
		this.keyringManager.setListener(this);
		this.currentKey = new PgpKey2();
		this.currentKey.setCallback(this);
		this.currentKey.setSigner(this);
		this.keySelectionMethod = 2;
		this.keyringFormat = 1;
		this.keyBoxProtectionMode = 0;
		
	}
	
	//initializes all the defaults for the listener
	private void initDefaults(){
		publicKeySignatureHashAlgorithm.set("SHA256");
		keyEncryptionAlgorithm.set("AES128");
		publicKeyAlgorithm.set("automatic");
		// subkeyCurve is not reset here and keeps whatever value it already had.
		subKeyAlgorithm.clear();
		curve.clear();
		this.pendingBuffer.clear();
		this.messageBuffer.clear();
		this.extraBuffer.clear();
		this.publicKeyringFiles.clear();
		this.secretKeyringFiles.clear();
		
		publicKeyLength                     = 3072;
		subKeyLength                        = 0;
		keyUsage                            = 15;
		subkeyUsage                         = 12;
		keyValidityTime                     = 365;
		keyVersion                          = 4;
		logLevel                            = 1;
		importAllKeys                       = true;
		autoSelectDsaHash                   = true;
		createRsaSubkeyForEncrypt           = true;
		allowEmptyPassword                  = false;
		changeSubkeyPassphrase              = true;
		revocationCode                      = 0;
		this.revocationReason.clear();
		useArgon2                           = false;
		argon2Params.reset();
	}
	
	//Replaces the "automatic" public key algorithm with ECDSA;
	//called when the FIPS compliant API is switched on.
	private void applyAutomaticAlgorithm()
	{
		// Only the "automatic" placeholder is replaced; an algorithm chosen explicitly before the
		// switch stays as it is.
		if(this.publicKeyAlgorithm.equals("automatic")){
			publicKeyAlgorithm.set("ECDSA");
		}
	}
	
	//used for debugging information to dump all the information was currently
	//set up in this listener into a single buffer
	private void dumpState(PacketBuffer buffer){
		// Backs the read-only RawKeyData option; the key section is written only when a current
		// key exists.
		buffer.append("=Keyring====================\r\n");
		buffer.append(this.keyringManager.toString());
		if (this.currentKey != null){
			buffer.append("=Key====================\r\n");
			buffer.append(this.currentKey.toString());
		}
	}
	
	private String getPublicKeyringFile(){
		// An unset name falls back to the default for the current format: with keyringFormat 1
		// this returns "pubring.gpg", and with 2 or any other value it returns "pubring.kbx".
		if (publicKeyringFiles.length() == 0){
			if (keyringFormat == 1){
				return "pubring.gpg";
			} else {
				return "pubring.kbx";
			}
		}
		return publicKeyringFiles.asString();
	}
	
	private void setPublicKeyringFile(String fileName){
		// Setting the default name for the current format clears the buffer rather than storing
		// it. For example, with format 1, "PUBRING.GPG" is cleared because the match ignores case,
		// so after a switch to format 2 the getter returns "pubring.kbx" and does not keep the gpg
		// name.
		if (  ((keyringFormat == 1) && StringUtil2.compareIgnoreCase("pubring.gpg", fileName) == 0)
				||  ((keyringFormat == 2) && StringUtil2.compareIgnoreCase("pubring.kbx", fileName) == 0)) {
			this.publicKeyringFiles.clear();
		} else {
			this.publicKeyringFiles.set(fileName);
		}
	}
	
	private String getSecretKeyringFile(){
		if (secretKeyringFiles.length() == 0){
			if (keyringFormat == 1){
				return "secring.gpg";
			} else {
				return "private-keys-v1.d";
			}
		}
		return secretKeyringFiles.asString();
	}
	
	private void setSecretKeyringFile(String fileName){
		// Works like setPublicKeyringFile: the format's own default name is cleared so the getter
		// keeps following keyringFormat, and any other name is stored as given.
		if (((keyringFormat == 1) && StringUtil2.compareIgnoreCase("secring.gpg", fileName) == 0)
				|| ((keyringFormat == 2) && StringUtil2.compareIgnoreCase("private-keys-v1.d", fileName) == 0 )
				){
			this.secretKeyringFiles.clear();
		} else {
			this.secretKeyringFiles.set(fileName);
		}
	}
	
	public PgpKey2 getCurrentKey(){
		return currentKey;
	}
	
	public void setCurrentKey(PgpKey2 key){
		// A null key is replaced by a fresh PgpKey2, so getCurrentKey never returns null after this
		// call and callers need no null check.
		currentKey = (key != null) ? key : new PgpKey2();
		currentKey.setCallback(this);
		currentKey.setSigner(this);		
	}
	
	public int getKeySelectionMethod(){
		return keySelectionMethod;
	}
	
	public void setKeySelectionMethod(int method){
		this.keySelectionMethod = method;
	}
	
	
	/**
	 * Reported through the read-only CurrentKeyPrimaryKeyUsageFlags option, taken from the current
	 * key's encryption flags.
	 */
	public int getCurrentKeyUsageFlags(){	
		return currentKey.getEncryptionFlags();			
	}
	
	
       
	//Returns the current value when the option is bare, otherwise stores
	//the option's value; unknown options are passed to the base listener.
	@Override
	protected String getConfigValue(ConfigSetting option) throws ProviderException{
			
		  // Each settable option follows the same shape: bare returns the field as text, otherwise
		  // the value is parsed into the field and control falls through to the final return of
		  // "".
		  if (option.matchesName("PublicKeyLength")){ 
			if (option.isBare()){
			    return "" + publicKeyLength;
			}
			publicKeyLength = option.getInt();                    
			
		  } else if (option.matchesName("DSAPublicSubKeyLength") || option.matchesName("SubKeyLength")){ 
			if (option.isBare()){
			    return "" + subKeyLength;
			}
			subKeyLength = option.getInt();
			
		  } else if (option.matchesName("KeyUsage")){                  
			if (option.isBare()){
			    return "" + keyUsage;
			}
			keyUsage = option.getInt();
			
		  } else if (option.matchesName("SubkeyUsage")){               
			if (option.isBare()){
			    return "" + subkeyUsage;
			}
			subkeyUsage = option.getInt();
			
		  } else if (option.isBare()
				&& option.matchesName("CurrentKeyPrimaryKeyUsageFlags")){
			return "" + getCurrentKeyUsageFlags();
		
		  } else if (option.matchesName("PublicKeySignatureHashAlgorithm")){
			if (option.isBare()){
			    return publicKeySignatureHashAlgorithm.asString();
			}
			this.publicKeySignatureHashAlgorithm.set(option.getValue());
			
		  } else if (option.matchesName("KeyEncryptionAlgorithm")){ 
			if (option.isBare()){
			    return keyEncryptionAlgorithm.asString();
			}
			this.keyEncryptionAlgorithm
						.set(option.getValue());
			
		  } else if (option.matchesName("PublicKeyAlgorithm")){   
			if (option.isBare()){
			    return publicKeyAlgorithm.asString();
			}
			publicKeyAlgorithm.set(option
						.getValue());
			
		  } else if (option.matchesName("SubKeyAlgorithm")){     
			if (option.isBare()){
			    return subKeyAlgorithm.asString();
			}
			this.subKeyAlgorithm.set(option.getValue());
			
		  } else if (option.matchesName("Curve")){               
			if (option.isBare()){
			    return curve.asString();
			}
			curve.set(option.getValue());
			
		  } else if (option.matchesName("SubkeyCurve")){        
			if (option.isBare()){
			    return subkeyCurve.asString();
			}
			subkeyCurve.set(option.getValue());
			
		  } else if (option.matchesName("KeyValidityTime")){     
			if (option.isBare()){
			    return "" + keyValidityTime;
			}
			keyValidityTime = option.getInt();
			
		  } else if (option.matchesName("RawKeyData") && option.isBare()){
			PacketBuffer buffer = new PacketBuffer();
			this.dumpState(buffer);
			return buffer.asString();
			
		  } else if (option.matchesName("ImportAllKeys")){      
			if (option.isBare()){
			    return "" + importAllKeys;
			}
			importAllKeys = option.getBoolean();
			
		  } else if (option.matchesName("PublicKeyringFile")){   
			if (option.isBare()){
			    return this.getPublicKeyringFile();
			}
			this.setPublicKeyringFile(option.getValue());
			
		  } else if (option.matchesName("SecretKeyringFile")){  
			if (option.isBare()){
			    return this.getSecretKeyringFile();
			}
			this.setSecretKeyringFile(option.getValue());
			
		  } else if (option.matchesName("VersionHeader")){       
			if (option.isBare()){
			    return Preferences2.getBanner();
			}
			Preferences2.appendBanner(option.getValue());
			
		  } else if (option.matchesName("KeyIdLength")){        
			if (option.isBare()){
			    return "" + Preferences2.unitSize;
			}
			// Any value other than 4 is stored as 8; for example, 16 becomes 8. unitSize is a
			// static field of Preferences2, so the change applies beyond this instance.
			Preferences2.unitSize = (option.getInt() == 4) ? 4 : 8;
			
		  } else if (option.matchesName("KeyPreferredSymmetricAlgorithms") && option.isBare()){
			// Each KeyPreferred* option serialises one part of the current key into a fresh buffer
			// and passes those bytes, with a fixed selector, to describePreferences.
			PacketBuffer buffer = new PacketBuffer();
			this.getCurrentKey().writeRevocations(buffer);
			return Preferences2.describePreferences(11, buffer.getBytes());
			
		  } else if (option.matchesName("KeyPreferredAEADAlgorithms") && option.isBare()){
			PacketBuffer buffer = new PacketBuffer();
			this.getCurrentKey().writeSignatures(buffer);
			return Preferences2.describePreferences(39, buffer.getBytes());
			
		  } else if (option.matchesName("KeyPreferredHashAlgorithms") && option.isBare()){
			PacketBuffer buffer = new PacketBuffer();
			this.getCurrentKey().writeCertifications(buffer);
			return Preferences2.describePreferences(21, buffer.getBytes());
			
		  } else if (option.matchesName("KeyPreferredCompressionAlgorithms") && option.isBare()){
			PacketBuffer buffer = new PacketBuffer();
			this.getCurrentKey().writeAttributes(buffer);
			return Preferences2.describePreferences(22, buffer.getBytes());
			
		  } else if (option.matchesName("LogLevel")){            
			if (option.isBare()) {
				return "" + logLevel;
			}
			logLevel = option.getInt();
		  } else if (option.matchesName("PreferredSymmetricAlgorithms")){
			if (option.isBare()){
			    return StringUtil.decodeString(StringUtil.encode(8, Preferences2.getPrimeBytes()));
			}
			 
			// The value is decoded into raw bytes with StringUtil mode 8, and reading it back
			// re-encodes the stored bytes with the same mode.
			byte[] bytes = StringUtil.decode(8, StringUtil.encodeString(option.getValue()));
			Preferences2.appendPrime(bytes, bytes.length);
			
		  } else if (option.matchesName("PreferredAEADAlgorithms")){
			if (option.isBare()){
			    return StringUtil.decodeString(StringUtil.encode(8, Preferences2.getSeedBytes()));
			}
			 
			byte[] bytes = StringUtil.decode(8, StringUtil.encodeString(option.getValue()));
			// The decoded byte count must be even: 3 bytes throw ProviderException 125 before
			// anything is stored, while 4 bytes are accepted.
			if (bytes.length % 2 != 0){
				throw new ProviderException(125, "Invalid preferred AEAD algorithms.");
			}
	    			Preferences2.appendSeed(bytes, bytes.length);
			
		  } else if (option.matchesName("PreferredHashAlgorithms")){
			if (option.isBare()){
			    return StringUtil.decodeString(StringUtil.encode(8, Preferences2.getSaltBytes()));
			}
			 
			byte[] bytes = StringUtil.decode(8, StringUtil.encodeString(option.getValue()));  
	    			Preferences2.appendSalt(bytes, bytes.length);
			
		  } else if (option.matchesName("PreferredCompressionAlgorithms")){
			if (option.isBare()){
			    return StringUtil.decodeString(StringUtil.encode(8, Preferences2.getIvBytes()));
			}
			byte[] bytes = StringUtil.decode(8, StringUtil.encodeString(option.getValue()));
 	   			Preferences2.appendIv(bytes, bytes.length);
			
		  } else if (option.matchesName("AutoSelectDSASignatureHashAlgorithm")
				|| option.matchesName("EnsureValidDSASignatureHashAlgorithm")){
			if (option.isBare()){
			    return "" + autoSelectDsaHash;
			}
			autoSelectDsaHash = option.getBoolean();
			
		  } else if (option.matchesName("CreateRsaSubkeyForEncrypt")){
			if (option.isBare()){
			    return "" + createRsaSubkeyForEncrypt;
			}
			createRsaSubkeyForEncrypt = option.getBoolean();
			
		  } else if (option.matchesName("AllowEmptyPassword")){  
			if (option.isBare()){
			    return "" + allowEmptyPassword;
			}
			allowEmptyPassword = option.getBoolean();
			
		  } else if (option.matchesName("ChangeSubkeyPassphrase")){
			if (option.isBare()){
			    return "" + changeSubkeyPassphrase;
			}
			changeSubkeyPassphrase = option.getBoolean();
			
		  } else if (option.matchesName("UseArgon2")){ 
			if (option.isBare()){
			    return "" + useArgon2;
			}
			 
				// Turning Argon2 on while the FIPS flag is set throws before the field is written,
				// so useArgon2 keeps its old value; turning it off is always accepted.
				if(CryptoConfigBase.fipsCompliantApi && option.getBoolean()){
					throw new ProviderException(9999, "Argon2 is not supported in FIPS mode.");
				}
			useArgon2 = option.getBoolean();
			
		  } else if (option.matchesName("Argon2Iterations")){   
			if (option.isBare()){
			    return "" + argon2Params.iterations;
			}
			// The three Argon2 parameters are stored as given, with no range check.
			argon2Params.iterations = option.getInt();
			
		  } else if (option.matchesName("Argon2Parallelism")){  
			if (option.isBare()){
			    return "" + argon2Params.parallelism;
			}
			argon2Params.parallelism = option.getInt();
			
		  } else if (option.matchesName("Argon2MemorySizeExp")){
			if (option.isBare()){
			    return "" + argon2Params.memoryExponent;
			}
			argon2Params.memoryExponent = option.getInt();
			
		  } else if (option.matchesName("Revoker") && option.isBare()){
			// Returns the current key's armored key, not a stored setting.
			return this.getCurrentKey().getArmoredKey();
			
		  } else if (option.matchesName("RevocationCode")){    
			if (option.isBare()){
			    // A bare RevocationCode returns the current key's revocation reason code, not the stored
			    // revocationCode; the same asymmetry holds for RevocationReason below.
			    return "" + this.getCurrentKey().getRevocationReasonCode();
			}
			revocationCode = option.getInt();
			
		  } else if (option.matchesName("RevocationReason")){   
			if (option.isBare()){
			    return this.getCurrentKey().getArmoredSecret();
			}
			revocationReason.set(option.getValue());
			
		  } else if (option.matchesName("UseFIPSCompliantAPI")){
		       // Setting the value it already has does nothing at all. The flag is read again
		       // after the base class handles the option, so applyAutomaticAlgorithm runs only on
		       // a switch to on.
		       if (option.isBare()){
			   return super.getConfigValue(option);	
			}
			
			//The value is changing
			if (CryptoConfigBase.fipsCompliantApi != option.getBoolean()){
			    			    
			    //Load value into super listener
			    super.getConfigValue(option);
			    
			    //FIPS API was just turned on
			    if (CryptoConfigBase.fipsCompliantApi) this.applyAutomaticAlgorithm();
			}		      	
		  } else if (option.matchesName("ContinueOnInvalidKey")){      
			if (option.isBare()){
			    // Passed straight to the keyring manager; this class keeps no copy.
			    return "" + this.keyringManager.getKeyMerge();
			}
			this.keyringManager.setKeyMerge(option.getBoolean());
			
		  } else if (option.matchesName("KeySelectionMethod")){
			if (option.isBare()){
			    return "" + this.getKeySelectionMethod();
			}
			this.setKeySelectionMethod(option.getInt());
			
		  } else if (option.matchesName("KeyringFormat")){      
			if (option.isBare()){
			    return "" + keyringFormat;
			}
			 
			// A format change also changes which default file names the keyring-file getters
			// return, while explicitly stored names stay as they are.
			keyringFormat = option.getInt();
			
		  } else if (option.matchesName("KeyBoxProtectionMode")){   
			if (option.isBare()){
			    return "" + keyBoxProtectionMode;
			}
			 
			keyBoxProtectionMode = option.getInt();
			
		  } else if (option.matchesName("KeyVersion")){          
			if (option.isBare()){
				return "" + keyVersion;
			}
			 
			keyVersion = option.getInt();
			
		  } else {
			  return super.getConfigValue(option);
		  }
						
	  
	  // Reached after every branch that stores a value.
	  return "";
	}
	
	@Override
	public void changeKey(String address) {
		// Logs the address, searches the keyring, and makes the found key current only at the end,
		// so a failed lookup leaves the current key unchanged.
		PacketBuffer packetBuffer = new PacketBuffer();
		
		packetBuffer.set("Changing current key to \"");
		
		packetBuffer.append(address);
		packetBuffer.append("\"");
		
		
		this.logInfo(packetBuffer.asString());
		 
		PgpKey2 found = this.keyringManager.findKey(address);
		if (found == null) {
			
			// The error is logged, which reaches the listener's onLog at any logLevel, before it
			// is thrown as ProviderException 114.
			this.logError(114, Preferences2.getErrorMessage(114));
			throw new ProviderException(114, Preferences2.getErrorMessage(114));
		}
		

		this.logInfo("Finished changing key");
		this.setCurrentKey(found);
	}

	@Override
	public void onPassphraseRequest(String arg0, String arg1, String arg2, String[] arg3) {
		// Delegates to logPassphraseTrial, which logs at debug level and always forwards the
		// request.
		logPassphraseTrial(arg0, arg1, arg2, arg3);
		
	}

	
	//Log Methods
	
	//Log non-error messages
	@Override
	public void logInfo(String message) {
	
			// A logLevel of 0 or below suppresses all informational text, including the formatted
			// line that logError writes.
			if (this.logLevel < 1) {
				return;
			} 
			
			this.forwardMessage(message);
		
	}
	
	//Log information the helps with debugging
	@Override
	public void logDebug(String message) {
	
			if (this.logLevel < 2) {
				return;
			} 			
			this.forwardMessage(message);
		
	}
	
	//Log a description of a key
	@Override
	public void logKey(PgpKey2 key, boolean isSecret, boolean isPublic) {
		
			if (this.logLevel < 2) {
				return;
			} 
			// The first argument to describe asks for the detailed form only from logLevel 3 up.
			this.forwardMessage(key.describe(logLevel >= 3, isSecret, isPublic));
		
	}
	
       @Override
       public boolean isLogLevelEnabled(int logGroup){
	       // For example, logLevel 2 enables groups 0, 1 and 2 but not group 3.
	       if (this.logLevel >= logGroup ){
		       return true;
	       }
	       return false;
	}

	
	public void logPassphraseTrial(String name, String email, String fprint, String[] passphrases) {
		PacketBuffer packetBuffer = new PacketBuffer();			
		packetBuffer.set("Trying passphrase for key(");
		packetBuffer.append(name);
		packetBuffer.append(", id=");
		packetBuffer.append(email);
		packetBuffer.append(", fingerprint=");
		packetBuffer.append(fprint);
		packetBuffer.append(")");			
			
		// Only the log line depends on logLevel; the request is forwarded to the listener in any
		// case.
		this.logDebug(packetBuffer.asString());
		this.forwardPassphraseRequest(name, email, fprint, passphrases);
	}
	
	//Log an error
	public void logError(int errorCode, String errorDesc) {

			// Sends the error two ways: a formatted "Error[code]: text" line through logInfo,
			// which is gated by logLevel, and the raw code and text through logMessage, which is
			// not.
			PacketBuffer buffer = new PacketBuffer();
			buffer.set("Error[");
			buffer.append(errorCode);
			buffer.append("]: ");
			buffer.append(errorDesc);
			this.logInfo(buffer.asString());
		
			this.logMessage(errorCode, errorDesc);
	}

	//Log an Error message
	@Override
	public void logMessage(int i, String errorDesc) {
		if(this.listener != null){
			// The only route that delivers a numeric code to the listener.
			this.listener.onLog(i, errorDesc);
			
		}
		
		
	}

	//Log a passphrase request
	public void forwardPassphraseRequest(String keyName, String email, String fprint,
			String[] passphrases) {
		if(this.listener != null){
			// Passes all four arguments unchanged to the listener's onConnect.
			this.listener.onConnect(keyName, email, fprint, passphrases);
		}
		
	}

	
	public void forwardMessage(String message) {
		if(this.listener != null){
			// Every message from logInfo, logDebug and logKey ends here and reaches the listener
			// through onError.
			this.listener.onError(message);
		}
		
	}

	

}
