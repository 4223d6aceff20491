/*
 * Keeps one engine's settings and buffers: session header counters, text buffers for input,
 * output, key, IV and raw header, and numeric and boolean options. getConfigValue reads or writes
 * options by name. A bare key returns the current value as text, and any other key assigns it.
 * reset clears the buffers, session data, pending items, compression level and window size, but
 * leaves the stream-closing flags, serialization method, key encoding, PBES2 values and strict
 * validation untouched. Log messages go to the first constructor argument, but only when it is an
 * IndexedStringListener.
 */
package SelveVik;

import java.util.Vector;

/**
 * Holds the header settings and configuration values of the processor.
 */
public class DeflateProcessor extends AbstractStore{

    private MetricsBundle session = new MetricsBundle();
    private TextBuffer inputBuffer = new TextBuffer();
	private TextBuffer outputBuffer = new TextBuffer();
	private TextBuffer keyBuffer = new TextBuffer();
	private TextBuffer ivBuffer = new TextBuffer();
    /** Data passed in through writeData. */
    private ByteStringBuilder dataBuffer = new ByteStringBuilder();
    /** Stores an unparsed header. */
    private TextBuffer rawHeader = new TextBuffer();
	private boolean initialized;
	private CertStoreConfig pendingHeader = null;
    private Vector pendingItems = new Vector();
	/** Window size parameter. */
    private int windowSize;
	/** Compression level. */
    private int compressionLevel;
	private boolean inputClosed = false;
	private boolean outputClosed = false;
	/** The input byte stream. */
	private java.io.InputStream inputStream = null;
	/** The output byte stream. */
	private java.io.OutputStream outputStream = null;
	/** Wrapper for callback interface. */
	protected IndexedStringListener wrapper = null;
	private boolean closeInputAfterProcess;
	private boolean closeOutputAfterProcess;
	private int keyEncoding;
	/**
	 * Stores the method used to serialize the header.
	 */
	private int serializationMethod;
	private int pbes2SaltLength;
	private int pbes2Count;
	private boolean strictValidation;
	private boolean reserved;
	
	

	
	/**
	 * Engine Constructor.
	 */
	public DeflateProcessor(java.lang.Object arg1, java.lang.Object arg2){
		// arg2 goes to AbstractStore; arg1 is kept only when it is an IndexedStringListener,
		// otherwise log messages are dropped.
		super(arg2);
		if (arg1 instanceof IndexedStringListener) {
			wrapper = (IndexedStringListener) arg1;
		}
		// resetState runs first; the defaults set after it are ones resetState does not touch.
		resetState();
		closeInputAfterProcess = true;
		closeOutputAfterProcess = true;
		serializationMethod = 0;
		keyEncoding = 0;
		pbes2SaltLength = 16;
		pbes2Count = 1000;
		strictValidation = false;
		reserved = false;
    }

	
	
	/**
	 * The text is stored in the header as given; getCompressionAlgorithm later throws code 102 if
	 * it is neither empty nor DEF.
	 */
	public void setCompressionAlgorithm(final java.lang.String compressionAlgo){
		session.headerCounters.setZipData(compressionAlgo);
	}

    public int getCompressionAlgorithm(){
		// Maps the stored name back to a number: an empty value gives 0, and DEF gives 1.
		return compressionId(session.headerCounters.getZipData());
    }
	
    public void setCompressionAlgorithm(int compressionAlgo){
		// Any value other than 0 or 1 throws code 102 before the header is changed.
		String compressionAlgoStr = compressionName(compressionAlgo);
        session.headerCounters.setZipData(compressionAlgoStr);
    }
    
    
    
	public void setCompressionLevel(int compressionLevel){
		this.compressionLevel = compressionLevel;
	}
	
    public void setWindowSize(int nbits){
		this.windowSize = nbits;
    }
    
	public void setCertificateText(String key){
		keyBuffer.setText(key);
	}

	public void setCertificateBytes(byte[] key){
		keyBuffer.setBytes(key);
	}

	public void setRawHeader(java.lang.String rawHeader){
		this.rawHeader.setValue(rawHeader);
	}
    
