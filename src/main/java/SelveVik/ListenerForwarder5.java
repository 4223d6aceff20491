/*
 * Adapts PgpListener logging callbacks to the matching EventSink10 methods. It also owns a
 * TypedPair2 engine that the constructor builds and configures. translate delegates to that
 * engine. The no-argument and one-argument constructors chain to the three-argument one, filling
 * in null for the listener and the audit provider.
 */
package SelveVik;

 public class ListenerForwarder5 implements PgpListener {

	private TypedPair2 engine = null;
	private EventSink10 listener = null;

	
    public ListenerForwarder5() {
        this(null);
    }
    
    public ListenerForwarder5(EventSink10 e) {
        this(e, null);
    }
    
	/**
	 * A null EventSink10 is allowed and turns every callback into a no-op. A null auditProvider
	 * makes this forwarder serve as the engine's second argument as well as its first.
	 */
	public ListenerForwarder5(EventSink10 e, Object auditProvider) {
		listener = e;
		
		try {
			engine = new TypedPair2(this, (auditProvider != null) ? auditProvider : this);
			// The three setup calls below run with initializing set to true, and the flag is
			// cleared once they finish. A ProviderException from the constructor or the setup
			// calls is swallowed.
			engine.initializing = true;
			engine.onStatus(false);
			engine.setOverwriteFile(false);
			engine.setUseSchemaId(false);
		} 
		catch (ProviderException ex) {}

		// If the TypedPair2 constructor throws, engine is still null here and this line throws
		// NullPointerException.
		engine.initializing = false;
	}

	/**
	 * Looks up text by name through the engine. A checked ProviderException is rethrown wrapped in
	 * ErrorCodeException, which must be unchecked because this method declares no throws clause.
	 */
	public String translate(String text) {
		try { 
			return engine.getValueByName(text);
		}
		catch (ProviderException ex) {
			throw new ErrorCodeException(ex);
		}
	}

	/**
	 * Every logging callback forwards to the matching listener method and does nothing when no
	 * listener was given.
	 */
	@Override
	public void logIndexedParameter(String source, String table, int row, String text) {
		if (listener != null) listener.onEventA(source, table, row, text);
	}


	@Override
	public void logResult(String table, String column, String text) {
		if (listener != null) listener.onEventB(table, column, text);
	}

	@Override
	public void flush() {
		if (listener != null) listener.onFlush();
	}


	@Override
	public void logParameter(String table, String column, int row, String text) {
		if (listener != null) listener.onEventC(table, column, row, text);
	}

	@Override
	public void logError(int level, String text) {
		if (listener != null) listener.onCodeMessage(level, text);
	}

	@Override
	public void logMessage(String table, String text) {
		if (listener != null) listener.onPair(table, text);
	}

	/**
	 * The four strings are passed to onQuad in the same order they arrive.
	 */
	@Override
	public void logRowCount(String query, String source, String path, String text) {
		if (listener != null) listener.onQuad(query, source, path, text);
	}


					@Override
					public void logWarning(String table, String column, String text) {
						if (listener != null) listener.onTripleB(table, column, text);
					}


				@Override
				public void logStatement(String text, String table, String column) {
					if (listener != null) listener.onTripleC(text, table, column);
				}

		@Override
		public void logText(String text) {
			if (listener != null) listener.onSingle(text);
		}

		/**
		 * Forwards to onQuadB with the arguments unchanged.
		 */
		@Override
		public void logQuery(String source, String target, String queryType, String message) {
			if (listener != null) listener.onQuadB(source, target, queryType, message);
		}
		
		/**
		 * All eight values, including both ints, are passed straight through to onDetailedEvent.
		 */
		@Override
		public void logDetailedEvent(int logRecordId, String pluginId, int expectedCount, String url, String query, String exception, String fileQueryContext, int int8) {
			if (listener != null) listener.onDetailedEvent(logRecordId, pluginId, expectedCount, url, query, exception, fileQueryContext, int8);
		}
	}
