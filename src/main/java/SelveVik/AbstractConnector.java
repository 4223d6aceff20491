package SelveVik;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base class for connectors to remote data.
 */
public abstract class AbstractConnector {
    /** DSN property for configuring verbosity option. */
    public static String verbosityProperty = "Verbosity";

    /** DSN property for configuring log file. */
    public static String logFileProperty = "LogFile";

    /** DSN property for configuring log file format. */
    public static String logFormatProperty = "LogFormat";

    /** DSN property for configuring rtk file location. */
    public static String rtkProperty = "RTK";

    // Protocol and SubProtocol strings.
    protected String protocol = "";
    protected String subProtocol = "";

    /**
     * Set true by subclasses; read through getSettings by the SingleStore dialect.
     */
    protected boolean enabled = false;
    protected String rtkPath;

    // The connection used to talk with a remote DB server.
    private ConnectionHandler handler = null;
    /**
     * The logger is handed to every handler that connect creates.
     */
    private ConnectionEventLogger eventLogger = new ConnectionEventLogger(this);

    /**
     * A value of -1 or 0 means no idle cleanup timer is started.
     */
    private int maxIdleMinutes = -1;
    private int verbosity = 1;
    private String logFile = null;
    private int logFormat = 0;

    /**
     * Creates AbstractConnector Object.
     */
    protected AbstractConnector() {
    }

    /** @return the vendor
    */
    public abstract String getVendor();

    /**
     * Sets the protocol that clients must use to connect to a Cache database.
     * @param value The name of the protocol that the client will use to connect to the connector.
     */
    public void setProtocol(String value) {
        protocol = value;
    }

    /**
     * Sets the protocol that the connector will use to connect to a Cache database.
     * @param value The name of the subprotocol that the connector will use to connect to remote data.
     */
    public void setSubProtocol(String value) throws CodedException2 {
        subProtocol = value;
    }

    /**
     * Opens the connection to remote data.
     */
    public void open() throws Exception {
        prepare();

        // Workers start only when connect has already created a handler; open alone does not
        // create one.
        if(handler != null) {
            handler.setLogger(logger);
            handler.initWorkers();
        }
    }

    /**
     * Closes the connection to remote data.
     */
    public void close() throws Exception {
        // The handler and the timer are cleared in finally blocks, so a failed close still leaves
        // the connector with neither.
        try {
            if (handler != null)
                handler.shutdown();
        }
        finally {
            handler = null;
        }
        try {
            if (cleanupTimer != null)
                cleanupTimer.cancelTimer();
        }
        finally {
            cleanupTimer = null;
        }
    }

