/*
 * Creates its own TradacomsInterchange with itself as listener and primes a few settings while the
 * engine's initializing flag is set, then clears the flag. decrypt reads a configuration value by
 * name from that engine. Each callback does nothing when no listener was given.
 */
package SelveVik;

/**
 * Wraps a TradacomsInterchange for password-based settings and forwards every TradacomsInterchangeListener callback to an
 * optional TradacomsInterchangeWrapperListener under that listener's own method names.
 */
public class TradacomsInterchangeWrapper implements TradacomsInterchangeListener {
	private TradacomsInterchange engine;
	private TradacomsInterchangeWrapperListener listener;

	public TradacomsInterchangeWrapper() {
		this(null);
	}

	public TradacomsInterchangeWrapper(final TradacomsInterchangeWrapperListener aListener) {
		this(aListener, null);
	}

	public TradacomsInterchangeWrapper(final TradacomsInterchangeWrapperListener aListener, final Object aToken) {
		engine = null;
		listener = null;
		listener = aListener;

		try {
			// When no token is given, the wrapper itself is passed as the second argument.
			engine = new TradacomsInterchange(this, (aToken == null) ? this : aToken);
			// Settings are primed while initializing is set; a ProviderException from any call
			// skips the calls after it and is ignored.
			this.engine.initializing = true;
			this.engine.onStatus(false);
			this.engine.setLogLevel(0);
			this.engine.setXmlHeader("");
			this.engine.validatePath("");
		} catch (ProviderException ex) {
		}

		// Raises a NullPointerException if the TradacomsInterchange constructor threw, because engine
		// is then still null.
		engine.initializing = false;
	}

	public String decrypt(final String aKey) {
		try {
			return engine.getConfigValueByName(aKey);
		} catch (ProviderException ex) {
			// Wraps the checked ProviderException in an unchecked ErrorCodeException, so callers
			// need not declare it.
			throw new ErrorCodeException(ex);
		}
	}

	@Override
	public void warnCode(final String anArg1, final String anArg2,
			final int anArg3, final String anArg4) {
		if (listener != null) {
			// Arguments are passed on in the same order, with the int staying third.
			listener.reportIssue(anArg1, anArg2, anArg3, anArg4);
		}
	}

	@Override
	public void onInterchangeEnd(final String anArg1, final String anArg2,
			final String anArg3) {
		if (listener != null) {
			listener.reportNotice(anArg1, anArg2, anArg3);
		}
	}

	@Override
	public void flush() {
		if (listener != null) {
			listener.flush();
		}
	}

	@Override
	public void onTransactionEnd(final String anArg1, final String anArg2,
			final int anArg3, final String anArg4) {
		if (listener != null) {
			// The end of a transaction is reported through the listener's reportError.
			listener.reportError(anArg1, anArg2, anArg3, anArg4);
		}
	}

	@Override
	public void onError(final int anArg1, final String anArg2) {
		if (listener != null) {
			// An engine error is passed on as a plain code and text through onCode.
			listener.onCode(anArg1, anArg2);
		}
	}

	@Override
	public void onResolveSchema(final String anArg1, final String anArg2) {
		if (listener != null) {
			listener.addEntry(anArg1, anArg2);
		}
	}

	@Override
	public void warnDetail(final String anArg1, final String anArg2,
			final String anArg3, final String anArg4) {
		if (listener != null) {
			listener.addFieldEntry(anArg1, anArg2, anArg3, anArg4);
		}
	}

	@Override
	public void onGroupStart(final String anArg1, final String anArg2,
			final String anArg3) {
		if (listener != null) {
			// The start of a group reaches the listener as addMessage.
			listener.addMessage(anArg1, anArg2, anArg3);
		}
	}

	@Override
	public void onInterchangeStart(final String anArg1, final String anArg2,
			final String anArg3) {
		if (listener != null) {
			// The start of an interchange reaches the listener as addWarning.
			listener.addWarning(anArg1, anArg2, anArg3);
		}
	}

	@Override
	public void logText(final String anArg1) {
		if (listener != null) {
			// Log text reaches the listener as a single token.
			listener.onToken(anArg1);
		}
	}

	@Override
	public void onTransactionStart(final String anArg1, final String anArg2,
			final String anArg3, final String anArg4) {
		if (listener != null) {
			listener.addDetail(anArg1, anArg2, anArg3, anArg4);
		}
	}

	@Override
	public void logEvent(final int anArg1, final String anArg2,
			final int anArg3, final String anArg4, final String anArg5,
			final String anArg6, final String anArg7, final int anArg8) {
		if (listener != null) {
			// All eight values are forwarded in their original order.
			listener.onStatement(anArg1, anArg2, anArg3, anArg4, anArg5,
					anArg6, anArg7, anArg8);
		}
	}
}
