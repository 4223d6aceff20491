/*
 * Runs a connection manager named "MySQL". Its session options live in a SessionVariables store
 * whose change listener discards every update. setOption sends each option name, matched without
 * regard to case, to a server setter, and some values are also mirrored into that store.
 * createConnectionState then builds a per-connection handler from that store. registerProviders
 * installs SQL functions and ensures two system databases exist. INFORMATION_SCHEMA has to be
 * added before "mysql", because "mysql" reuses its driver. checkLicense rejects any license id
 * outside a fixed set of five.
 */
package SelveVik;

/**
 * MySQL server: applies the listener and session options and registers
 * the MySQL-specific providers and databases.
 */
public class MySqlServer extends ConnectionManager implements ConnectionHandler {
	/**
	 * Holds the session variables that setOption fills and createConnectionState hands to each
	 * connection. NoOpListener ignores every change.
	 */
	private SessionVariables settings = new SessionVariables(new NoOpListener());
    
    /**
     * Default ctor
     */
    public MySqlServer() {
        super("MySQL");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initWorkers() throws Exception {
        // Makes repeat calls no-ops once workers are running. The handler is started only if one
        // exists.
        if (running) return;
        if (handler != null) handler.start();
        setListening(true);
        running = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOption(String optionName, Object value) throws Exception {
        // The value must have the boxed type each branch casts to (Integer or Boolean), or a
        // ClassCastException follows. A null value in those branches throws NullPointerException
        // during unboxing.
        if (StringUtil.equalsIgnoreCase("ListeningPort", optionName)) {
            setPort(((Integer) value).intValue());
        } 
        else if (StringUtil.equalsIgnoreCase("SSLAuthenticateClients", optionName)) {
            setSslAuthenticateClients(((Boolean) value).booleanValue());
        } 
        else if (StringUtil.equalsIgnoreCase("KeepAlive", optionName)) {
            setKeepAlive(((Boolean) value).booleanValue());
        } 
        else if (StringUtil.equalsIgnoreCase("KeepAliveTime", optionName)) {
            // Setting KeepAliveTime also switches keep-alive on, whatever KeepAlive was set to
            // before.
            setKeepAliveTime(((Integer) value).intValue());
            setKeepAlive(true);
        } 
        else if (StringUtil.equalsIgnoreCase("KeepAliveInterval", optionName)) {
            setKeepAliveInterval(((Integer) value).intValue());
        } 
        else if (StringUtil.equalsIgnoreCase("MaxConnections", optionName)) {
            setMaxConnections(((Integer) value).intValue());
            // The limit is also stored in the session store as text; for example, Integer 50
            // becomes "50".
            settings.set(SessionVariables.maxConnections, value + "");
        } 
        else if (StringUtil.equalsIgnoreCase("MaxThreads", optionName)) {
            setMaxThreads(((Integer) value).intValue());
        } 
        else if (StringUtil.equalsIgnoreCase("SessionTimeout", optionName)) {
            // Accepts any value type because its toString() text is parsed, with 7200000L passed
            // as the fallback.
            setIdleTimeout(StringUtil.parseLong(value.toString(), 7200000L));
        } 
        else if (StringUtil.equalsIgnoreCase("IdleTcpTimeout", optionName)) {
            // Parsed the same way as SessionTimeout, but with 10000L as the fallback.
            setWriteTimeout(StringUtil.parseLong(value.toString(), 10000L));
        } 
        else if (StringUtil.equalsIgnoreCase(optionName, "max_sessions")) {
            setBufferSize(((Integer) value).intValue());
            settings.set(SessionVariables.maxSessions, value + "");
        }
        else if (StringUtil.equalsIgnoreCase(optionName, "max_users")) {
            setKeepAliveIntervalValue(((Integer) value).intValue());
        }
        else if (StringUtil.equalsIgnoreCase(optionName, "max_databases")) {
            setOutBufferValue(((Integer) value).intValue());
        }
        else if (StringUtil.equalsIgnoreCase(optionName, "allowed_ipaddresses")) {
            setUsername((String) value);
        }
        else if (StringUtil.equalsIgnoreCase(optionName, "OutBufferSize")) {
            setOutBufferSize(((Integer) value).intValue());
        }
        else if (StringUtil.equalsIgnoreCase(optionName, "SslCipherSuites")) {
            setDatabaseFilter((String) value);
        }
        else if (StringUtil.equalsIgnoreCase(optionName, "SslProtocols")) {
        	setPacketSize(((Integer) value).intValue());
        } 
        else if (StringUtil.equalsIgnoreCase(optionName, "DynamicIPBlocking")) {
            setBlockingEnabled(((Boolean) value).booleanValue());
        } 
        else if (settings.has(optionName) && value != null) {
        	settings.set(optionName, value + "");
        }
        else super.config(optionName + "=" + value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkLicense(String lid, String licensee) throws Exception {
        // Only the ids PRO, ENT, SRRF, 1SRV and NXRF pass. Any other id, including null, throws.
        if (!"PRO".equals(lid) && !"ENT".equals(lid) && !"SRRF".equals(lid) &&
            !"1SRV".equals(lid) && !"NXRF".equals(lid)) {
            // The licensee string fills the {0} slot of the message.
            String message = MessageCatalog.formatMessage("The MySQL Remoting feature is only available with a server license of the {0}.", new Object[] { licensee });
            throw ErrorChainFactory.create(new ErrorDetails.Builder().setMessage(message).buildWithDefaultCategory());
        }
    }

	/**
	 * Builds one handler per connection id and attaches a ScopeContext drawn from the current
	 * settings.
	 */
	@Override
	protected Digester createConnectionState(String connectionId) {
		MySqlConnectionHandler logic = new ErrorHandlingExecutor(this, connectionId, logger, factory);
		ScopeContext globals = new ScopeContext();
		// SSL counts as enabled only when enableSsl is true (true if unset) and getLastResult()
		// returns non-null.
		globals.enabled = settings.getBoolean(SessionVariables.enableSsl, true) && 
				          getLastResult() != null;
		
		// SSL is required only if requireSsl is set, and it defaults to false.
		globals.strict = settings.getBoolean(SessionVariables.requireSsl, false);
		globals.globalStore = settings.copy();
		globals.recordStore = handler;
		globals.writer = registry;
		
		logic.attach(globals);
		return logic;
	}

    /**
     * The five function listeners are registered in a fixed order after the "ProviderBase"
     * provider.
     */
    public void registerProviders() {
    	factory.send("ProviderBase", new LazySessionProvider(registry, logger));
    	 
    	 factory.setListener(new DatabaseFunction(this));
    	 factory.setListener(new SchemaFunction(this));
    	 factory.setListener(new SystemVariableFunction(this));
    	 factory.setListener(new TimeDiffFunction(this));
    	 factory.setListener(new SubstringIndexFunction(this));
    	 
        // INFORMATION_SCHEMA is created only when it is absent. A failure opening its driver is
        // rethrown as a RuntimeException that carries the original message and cause.
        if (registry.findDatabase("INFORMATION_SCHEMA") == null) {
            InformationSchemaProvider db = new InformationSchemaProvider();
            try {
                db.setDriver(factory.open(db));
            } catch (Exception ex) {
                throw new RuntimeException(
                        StringUtil.getMessage(ex), ex);
            }
            registry.addDatabase(db);
        }

        if (registry.findDatabase("mysql") == null) {
        	 
            // "mysql" shares the INFORMATION_SCHEMA driver, so that database must already be
            // registered here, or findDatabase returns null and getDriver fails.
            InformationSchemaProvider db = new InformationSchemaProvider("mysql");
            db.setDriver(registry.findDatabase("INFORMATION_SCHEMA").getDriver());
            registry.addDatabase(db);
        }
    	
    }
    
    /**
     * Swallows every key/value notification, so changes to the session store report nowhere.
     */
    class NoOpListener implements StringPairConsumer {
    	private NoOpListener() {}

    	@Override
    	public void accept(String key, String value) {}
    }
    
}