    /**
	 * Provide data to this engine.
	 */
	public void writeData(byte[] d){
		dataBuffer.setBytes(d);
	}
	
	
	public void reset(){
		resetState();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
    private void resetState() throws ProtocolException{
		session.resetAll();
    	inputBuffer.clear();
    	outputBuffer.clear();
    	keyBuffer.clear();
    	ivBuffer.clear();
    	dataBuffer.clear();
    	rawHeader.clear();
		pendingItems.clear();
		initialized = false;
		inputClosed = false;
		outputClosed = false;
		pendingHeader = null;
		compressionLevel = 0;
		windowSize = 0;
	}

	
	// Internals
	
	/*
	 * Map from an int value to the String stored in the
	 * CompressionAlgorithm header field.
	 */
	private String compressionName(int i){
		// 0 maps to an empty string and 1 to DEF.
		if(i==0){
			return "";
		}else if(i==1){
			return "DEF";
		}else{
			throw new ProtocolException(102, 
					"Unsupported compression algorithm.");
		}
	}

	/*
	 * Map from the String stored in the CompressionAlgorithm
	 * header field to an int value.
	 */
	private int compressionId(String s){
		TextBuffer sb = new TextBuffer();
		sb.setValue(s);
		// Values reach here from setCompressionAlgorithm(String), which stores any text, so
		// unknown names only surface here as code 102.
		if(sb.length()<=0){
			return 0;
		}else if (sb.equalsValue("DEF")) {
			return 1;
		}else{
			throw new ProtocolException(102, 
					"Unsupported compression algorithm.");
		}
	}
	
	/**
	 * Bare get refers to get without a value and = set to a value.
	 */
	@Override
	protected String getConfigValue(PropertyAccessor key) throws ProtocolException{
		// Non-bare keys assign the option and return this empty string. Bare keys append the value
		// to it; for example, pbes2Count 1000 becomes "1000", and a boolean becomes "true" or
		// "false".
		String prop = "";
		if(key.matchesName("SerializationMethod")){
			if(key.isBare()){
				prop += serializationMethod;
			}else{
				serializationMethod = key.getInt();
			}
		}else if(key.matchesName("PBES2Count")){
			if(key.isBare()){
				prop += pbes2Count;
			}else{
				pbes2Count = key.getInt();
			}
		}else if(key.matchesName("PBES2SaltLength")){
			if(key.isBare()){
				prop += pbes2SaltLength;
			}else{
				pbes2SaltLength = key.getInt();
			}
		
		}else if(key.matchesName("CloseInputStreamAfterProcess")){
			if(key.isBare()){
				prop += closeInputAfterProcess;
			}else{
				closeInputAfterProcess = key.getBoolean();
			}	
		}else if(key.matchesName("CloseOutputStreamAfterProcess")){
			if(key.isBare()){
				prop += closeOutputAfterProcess;
			}else{
				closeOutputAfterProcess = key.getBoolean();
			}	
		}else if(key.matchesName("CompressionAlgorithm")){
			if(key.isBare()){
				// Reported as the number 0 or 1 through compressionId, not as the stored name.
				prop += getCompressionAlgorithm();
			}else{
				setCompressionAlgorithm(key.getInt());
			}	
		}else if(key.matchesName("PartyUInfo")){
			if(key.isBare()){
				prop = session.headerCounters.getPartyUInfo();
			}else{
				session.headerCounters.setPartyUInfo(key.getValueString());
			}
		}else if(key.matchesName("PartyVInfo")){
			if(key.isBare()){
				prop = session.headerCounters.getPartyVInfo();
			}else{
				session.headerCounters.setPartyVInfo(key.getValueString());
			}
		}else if(key.matchesName("StrictValidation")){
			if(key.isBare()){
				prop += strictValidation;
			}else{
				strictValidation = key.getBoolean();
			}	
		}else if(key.matchesName("KeyEncoding")){
			if(key.isBare()){
				prop += keyEncoding;
			}else{
				keyEncoding = key.getInt();
			}	
		}else if(key.matchesName("RawHeader") && key.isBare()){
			prop += session.headerCounters.toString();
		}else{
			// Names not matched above are handled by AbstractStore.
			return super.getConfigValue(key);
		}
        return prop;
	}
	
	
	@Override
	public void logMessage(int level, String message){
        // Without a listener the message is dropped.
        if(wrapper!=null) wrapper.onIndexedString(level, message);
	}
	
}