    /**
     * Checks the connection to the remote data. An error with code 600 is ignored,
     * any other error propagates out.
     * @param authorityRoot The name of the root to validate the credentials with.
     */
    public void validate(String authorityRoot) throws Exception {
        // A context is taken from the shared pool for this connector's sub-protocol, checked and
        // always closed.
        DataSourceConfig context = (DataSourceConfig)PoolRegistry.getInstance().connect(getSubProtocolName(), authorityRoot);
        try {
            context.open();
        }
        catch (CodedException2 e) {
            // Error code 600 counts as a pass; any other coded error is thrown on.
            if (!StringUtil.equalsIgnoreCase("600", e.getErrorCode()))
                throw e;
        }
        finally {
            // Errors from closing are ignored so they cannot hide the result of the check.
            try {
                context.close();
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Sets properties for connecting to the remote datasource
     * @param name The name of the property to set.
     * @param value The propery value.
     */
    public void setPropertyForProtocol(String name, String value) throws Exception {
        if (handler != null)
            handler.createDatabase(name, value, protocol);
    }

    /**
     * Sets common properties for connecting to the remote datasource
     * @param name The name of the property to set.
     * @param value The propery value.
     */
    public void setProperty(String name, String value) throws Exception {
        // Do connection properties as well
        if (handler != null)
            handler.createServerRole(name, value);
    }

    /**
     * Sets a property with a limit of 255.
     *
     * @param name The name of the property to set.
     * @param value The property to set.
     */
    public void setPropertyLimited(String name, String value) throws Exception {
        if (handler != null)
            handler.grantPrivilege(name, value, 255);
    }

    private Hashtable<String, Date> timestamps = new Hashtable<String, Date>();

    public void updateTimestamp(String name, boolean remove) {
        // Every change to timestamps locks the table, because evictStale reads it from the timer
        // thread.
        synchronized (timestamps) {
            if (remove) {
                if (timestamps.containsKey(name))
                    timestamps.remove(name);
            }
            else {
                // entries the handler does not allow are dropped instead of refreshed
                if (!hasProperty(name)) {
                    if (timestamps.containsKey(name))
                        timestamps.remove(name);
                }
                else
                    timestamps.put(name, new Date());
            }
        }
    }

    /**
     * Sets the same property for all privileges.
     * @param name The name of the property to set.
     */
    public void applyToAll(String name) throws Exception {
        // Do table properties as well
        if (handler != null) {
            // The same name is granted once for every privilege in the full set.
            Privilege[] selects = PrivilegeSet.ALL_PRIVILEGES;
            for (Privilege select : selects)
                handler.grantPrivilege(null, name, select);
        }
    }

    /**
     * Logs an entry.
     * @param status The status value.
     * @param message The message value.
     * @param type The type value.
     * @param user The user value.
     */
    public void setLogEntry(int status, String message, String type, String user) throws Exception {
        if (handler != null)
            handler.onResult(status, message, type, user);
    }

    /**
     * Sets the call timeout value.
     */
    public void setTimeout(int milliseconds) throws Exception {
        if (handler != null) {
            handler.setPort(milliseconds);
        }
    }

    /**
     * Sets the timeout value and activates the timer for worker threads.
     * @param seconds
     */
    public void setTimeoutSeconds(int seconds) throws Exception {
        // Seconds become milliseconds, e.g. 30 becomes 30000; very large values overflow int.
        int timeout = seconds * 1000;

        // The worker timer checks every 1000 milliseconds.
        int priority = 1000;

        if (handler != null)
        {
            handler.setIdleTimeout(timeout);
            handler.setWorkerInterval(priority);
            handler.setTimerEnabled(true);
        }
    }

    /**
     * Sets the fetch size.
     */
    public void setFetchSize(int rows) throws Exception {
        if (handler != null)
            handler.setMaxConnections(rows);
    }

    /**
     * Sets the maximum thread pool size.
     * @param maxThreads The maximum number of threads.
     */
    public void setMaxThreads(int maxThreads) throws Exception {
        if (handler != null)
            handler.setOption("MaxThreads", Integer.valueOf(maxThreads));
    }

    /**
     * Sets an option value.
     * @param name The name of the option.
     * @param value The property object to set.
     */
    public void setOption(String name, Object value) throws Exception {
        // Four option names are kept on the connector itself and are not passed to the handler;
        // the cast fails if the value has another type.
        if (name.equalsIgnoreCase(verbosityProperty))
            verbosity = ((Integer)value).intValue();
        else if (name.equalsIgnoreCase(logFileProperty))
            logFile = (String)value;
        else if (name.equalsIgnoreCase(logFormatProperty))
            logFormat = ((Integer)value).intValue();
        else if (name.equalsIgnoreCase(rtkProperty))
            rtkPath = (String)value;
        else {
            // Options without a handler are dropped without notice.
            if (handler != null)
                handler.setOption(name, value.toString());
        }
    }

    public void setMaxIdleMinutes(int minutes) {
        maxIdleMinutes = minutes;

        // Always remove the old timer if there is one.
        if (cleanupTimer != null) {
            cleanupTimer.cancelTimer();
            cleanupTimer = null;
            // Tracked timestamps are cleared along with the old timer, so idle time is measured
            // again from scratch.
            timestamps.clear();
        }

        if (minutes > 0) {
            cleanupTimer = new RemotingTimer();
            // Starts now and repeats every five seconds; idleness is measured in whole minutes.
            cleanupTimer.schedule(new CallbackTimerTask(this), 0, 5000L);
        }
    }

    // ------------------
    // Message Logging
    // ------------------

    private RemotingLogger logger;

    /**
     * Initializes a new message logger.
     */
    public void initLogger() {
        // A null or empty log file turns file logging off; only console output remains.
        if (!StringUtil.isEmpty(logFile))
            logger = new DatedFileLogger(logFile, verbosity, logFormat, null);
        else
            logger = null;
    }

    /**
     * Logs a debug message.
     */
    public void logDebug(String message) {
        if (logger != null)
            logger.log(2, "", message);
        // Messages always go to standard output as well, whether or not a file logger exists.
        System.out.println(message);
    }
    public void logDebugFormatted(String vendor, int code, String rawMessage, String[] inserts) {
        String message = rawMessage;
        // Placeholders are only filled when inserts are given; otherwise the raw text is logged as
        // is.
        if (inserts != null && inserts.length > 0)
            message = StringUtil.formatMessage(rawMessage, inserts);
        if (logger != null)
            logger.log(2, vendor, message);
        System.out.println(message);
    }

    /**
     * Logs an error message.
     */
    public void logError(String message) {
        if (logger != null)
            logger.log(0, "", message);
        System.out.println(message);
    }
    public void logErrorFormatted(String vendor, int code, String rawMessage, String[] inserts) {
        String message = rawMessage;
        if (inserts != null && inserts.length > 0)
            message = StringUtil.formatMessage(rawMessage, inserts);
        if (logger != null)
            logger.log(0, vendor, message);
        System.out.println(message);
    }

    // removes the entries that have been idle for longer than maxIdleMinutes
    void evictStale() {
        String [] keysCopy = null;
        synchronized (timestamps) {
            // Keys are copied under the lock so that removeEntry later runs without holding it.
            keysCopy = new String[timestamps.size()];
            Enumeration elements = timestamps.keys();

            int i=0;
            while (elements.hasMoreElements())
                keysCopy[i++] = (String)elements.nextElement();
        }

        for (int i=0; i < keysCopy.length; i++) {
            try {
                String key = keysCopy[i];

                boolean remove = false;
                // Each key is checked again under the lock, since it may have been removed or
                // refreshed after the copy.
                synchronized (timestamps) {
                    if (timestamps.containsKey(key)) {
                        Date date = timestamps.get(key);

                        Date now = new Date();
                        long time = (now.getTime()-date.getTime());
                        // Whole minutes, rounded down; an entry goes only once its idle time is
                        // strictly over the limit.
                        long minutes = time / 1000 / 60;
                        if (minutes > maxIdleMinutes)
                            remove = true;
                    }
                }

                if (remove) {
                    try {
                        removeEntry(key);
                    }
                    finally {
                        // The timestamp is dropped even when removeEntry throws.
                        try {
                            synchronized (timestamps) {
                                if (timestamps.containsKey(key))
                                    timestamps.remove(key);
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
            catch (Exception e) {
            }
        }
    }

    private void removeEntry(String entry) throws Exception {
        if (handler != null)
            handler.disconnect(entry);
    }

    private RemotingTimer cleanupTimer;

    /**
     * Has the handler check that the licence id allows its protocol; it throws if not.
     * @param name The licence id (MachineId.productCode of the serial number).
     * @param value The product named in the refusal.
     */
    protected void setRawProperty(String name, String value) throws Exception {
        if (handler != null)
            handler.checkLicense(name, value);
    }

    /**
     * abstract methods
     */
    protected abstract void prepare() throws Exception;
    protected abstract String getSubProtocolName();
    protected abstract ConnectionFactory createFactory();

    /**
     * Connects to the remote datasource.
     */
    public void connect() throws CodedException2 {
        // Close the connection if its already open.
        if (handler != null)
            handler.shutdown();

        ConnectionFactory factory = createFactory();
        handler = factory.create(protocol, subProtocol, eventLogger);

        // A factory that does not know the protocol pair returns null, which is turned into an
        // error here.
        if (handler == null)
            throw ErrorChainFactory.create(LocalizedMessages.format("The {0} protocol is not supported in this version of {1}.", subProtocol, protocol));

        handler.setListener(eventLogger);
    }

    private boolean hasProperty(String name) {
        // Without a handler no name is allowed, so updateTimestamp only removes entries.
        if (handler != null && handler.isConnectionAllowed(name))
            return true;
        return false;
    }
}
