package SelveVik;

import java.util.Hashtable;
import java.util.UUID;

/**
 * Static helpers the driver calls under this name: reading a whole connection string
 * ("Key1=Value1;Key2='Value 2'") with ConnectionStringTokenizer, and the type names of Java values
 * bound as parameters.
 */
public class ConnectionStringParser
{
    /**
     * The pairs of the string, keyed by the key as written; a pair without a value maps to "".
     * A later pair with the same key replaces an earlier one.
     */
    public static Hashtable<String, String> parseConnectionString(String connectionString) throws Exception
    {
        Hashtable<String, String> result = new Hashtable<String, String>();
        ConnectionStringTokenizer parser = new ConnectionStringTokenizer(connectionString);
        ConnectionPair pair;
        while ((pair = parser.nextPair()) != null)
        {
            if (pair.name != null && pair.name.length() > 0)
                result.put(pair.name, pair.getDefaultValue());
        }
        return result;
    }

    public static Hashtable<String, String> parse(String connectionString) throws Exception
    {
        return parseConnectionString(connectionString);
    }

    /**
     * The pairs of the string in their order, as ConnectionStringTokenizer reads them; pairs without
     * a key are left out, as in parseConnectionString.
     */
    public static ConnectionPair[] parsePairs(String connectionString) throws Exception
    {
        java.util.ArrayList<ConnectionPair> pairs = new java.util.ArrayList<ConnectionPair>();
        ConnectionStringTokenizer parser = new ConnectionStringTokenizer(connectionString);
        ConnectionPair pair;
        while ((pair = parser.nextPair()) != null)
        {
            if (pair.name != null && pair.name.length() > 0)
                pairs.add(pair);
        }
        return pairs.toArray(new ConnectionPair[0]);
    }

    public static Hashtable<String, String> parseOptions(String connectionString) throws Exception
    {
        return parseConnectionString(connectionString);
    }

    /**
     * The JDBC type name (as SqlTypes.toJdbcType reads it) for values of a Java class; any other
     * class is VARCHAR.
     */
    public static String typeOf(Class<?> type)
    {
        return typeNames(type)[0];
    }

    /**
     * The schema type name (as SchemaTypeUtils.typeCodeFor reads it) for values of a Java class;
     * any other class is string.
     */
    public static String typeNameOf(Class<?> type)
    {
        return typeNames(type)[1];
    }

    private static String[] typeNames(Class<?> type)
    {
        if (type == Integer.class)
            return new String[] { "INTEGER", "int" };
        if (type == Long.class)
            return new String[] { "BIGINT", "long" };
        if (type == Short.class)
            return new String[] { "SMALLINT", "short" };
        if (type == Byte.class)
            return new String[] { "SMALLINT", "tinyint" };
        if (type == Boolean.class)
            return new String[] { "BIT", "bool" };
        if (type == Float.class)
            return new String[] { "FLOAT", "float" };
        if (type == Double.class)
            return new String[] { "DOUBLE", "double" };
        if (type == java.math.BigDecimal.class || type == java.math.BigInteger.class)
            return new String[] { "DECIMAL", "decimal" };
        if (type == java.sql.Date.class || type == java.time.LocalDate.class)
            return new String[] { "DATE", "date" };
        if (type == java.sql.Time.class || type == java.time.LocalTime.class)
            return new String[] { "TIME", "time" };
        if (type != null && (java.util.Date.class.isAssignableFrom(type) || type == java.time.LocalDateTime.class))
            return new String[] { "TIMESTAMP", "datetime" };
        if (type == byte[].class)
            return new String[] { "VARBINARY", "binary" };
        if (type == UUID.class)
            return new String[] { "UUID", "uuid" };
        return new String[] { "VARCHAR", "string" };
    }

    /**
     * The parameter of the list with the given name; a leading '@' on either name is ignored.
     * Null when there is none.
     */
    public static SqlParameter findParameter(SqlParameterList parameters, String name)
    {
        if (parameters == null || name == null)
            return null;
        int offset = name.startsWith("@") ? 1 : 0;
        for (SqlParameter param : parameters)
        {
            if (param == null || param.getName() == null)
                continue;
            String parameterName = param.getName();
            if (StringUtil.regionMatches(name, offset, parameterName, parameterName.startsWith("@") ? 1 : 0))
                return param;
        }
        return null;
    }

    public static SqlParameter lookupParameter(SqlParameterList parameters, String name)
    {
        return findParameter(parameters, name);
    }

    /**
     * The digest of the bytes with the named algorithm of the JDK (MD5, SHA-1, SHA-256...).
     */
    public static byte[] digest(String algorithm, byte[] data) throws java.security.NoSuchAlgorithmException
    {
        return java.security.MessageDigest.getInstance(algorithm).digest(data);
    }

    public static byte[] md5(byte[] data) throws java.security.NoSuchAlgorithmException
    {
        return digest("MD5", data);
    }

    /**
     * An environment variable, or the Java system property of that name when the variable is not
     * set; defaultValue when neither is set. A refused read is logged to logger when one is given.
     */
    public static String getEnvironmentValue(String name, String defaultValue, ConnectionLogger logger)
    {
        String value = null;
        try
        {
            value = System.getenv(name);
            if (StringUtil.isEmpty(value))
                value = System.getProperty(name);
        }
        catch (SecurityException e)
        {
            if (logger != null)
                logger.logThrowable(3, LogCategory.SETTINGS, e);
        }
        return StringUtil.isEmpty(value) ? defaultValue : value;
    }

