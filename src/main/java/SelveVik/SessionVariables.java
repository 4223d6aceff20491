/*
 * Keeps a per-session table of named server variables. It is seeded from a defaults table shared
 * by every instance, which the first construction fills and later ones reuse. Keys are stored
 * lower-case and looked up lower-case, so reads ignore case. set() goes through setValue, which
 * maps NULL to "" and DEFAULT to the stored default, then reports the change to the listener.
 * copy() and clone() give an instance with the same listener and its own table of the current
 * values, so later sets do not reach the source.
 */
package SelveVik;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

class SessionVariables {
    public static String versionComment = "version_comment";
    public static String maxAllowedPacket = "max_allowed_packet";
    public static String netBufferLength = "net_buffer_length";
    public static String characterSetClient = "character_set_client";
    public static String characterSetServer = "character_set_server";
    public static String characterSetConnection = "character_set_connection";
    public static String characterSetResults = "character_set_results";

    public static String sqlMode = "sql_mode";
    public static String autoIncrementIncrement = "auto_increment_increment";
    public static String autoIncrementOffset = "auto_increment_offset";
    public static String autocommit = "autocommit";
    public static String lowerCaseTableNames = "lower_case_table_names";
    public static String sqlSafeUpdates = "sql_safe_updates";
    public static String sqlQuoteShowCreate = "sql_quote_show_create";
    public static String waitTimeout = "wait_timeout";
    public static String interactiveTimeout = "interactive_timeout";
    public static String sqlSelectLimit = "sql_select_limit";
    public static String sqlAutoIsNull = "sql_auto_is_null";
    public static String version = "version";
    public static String generalLog = "general_log";
    public static String generalLogFile = "general_log_file";
    public static String netWriteTimeout = "net_write_timeout";
    public static String oldPasswords = "old_passwords";
    public static String performanceSchema = "performance_schema";
    public static String logOutput = "log_output";

    public static String maxConnections = "max_connections";
    public static String maxSessions = "max_sessions";
    public static String maxUsers = "max_users";
    public static String maxDatabases = "max_databases";

    public static String requireSsl = "require_ssl";
    public static String enableSsl = "enable_ssl";

    public static String timeZone = "time_zone";
    public static String systemTimeZone = "system_time_zone";

    public static String txIsolation = "tx_isolation";

    public static String queryCacheSize = "query_cache_size";
    public static String queryCacheType = "query_cache_type";

    public static String initConnect = "init_connect";
    public static String cloudhubSslCert = "cloudhub_ssl_cert";

    /**
     * These exist in the table but isSettable always refuses them.
     */
    private static final String[] limitVariables = {
            maxConnections, maxSessions, maxUsers, maxDatabases,
    };

    public static String versionNumber = "5.7.6";
    /**
     * Static and shared by all instances; it is also read by setValue to resolve DEFAULT.
     */
    private static Hashtable defaults;
    /**
     * This session's current values, keyed by lower-case name.
     */
    private Hashtable values;
    private StringPairConsumer listener; // Callback to react on changes

    public SessionVariables(StringPairConsumer listener) {
        this.listener = listener;

        // Only a construction that finds the table null fills it; later ones skip straight to
        // copying it.
        if (defaults == null) {
            defaults = new Hashtable();

            defaults.put(characterSetClient, CharsetInfo.DEFAULT_NAME);
            defaults.put(characterSetServer, CharsetInfo.DEFAULT_NAME);
            defaults.put(characterSetConnection, CharsetInfo.DEFAULT_NAME);
            defaults.put(characterSetResults, CharsetInfo.DEFAULT_NAME);

            defaults.put(autoIncrementIncrement, "1");
            defaults.put(autoIncrementOffset, "1");
            defaults.put(autocommit, "1");

            // Taken from the codec's packet-size limit, stored as text like every other default.
            defaults.put(maxAllowedPacket, "" + MySqlPacketCodec.maxPacketSize);
            defaults.put(netBufferLength, "16384");

            defaults.put(versionComment, "25.0.9539.0");

            {
                // The modes are concatenated into one comma-separated string with no spaces.
                String variable =
                        "NO_AUTO_VALUE_ON_ZERO," +
                                "NO_KEY_OPTIONS," +                // No keys
                                "NO_TABLE_OPTIONS," +            // No table options
                                "STRICT_TRANS_TABLES," + // Be strict about errors...
                                "NO_AUTO_CREATE_USER," + // Disallow grant, unless the user exists
                                "NO_ENGINE_SUBSTITUTION";          // Only specific engine types are allowed

                defaults.put(sqlMode, variable);
            }

            defaults.put(lowerCaseTableNames, "1");

            defaults.put(sqlSafeUpdates, "0");
            defaults.put(sqlQuoteShowCreate, "1");

            defaults.put(waitTimeout, "28800");
            defaults.put(interactiveTimeout, "28800");

            defaults.put(sqlSelectLimit, "18446744073709551615");

            defaults.put(sqlAutoIsNull, "OFF");

            defaults.put(version, versionNumber);
            defaults.put(generalLog, "0");
            defaults.put(generalLogFile, "");

            defaults.put(netWriteTimeout, "60");

            defaults.put(oldPasswords, "0");

            defaults.put(performanceSchema, "0");

            defaults.put(logOutput, "FILE");

            defaults.put(maxConnections, "0");
            defaults.put(maxSessions, "0");
            defaults.put(maxUsers, "" + Integer.MAX_VALUE);
            defaults.put(maxDatabases, "" + Integer.MAX_VALUE);


            defaults.put(requireSsl, "FALSE");
            defaults.put(enableSsl, "TRUE");

            defaults.put(timeZone, "SYSTEM");
            defaults.put(systemTimeZone, TimeZone.getDefault().getID());

            defaults.put(queryCacheSize, "0");
            defaults.put(queryCacheType, "OFF");

            defaults.put(txIsolation, "REPEATABLE-READ");

            defaults.put(initConnect, "");
            defaults.put(cloudhubSslCert, "");

            // Replaces the entry put a few lines above with the zone of a default Calendar, so
            // this value is the one stored.
            defaults.put(systemTimeZone, Calendar.getInstance().getTimeZone().getID());
        }

        // Each instance gets its own table, so set() never alters the shared defaults.
        values = copyTable(defaults);
    }

