/*
 * Owns an MllpReceiver, configures it with defaults, exposes a few certificate and configuration
 * calls, and forwards each receiver event to an optional handler. The receiver is built with this
 * wrapper as its listener, and with the given context or, when none is given, the wrapper itself.
 * ProviderException from the configuration calls is rethrown as ErrorCodeException, and events
 * that arrive while no handler is set are dropped.
 */
package SelveVik;

public class MllpReceiverWrapper implements InterchangeListener
{
	private MllpReceiver recv = null;
	private MllpReceiverWrapperListener handler = null;
	
	public MllpReceiverWrapper() {
		this(null);
	}
	public MllpReceiverWrapper(MllpReceiverWrapperListener handler) {
		this(handler, null);
	}
	public MllpReceiverWrapper(MllpReceiverWrapperListener handler, Object context) {
		this.handler = handler;
		try {
			recv =  new MllpReceiver(this, context == null ? this : context);
			// The initializing flag is raised for the default settings and cleared after them; a
			// ProviderException during this setup is swallowed.
			recv.initializing = true;
			recv.onStatus(false);
			recv.setTcpKeepAlive(false);
			recv.setLocalPort(0);
			recv.setRemoteHost("");
			recv.setRemotePort(0);
			recv.setTimeout(60);
		}
		catch(ProviderException t) {
		}
		recv.initializing = false;
	}
	public void writeText(String msg) {
		try {
			// Both writeText and writeRecord replace the accepted server certificate setting with
			// a CertStoreConfig built from their arguments.
			recv.setSslAcceptServerCert(new CertStoreConfig(msg));
		} 
		catch (ProviderException t) {
			throw new ErrorCodeException(t);
		}
	}	
	public void writeRecord(int cmd, String rev, String key, String text) {
		try {
			recv.setSslAcceptServerCert(new CertStoreConfig(cmd, rev, key, text));
		}
		catch (ProviderException t) {
			throw new ErrorCodeException(t);
		}
	}
	public String readValue(String name) {
		try {
			// Returns the receiver's configuration value for the name, converting a
			// ProviderException to ErrorCodeException.
			return recv.getConfigValueByName(name);
		}
		catch (ProviderException t) {
			throw new ErrorCodeException(t);
		}
	}
	
	@Override
	public void onFlag(boolean connected) {
		// Each callback checks handler on every call, so with a null handler it does nothing.
		if(handler != null) 
			handler.onFlag(connected);
	}

	@Override
	public void onFlags(boolean[] errorTextFormat) {
		if(handler != null)
			handler.onFlags(errorTextFormat);
	}

	@Override
	public void onError(int entity, String message) {
		if(handler != null) {
			handler.onError(entity, message);
		}
	}

	@Override
	public void onSegment(String startString, int found, String stopString) {
		if(handler != null) {
			handler.onSegment(startString, found, stopString);
		}
	}

	@Override
	public void onWarning(int code, String message) {
		if(handler != null) {
			handler.onWarning(code, message);
		}
	}

	@Override
	public void onStart() {
		if(handler != null) {
			handler.onStart();
		}
	}
	
	@Override
	public void onInfo(int code, String message) { 
		if(handler != null) {
			handler.onInfo(code, message);
		}
	}

	@Override
	public void onElement(int code, String message, String argument) {
		if(handler != null) {
			handler.onElement(code, message, argument);
		}
	}

	@Override
	public void onCertificate(byte[] tag, String message, String key, String url, boolean[] chunkHasParts) {
		if(handler != null) {
			handler.onCertificate(tag, message, key, url, chunkHasParts);
		}
	}

	@Override
	public void onTlsStatus(String message) {
		if(handler != null) {
			handler.onTlsStatus(message);
		}
	}

	@Override
	public void onEnd() {
		if(handler != null) {
			handler.onEnd();
		}
	}
	@Override
	public void onBinary(long size, byte[] buffer) {
		if(handler != null) {
			handler.onBinary(size, buffer);
		}
	}
}
