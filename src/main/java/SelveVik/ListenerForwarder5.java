package SelveVik;

 public class ListenerForwarder5 implements PgpListener {

	private TypedPair2 listener = null;
	private EventSink10 engine = null;

	
    public ListenerForwarder5() {
        this(null);
    }
    
    public ListenerForwarder5(EventSink10 e) {
        this(e, null);
    }
    
	public ListenerForwarder5(EventSink10 e, Object auditProvider) {
		engine = e;
		
		try {
			// With no audit provider, this forwarder itself is passed as the second argument.
			listener = new TypedPair2(this, (auditProvider != null) ? auditProvider : this);
			// The initializing flag stays raised while the flags are set and is cleared after the
			// try, even when a ProviderException is swallowed.
			listener.initializing = true;
			listener.onStatus(false);
			listener.setOverwriteFile(false);
			listener.setUseSchemaId(false);
		} 
		catch (ProviderException ex) {}

		// If the TypedPair2 constructor throws, listener is still null here and this line throws
		// NullPointerException.
		listener.initializing = false;
	}

	/**
	 * Lookup failures surface as the unchecked ErrorCodeException, so callers need no throws
	 * clause.
	 */
	public String translate(String text) {
		try { 
			return listener.getValueByName(text);
		}
		catch (ProviderException ex) {
			throw new ErrorCodeException(ex);
		}
	}

	/**
	 * Every logging callback forwards to the matching engine method and does nothing when no
	 * engine was given.
	 */
	@Override
	public void logIndexedParameter(String source, String table, int row, String text) {
		if (engine != null) engine.onEventA(source, table, row, text);
	}


	@Override
	public void logResult(String table, String column, String text) {
		if (engine != null) engine.onEventB(table, column, text);
	}

	@Override
	public void flush() {
		if (engine != null) engine.onFlush();
	}


	@Override
	public void logParameter(String table, String column, int row, String text) {
		if (engine != null) engine.onEventC(table, column, row, text);
	}

	@Override
	public void logError(int level, String text) {
		if (engine != null) engine.onCodeMessage(level, text);
	}

	@Override
	public void logMessage(String table, String text) {
		if (engine != null) engine.onPair(table, text);
	}

	@Override
	public void logRowCount(String query, String source, String path, String text) {
		if (engine != null) engine.onQuad(query, source, path, text);
	}


					@Override
					public void logWarning(String table, String column, String text) {
						if (engine != null) engine.onTripleB(table, column, text);
					}


				@Override
				public void logStatement(String text, String table, String column) {
					if (engine != null) engine.onTripleC(text, table, column);
				}

		@Override
		public void logText(String text) {
			if (engine != null) engine.onSingle(text);
		}

		@Override
		public void logQuery(String source, String target, String queryType, String message) {
			if (engine != null) engine.onQuadB(source, target, queryType, message);
		}
		
		@Override
		public void logDetailedEvent(int logRecordId, String pluginId, int expectedCount, String url, String query, String exception, String fileQueryContext, int int8) {
			if (engine != null) engine.onDetailedEvent(logRecordId, pluginId, expectedCount, url, query, exception, fileQueryContext, int8);
		}
	}