    /**
     * Example: get("AutoCommit") finds "autocommit". An unknown name gives null.
     */
    public String get(String key) {
        key = key.toLowerCase();
        if (values.containsKey(key))
            return (String) values.get(key);

        return null;
    }

    /**
     * The four limit variables are refused even though they exist. Any other name is settable only
     * if it is already present. Example: "MAX_USERS" gives false, "autocommit" gives true, and an
     * unknown name gives false.
     */
    public boolean isSettable(String key) {
        boolean value = true;

        for (String name : limitVariables) {
            if (StringUtil.equalsIgnoreCase(name, key)) {
                value = false;
                break;
            }
        }

        if (!value)
            return value;

        return has(key);
    }

    /**
     * A CodedException2 from StringUtil.parseInt falls back to defaultValue.
     */
    public int getInt(String name, int defaultValue) {
        try {
            return StringUtil.parseInt(get(name), defaultValue);
        } catch (CodedException2 ignored) {
        }
        return defaultValue;
    }

    /**
     * Parses strictly; a CodedException2 from the parse yields defaultValue.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        try {
            return StringUtil.parseBooleanStrict(get(name), defaultValue);
        } catch (CodedException2 ignored) {
        }
        return defaultValue;
    }

    public boolean has(String key) {
        key = key.toLowerCase();
        return values.containsKey(key);
    }

    public void set(String key, String value) {
        setValue(key, value, false);
    }

    /**
     * A null value is dropped silently, with no event. The key is lower-cased before it is stored
     * and reported. set("SQL_MODE","default") restores the sql_mode default, while DEFAULT on a
     * name that has no default stores "".
     */
    private void setValue(String key, String value, Boolean noEvent) {
        if (null == value)
            return;

        if (value.equalsIgnoreCase("NULL"))
            value = "";
        else if (value.equalsIgnoreCase("DEFAULT")) {
            key = key.toLowerCase();
            if (defaults.containsKey(key))
                value = (String) defaults.get(key);
            else
                value = "";
        }

        values.put(key.toLowerCase(), value);
        // noEvent is unboxed here; set always passes false, so every set through it notifies.
        if (!noEvent)
            notifyListener(key.toLowerCase(), value);
    }

    /**
     * A snapshot of the current names in Hashtable enumeration order, which follows no fixed
     * sequence.
     */
    public String[] keys() {
        String[] result = new String[values.size()];
        Enumeration enu = values.keys();
        int index = 0;
        while (enu.hasMoreElements()) {
            result[index++] = (String) enu.nextElement();
        }
        return result;
    }

    /**
     * The constructor already fills values from defaults; copyFrom then replaces them with this
     * instance's values.
     */
    public SessionVariables copy() {
        SessionVariables result = new SessionVariables(listener);
        result.copyFrom(this);
        return result;
    }

    /**
     * Replaces only the values. The listener stays as it was and no event fires.
     */
    public void copyFrom(SessionVariables other) {
        values = copyTable(other.values);
    }

    /**
     * Copies entry by entry; keys and values are the same String objects, which cannot change.
     */
    private Hashtable copyTable(Hashtable source) {
        Hashtable result = new Hashtable();
        Enumeration enu = source.keys();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            result.put(key, source.get(key));
        }
        return result;
    }

    /**
     * A null listener is allowed and simply receives nothing.
     */
    private void notifyListener(String key, String value) {
        if (listener != null)
            listener.accept(key, value);
    }

    /**
     * Does not call super.clone(); it returns a new instance built by copy().
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
