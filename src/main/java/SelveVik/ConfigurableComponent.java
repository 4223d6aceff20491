package SelveVik;

/**
 * The secure-mail sender under CryptoConfigurator (through DriverProperties): a SmimeMailSender
 * whose events reach an owner that is a QuicListener (Http3Listener), and whose settings a
 * subclass reads and writes through getProperty. The event names follow the SMTP sender's:
 * ConnectionStatus, StartTransfer, Transfer, EndTransfer, Error and PITrail; the TLS events
 * (TlsEventListener) go to the owner through SecureTcpClient.
 */
public class ConfigurableComponent extends SmimeMailSender {
	private QuicListener listener = null;

	public ConfigurableComponent(Object owner, Object sync) {
		super(owner, sync);
		if (owner instanceof QuicListener) listener = (QuicListener) owner;
	}

	/**
	 * The headers the message goes with (OtherHeaders with the S/MIME entity's); a subclass may put
	 * its own lines after getDescriptionPrefix().
	 */
	public String getDescription() { return super.getOtherHeaders(); }

	/** OtherHeaders as they were set. */
	public String getDescriptionPrefix() { return getHeaderText(); }

	@Override
	public String getOtherHeaders() { return getDescription(); }

	/** Reads (bare name) or writes one setting; the subclass answers its own names first. */
	protected String getProperty(PropertyAccessor prop) throws ProviderException { return super.getConfigValue(prop); }

	@Override
	protected String getConfigValue(PropertyAccessor prop) throws ProviderException { return getProperty(prop); }

	// ---- events to the owner

	@Override
	public void fireStatusEvent(String event, int code, String description, String detail) {
		if (listener != null) listener.onStatus(event, code, description);
	}

	@Override
	public void onIndex(int direction) {
		if (listener != null) listener.onConnected(direction);
	}

	@Override
	public void notifyBlock(int direction, long transferred, byte[] data) {
		super.notifyBlock(direction, transferred, data);
		if (listener != null) listener.onData(direction, transferred, streams[direction].progress(transferred), data);
	}

	@Override
	public void onClose(int direction) {
		if (listener != null) listener.onClosed(direction);
	}

	@Override
	public void onError(int code, String description) {
		if (listener != null) listener.onError(code, description);
	}

	@Override
	public void logEvent(int direction, String text) {
		if (listener != null) listener.onLog(direction, text);
	}
}