    public static String readEnvironment(String name, String defaultValue, ConnectionLogger logger)
    {
        return getEnvironmentValue(name, defaultValue, logger);
    }

    public static String readSetting(String name, String defaultValue, ConnectionLogger logger)
    {
        return getEnvironmentValue(name, defaultValue, logger);
    }

    /**
     * True when the QueryFullMetadata setting lists the metadata type ("Tables", "Columns"...):
     * the source then returns that metadata whole in one call, and the caller filters it.
     */
    public static boolean isFlagSet(ConnectionView connection, String metadataType)
    {
        return StringUtil.indexOfIgnoreCase((String[]) connection.getProperty(DriverProperty.QueryFullMetadata), metadataType) > -1;
    }

    /**
     * The name of an index a script does not name: catalog, schema, table and the index's own
     * part joined by '_', leaving out null parts (as CacheConnectionBase names an unnamed primary
     * key "C_S_T_PRIMARYKEY").
     */
    public static String buildIndexName(String catalog, String schema, String table, String name)
    {
        StringBuilder buf = new StringBuilder();
        if (catalog != null)
            buf.append(catalog).append("_");
        if (schema != null)
            buf.append(schema).append("_");
        if (table != null)
            buf.append(table).append("_");
        return buf.append(name).toString();
    }

    /**
     * Logs one page of a paged read: its page token (null for the last page), its row count and the
     * milliseconds since the fetch started, in the EXEC Page category (as PageDownloadQueue logs).
     */
    public static void logPageFetch(ConnectionView connection, String token, int rowCount, long startMillis)
    {
        ConnectionLogger logger = connection == null ? null : connection.getConnectionLogger();
        if (logger != null)
            logger.logMessage(3, Messages.EXEC_PAGE, "Page fetched. Next page token: [{0}], rows: {1}, time: {2} ms.",
                token, rowCount, System.currentTimeMillis() - startMillis);
    }

    // The names the paged cursors use for it.
    public static void logQuery(ConnectionView connection, String token, int rowCount, long startMillis) { logPageFetch(connection, token, rowCount, startMillis); }

    public static void notifyProgress(ConnectionView connection, String token, int rowCount, long startMillis) { logPageFetch(connection, token, rowCount, startMillis); }

    public static void logRead(ConnectionView connection, String token, int rowCount, long startMillis) { logPageFetch(connection, token, rowCount, startMillis); }

    /** Random bytes from a secure source, as for a salt. */
    public static byte[] randomBytes(int count)
    {
        byte[] bytes = new byte[count];
        new java.security.SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * True when the driver allows no parallel fetch: its ParallelLevel property is set to 1 or
     * less (FetchMode then keeps a paged fetch on one thread).
     */
    public static boolean requiresSerialFetch(ConnectionView connection)
    {
        Object level = connection.getProperty(DriverProperty.ParallelLevel);
        return level != null && StringUtil.parseIntOrDefault(String.valueOf(level), 2) <= 1;
    }

    public static boolean isTableUsed(ConnectionView connection, String metadataType)
    {
        return isFlagSet(connection, metadataType);
    }

    /**
     * The foreign key a column's References property declares, the referenced table taken in the
     * column's catalog and schema. keySeqs counts, per referencing and referenced table, the
     * columns converted so far, so the columns of one key are numbered 1, 2...
     */
    public static ForeignKeyInfo toForeignKeyInfo(ColumnDescriptor column, Hashtable keySeqs)
    {
        String key = column.getTable() + "\0" + column.getReferencedTable();
        Object last = keySeqs.get(key);
        short keySeq = (short) (last == null ? 1 : ((Short) last).shortValue() + 1);
        keySeqs.put(key, Short.valueOf(keySeq));
        return new ForeignKeyInfo(keySeq, column.getCatalog(), column.getSchema(), column.getReferencedTable(),
            column.getReferencedColumn(), column.getCatalog(), column.getSchema(), column.getTable(),
            column.getColumnName(), null, null, java.sql.DatabaseMetaData.importedKeyNotDeferrable, null);
    }

    /**
     * The permission bit that a ProviderPermissions entry names: the operation names that the
     * statements check (BaseStatement.checkPermission), lower case without blanks, or a number.
     * An unknown name gives defaultValue.
     */
    public static int parseFlagValue(String name, int defaultValue)
    {
        switch (name)
        {
            case "create": case "alter": case "drop": case "dropschema": return 1;
            case "insert": return 2;
            case "update": return 4;
            case "delete": return 16;
            case "upsert": return 8;
            case "execute": return 32;
            case "replicate": case "cachecache": return 64;
            case "cache": case "cachequery": case "memoryquery": case "loadmemory": return 128;
            case "selectinto": return 512;
            case "createschema": return 2048;
            case "createlocalview": case "alterlocalview": case "droplocalview": return 4096;
            case "passthrough": return 767;
            default:
                try
                {
                    return Integer.parseInt(name);
                }
                catch (NumberFormatException e)
                {
                    return defaultValue;
                }
        }
    }
}
