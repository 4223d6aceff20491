/*
 * Owns a TradacomsEdiWriter and registers itself as the writer's listener. It passes the writer's
 * status, data and log callbacks on to a ResponseListener when one is given, and drops them when
 * there is none. parse reads a writer setting by name.
 */
package SelveVik;

 /**
 * Forwards parser callbacks to an optional listener.
 */
public class TradacomsEdiWriterAdapter implements TradacomsEdiWriterListener {
	private TradacomsEdiWriter parser = null;
	private ResponseListener listener = null;

	public TradacomsEdiWriterAdapter() {
		this(null);
	}

	public TradacomsEdiWriterAdapter(ResponseListener listener) {
		this(listener, null);
	}

	/**
	 * The writer's owner defaults to this adapter. Defaults are applied while initializing is
	 * true, and the flag is cleared afterwards. A ProtocolException during setup is ignored.
	 */
	public TradacomsEdiWriterAdapter(ResponseListener listener, Object owner) {
		this.listener = listener;

		try {
			parser = new TradacomsEdiWriter(this, (owner == null) ? this : owner);

			parser.initializing = true;
			parser.onStatus(false);
			parser.setLogLevel(0);
			parser.setFileName("");
		} catch (ProtocolException e) {
			// Do nothing
		}

		parser.initializing = false;
	}

	public String parse(String v) {
		// A ProtocolException from the lookup is wrapped in a CryptoRuntimeException.
		try {
			return parser.getConfigValueByName(v);
		} catch (ProtocolException e) {
			throw new CryptoRuntimeException(e);
		}
	}

	@Override
	public void status(int s, String m) {
		if (this.listener != null)
			this.listener.onStatus(s, m);
	}

	@Override
	public void data(byte data[]) {
		if (this.listener != null)
			this.listener.onData(data);
	}

	@Override
	public void record(int fmt, String fieldName, int opcode, String tag, String msgType, String msg, int len) {
		if (this.listener != null)
			this.listener.onLogEntry(fmt, fieldName, opcode, tag, msgType, msg, len);
	}
}
