package SelveVik;

/**
 * Builds an SftpClient with fixed defaults and forwards its status callbacks to an optional
 * listener.
 */
public class ArchiveWrapper implements IntCallback {
	// ======================================================================
	// VARIABLES
	// ======================================================================
	private SftpClient buffer = null;
	private IntListener listener = null;
	
	// ======================================================================
	// CONSTRUCTOR
	// ======================================================================
	public ArchiveWrapper() {
		this(null);
	}
	
	public ArchiveWrapper(IntListener listener) {
		this(listener, null);
	}
	
	public ArchiveWrapper(IntListener listener, Object object) {
		this.listener = listener;
		try {
			// When no owner object is given, the wrapper itself is passed as the owner.
			buffer = new SftpClient(this, (object == null) ? this : object);
			// The initializing flag is raised around the default setters and cleared afterwards.
			buffer.initializing = true;
			
			buffer.setActive(false);
			
			buffer.setLocalFile("");
			buffer.setRemoteFile("");
			buffer.setRemotePath("");
			
			buffer.setStartByte(0);
			buffer.setFilePermissions("0755");
			
			buffer.setOverwrite(false);
			buffer.setLogLevel(1);
			
		} catch (ProtocolException e) {
		}
		
		// If the SftpClient constructor threw, buffer is still null here and this line throws
		// NullPointerException.
		buffer.initializing = false;
	}
	
	// ======================================================================
	// PUBLIC METHODS
	// ======================================================================
	public String translate(String text) {
		try {
			return buffer.config(text);
		} catch (ProtocolException e) {
			// The checked protocol failure is rethrown unchecked, so callers need no throws
			// clause.
			throw new CryptoRuntimeException(e);
		}
	}
	
	// ======================================================================
	// IMPLEMENTED METHODS - IntCallback
	// ======================================================================
	@Override
	public void onValue(int current) {
		if (listener != null)
			listener.onValue(current);
	}
	
}
