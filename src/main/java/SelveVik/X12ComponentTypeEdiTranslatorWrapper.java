/*
 * Wraps an X12ComponentTypeEdiTranslator, configuring it at construction and acting as its
 * listener. Each translator callback is forwarded to the optional wrapper listener under a
 * different method name, and nothing is forwarded while no listener is set.
 */
package SelveVik;

public class X12ComponentTypeEdiTranslatorWrapper implements X12ComponentTypeEdiTranslatorListener
{
	/**
	 * Created once in the constructor with this wrapper as its listener.
	 */
	private X12ComponentTypeEdiTranslator engine = null;
	private X12ComponentTypeEdiTranslatorWrapperListener listener = null;

	public X12ComponentTypeEdiTranslatorWrapper() {
		this(null);
	}

	public X12ComponentTypeEdiTranslatorWrapper(X12ComponentTypeEdiTranslatorWrapperListener listener) {
		this(listener, null);
	}

	public X12ComponentTypeEdiTranslatorWrapper(X12ComponentTypeEdiTranslatorWrapperListener listener, Object owner) {
		this.listener = listener;
		try {
			// The owner defaults to this wrapper. The initializing flag is raised around the
			// configuration calls and cleared afterwards, and a ProviderException during setup is
			// swallowed.
			this.engine = new X12ComponentTypeEdiTranslator(this, owner == null ? this : owner);
			this.engine.initializing = true;
			this.engine.onStatus(false);
			this.engine.setOverwriteFile(false);
			this.engine.setUseSchemaId(false);
		} catch (ProviderException e) {
		}
		this.engine.initializing = false;
	}

	public String getConfigValue(String name)
	{
		try
		{
			return this.engine.getConfigValueByName(name);
		} catch (ProviderException e) {
			// Lookup failures are rethrown unchecked as ErrorCodeException wrapping the
			// ProviderException.
			throw new ErrorCodeException(e);
		}
	}

	/**
	 * Callback and listener names differ. For example, logParameter goes to onWarning, logRowCount
	 * to onDetail and logQuery to onAlert, so check the pairing before changing either side.
	 */
	@Override
	public void logIndexedParameter(String value1, String value2, int code, String value3) {
		if (this.listener != null)
			this.listener.onEvent(value1, value2, code, value3);
	}

	@Override
	public void logResult(String value1, String value2, String value3) {
		if (this.listener != null)
			this.listener.onMessage(value1, value2, value3);
	}

	@Override
	public void flush() {
		if (this.listener != null)
			this.listener.flush();
	}

	@Override
	public void logParameter(String value1, String value2, int code, String value3) {
		if (this.listener != null)
			this.listener.onWarning(value1, value2, code, value3);
	}

	@Override
	public void logError(int code, String value) {
		if (this.listener != null)
			this.listener.onCode(code, value);
	}

	@Override
	public void logMessage(String value1, String value2) {
		if (this.listener != null)
			this.listener.onPair(value1, value2);
	}

	@Override
	public void logRowCount(String value1, String value2, String value3, String value4) {
		if (this.listener != null)
			this.listener.onDetail(value1, value2, value3, value4);
	}

	@Override
	public void logWarning(String value1, String value2, String value3) {
		if (this.listener != null)
			this.listener.onNotice(value1, value2, value3);
	}

	@Override
	public void logStatement(String value1, String value2, String value3) {
		if (this.listener != null)
			this.listener.onTrace(value1, value2, value3);
	}

	@Override
	public void logText(String value) {
		if (this.listener != null)
			this.listener.onLine(value);
	}

	@Override
	public void logQuery(String value1, String value2, String value3, String value4) {
		if (this.listener != null)
			this.listener.onAlert(value1, value2, value3, value4);
	}

	@Override
	public void logDetailedEvent(int code1, String value1, int code2, String value2,
			String value3, String value4, String value5, int code3) {
		// All eight values are passed through in the same order.
		if (this.listener != null)
			this.listener.onRecord(code1, value1, code2, value2, value3, value4, value5, code3);
	}
}
