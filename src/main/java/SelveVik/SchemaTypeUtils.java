/*
 * Turns textual schema descriptions into typed column, parameter and naming metadata. Type names
 * such as "int" or "xs:decimal" become java.sql.Types codes through typeCodeFor. ColumnConverter
 * or columnSizesWithScale then turn those codes into size, display size and digit triples, which
 * are fed with key and nullability flags into ColumnDescriptor and ProcedureColumn constructors.
 * Other helpers sort "sys_" table names, pick where a table's columns are read from, and build
 * PK_/FK_ constraint names that switch to a shortened, hashed form at 128 characters. Shared state
 * is static: a lazily built type-name array, plus a system-table set and an OAuth method list
 * filled in the static initializer.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.sql.Types;
import java.sql.DatabaseMetaData;

/**
 * Every member is static, so callers use the class name and never need an instance.
 */
public class SchemaTypeUtils
{
    // .NET ticks at the Unix epoch
    public static long epochTicks = DatabaseValueConverter.EPOCH_TICKS;
    /**
     * A shared zero-length array, declared final, for callers that must return no foreign keys
     * without allocating a new array.
     */
    public static final ForeignKeyInfo[] emptyArray = new ForeignKeyInfo[0];
    /**
     * Left null until the first isTypeName call fills it through initTypeNames.
     */
    private static String[] typeNames;
    /**
     * Set once in the static initializer and read only by isOAuthMethod.
     */
    private static final String[] oauthMethods;
    /**
     * Holds lower-cased exact table names, so isKnownSystemTable must lower-case its argument
     * before the lookup.
     */
    final static HashSet<String> systemTables;
    /**
     * Set to a one-element array holding ';' in the static initializer.
     */
    public static char[] sep;
    
    /**
     * Shorthand for createColumnDetailed that passes pseudo as false and leaves the description
     * and extended info null. Without a description, the VARCHAR size cap there applies only when
     * isKey is true.
     */
    public static ColumnDescriptor createColumn(final String catalog, final String schema, final String table, final String column, final String length, final int ordinal, final String type, final boolean isKey, final boolean isIndexed, final String autoIncVal, final String defVal, final String precision, final String scale, final boolean searchable, final String nullable, final boolean hidden) throws CodedException2 {
        return createColumnDetailed(catalog, schema, table, column, length, ordinal, type, isKey, isIndexed, autoIncVal, defVal, precision, scale, searchable, nullable, hidden, false, null, null);
    }
    
    /**
     * Builds one column descriptor from text attributes. The type code comes from typeCodeFor, the
     * binary flavour from binaryFormat, and the size triple from ColumnConverter.getColumnSizes.
     * The size is then capped for key or described string columns, and the autoincrement and
     * nullability flags are resolved. type must not be null, because binaryFormat calls length()
     * on it.
     */
    public static ColumnDescriptor createColumnDetailed(final String catalog, final String schema, final String table, final String column, final String length, final int ordinal, final String type, final boolean isKey, final boolean isIndexed, final String autoIncVal, final String defVal, final String precision, final String scale, final boolean searchable, final String nullable, final boolean hidden, final boolean pseudo, final String description, final Hashtable extendedInfo) throws CodedException2 {
        final int t = typeCodeFor(type);
        final int binaryType = binaryFormat(type);
        // getColumnSizes returns the triple in the order size, display size, digits, which the
        // next three lines unpack.
        final int[] sizes = ColumnConverter.getColumnSizes(t, length, scale);
        int size = sizes[0];
        int displaySize = sizes[1];
        final int digits = sizes[2];
        final boolean hasDesc = !StringUtil.isEmpty(description);
        // Only VARCHAR columns that are keys or carry a non-empty description are capped. Other
        // types and plain columns keep the size from getColumnSizes.
        if ((isKey || hasDesc) && Types.VARCHAR == t) {
            // A positive MaxKeyColumnSize capability sets the cap. In this branch only the size is
            // lowered and the display size keeps its value.
            final int md = QueryCapabilities.PROPERTIES.getInt(DriverProperty.MaxKeyColumnSize);
            if (md > 0) {
                size = Math.min(md, size);
            }
            else {
                // Without a positive capability the cap is 255 and the display size follows it.
                // For example, size 4000 and display size 4000 both become 255.
                size = Math.min(255, size);
                if (displaySize > size) {
                    displaySize = size;
                }
            }
        }
        boolean ai;
        // An explicit autoIncVal wins. Without one, the column is not flagged.
        if (autoIncVal != null) {
            ai = ValueParser.parseBoolean(autoIncVal);
        }
        else {
            ai = false;
        }
        boolean isNullable;
        // When nullable is not given, a key column is reported not nullable and any other column
        // nullable.
        if (nullable != null) {
            isNullable = StringUtil.parseBooleanStrict(nullable, false);
        }
        else {
            isNullable = !isKey;
        }
        // The table name and the column name are each passed twice. The precision argument is not
        // forwarded.
        return new ColumnDescriptor(ordinal, catalog, schema, table, table, column, column, t, binaryType, size, displaySize, digits, searchable, isNullable, hidden, ai, isIndexed, isKey, pseudo, defVal, description, extendedInfo);
    }
    
    /**
     * Builds a stored-procedure parameter descriptor. The direction word is mapped to a
     * DatabaseMetaData procedureColumn code, an empty type defaults to "string", and sizes come
     * from ColumnConverter in the same way as for table columns.
     */
    public static ProcedureColumn newParameter(final String catalog, final String schema, final String proc, final String column, final String parmType, final boolean nullable, final boolean includeInCalls, final boolean searchable, final String type, final String length, final String scale, final String remarks, final int ordinal, final List<String> extendedAttributes) throws CodedException2 {
        // A null direction, or a word outside IN/INPUT, OUT/OUTPUT, INOUT and RESULT_COLUMN, keeps
        // procedureColumnUnknown. The comparisons ignore case, so "Output" maps to
        // procedureColumnOut.
        int catalogInt = DatabaseMetaData.procedureColumnUnknown;
        if (parmType != null) {
            if (parmType.equalsIgnoreCase("IN") || parmType.equalsIgnoreCase("INPUT")) {
                catalogInt = DatabaseMetaData.procedureColumnIn;
            }
            else if (parmType.equalsIgnoreCase("OUT") || parmType.equalsIgnoreCase("OUTPUT")) {
                catalogInt = DatabaseMetaData.procedureColumnOut;
            }
            else if (parmType.equalsIgnoreCase("INOUT")) {
                catalogInt = DatabaseMetaData.procedureColumnInOut;
            }
            else if (parmType.equalsIgnoreCase("RESULT_COLUMN")) {
                catalogInt = DatabaseMetaData.procedureColumnResult;
            }
        }
        String dtype = type;
        // Both null and "" are treated as "string", so a parameter with no declared type becomes
        // VARCHAR rather than the JAVA_OBJECT that typeCodeFor returns for null.
        if (StringUtil.isEmpty(dtype)) {
            dtype = "string";
        }
        final int t = typeCodeFor(dtype);
        final int[] sizes = ColumnConverter.getColumnSizes(t, length, scale);
        final int size = sizes[0];
        final int displaySize = sizes[1];
        final int digits = sizes[2];
        final String tableAlias = proc;
        // The bracketed key joins all four parts, so catalog "C", schema "S", procedure
        // "GetOrders" and column "id" give "[C][S][GetOrders][@id]". The type name comes from
        // ColumnConverter.getTypeName, not from typeName in this class.
        return new ProcedureColumn(ordinal, "[" + catalog + "][" + schema + "][" + proc + "][@" + column + "]", catalog, schema, proc, tableAlias, column, catalogInt, t, size, displaySize, digits, nullable, includeInCalls, ColumnConverter.getTypeName(t), remarks, searchable, extendedAttributes);
    }
    
    /**
     * Returns the binary flavour of a type name: 0 for not binary, 1 for the default or BASE64, 2
     * for RAW and 3 for STREAM. No "xs:" prefix is stripped here, so the name must start with
     * "binary" itself.
     */
    public static int binaryFormat(final String type) {
        final int l = type.length();
        // The name must be strictly longer than "binary". Plain "binary" returns 0, so typeCodeFor
        // recognises it by its own exact match, while "binary:raw" enters here.
        if (l > "binary".length() && StringUtil.regionMatches("binary", 0, type, 0, "binary".length())) {
            if (l > "binary".length() + 1) {
                // The one character right after "binary" is skipped whatever it is, and the rest
                // is upper-cased. "binary:stream" gives "STREAM", so the result is 3.
                final String format = type.substring("binary".length() + 1).toUpperCase();
                if (format.equals("RAW")) {
                    return 2;
                }
                if (format.equals("STREAM")) {
                    return 3;
                }
                if (format.equals("BASE64")) {
                    return 1;
                }
            }
            // A separator with no suffix, or an unknown suffix such as "binary:hex", still counts
            // as binary with flavour 1.
            return 1;
        }
        // Names such as "varbinary" do not start with "binary" and return 0 here.
        return 0;
    }
    
    /**
     * Maps a type name to a java.sql.Types code by case-insensitive comparison. Names that are not
     * recognised fall through to VARCHAR, so a caller cannot use the result to tell "string" apart
     * from a misspelled type.
     */
    public static int typeCodeFor(final String type) {
        // Only null gives JAVA_OBJECT. An empty string passes every test and ends as VARCHAR.
        if (type == null) {
            return Types.JAVA_OBJECT;
        }
        String dtype = type;
        // The "xs:" check is case-sensitive, so "xs:Int32" becomes "Int32" and maps to INTEGER,
        // while "XS:int" keeps its prefix and falls through to VARCHAR.
        if (dtype.startsWith("xs:")) {
            dtype = dtype.substring(3);
        }
        // "string" and "longvarchar" both map to VARCHAR. No name here yields LONGVARCHAR.
        if (!dtype.equalsIgnoreCase("string") && !dtype.equalsIgnoreCase("longvarchar")) {
            if (dtype.equalsIgnoreCase("char")) {
                return Types.CHAR;
            }
            if (dtype.equalsIgnoreCase("int") || dtype.equalsIgnoreCase("integer") || dtype.equalsIgnoreCase("int32")) {
                return Types.INTEGER;
            }
            if (dtype.equalsIgnoreCase("long") || dtype.equalsIgnoreCase("int64") || dtype.equalsIgnoreCase("bigint")) {
                return Types.BIGINT;
            }
            if (dtype.equalsIgnoreCase("short") || dtype.equalsIgnoreCase("int16") || dtype.equalsIgnoreCase("smallint")) {
                return Types.SMALLINT;
            }
            if (dtype.equalsIgnoreCase("tinyint")) {
                return Types.TINYINT;
            }
            if (dtype.equalsIgnoreCase("bool") || dtype.equalsIgnoreCase("boolean")) {
                return Types.BOOLEAN;
            }
            if (dtype.equalsIgnoreCase("float") || dtype.equalsIgnoreCase("real")) {
                return Types.FLOAT;
            }
            if (dtype.equalsIgnoreCase("double")) {
                return Types.DOUBLE;
            }
            if (dtype.equalsIgnoreCase("decimal") || dtype.equalsIgnoreCase("numeric")) {
                return Types.DECIMAL;
            }
            if (dtype.equalsIgnoreCase("datetime") || dtype.equalsIgnoreCase("timestamp")) {
                return Types.TIMESTAMP;
            }
            if (dtype.equalsIgnoreCase("date")) {
                return Types.DATE;
            }
            if (dtype.equalsIgnoreCase("time") || dtype.equalsIgnoreCase("timespan")) {
                return Types.TIME;
            }
            if (dtype.equalsIgnoreCase("binary")) {
                return Types.BINARY;
            }
            if (dtype.equalsIgnoreCase("varbinary")) {
                return Types.VARBINARY;
            }
            if (dtype.equalsIgnoreCase("longvarbinary")) {
                return Types.LONGVARBINARY;
            }
            if (dtype.equalsIgnoreCase("uuid")) {
                // This code is shared with typeName, which maps it back to "uuid", so the two
                // methods round-trip for uuid columns.
                return 66647;
            }
            if (dtype.equalsIgnoreCase("DATA_TYPE_NOT_SPECIFIED")) {
                return TypeConstants.UNKNOWN_TYPE;
            }
            // Catches the "binary" + separator + format names, such as "binary:base64", that the
            // exact "binary" test above misses. They all map to BINARY, whatever their flavour.
            if (binaryFormat(dtype) > 0) {
                return Types.BINARY;
            }
            return Types.VARCHAR;
        }
        else {
            return Types.VARCHAR;
        }
    }
    
    /**
     * TINYINT, SMALLINT, INTEGER and BIGINT count as integers, along with the codes 5000 to 5003.
     * DECIMAL and NUMERIC never do, even with scale 0, and BIT and BOOLEAN are excluded too.
     */
    public static boolean isIntegerType(final int type) {
        switch (type) {
            case 5000:
            case 5001:
            case 5002:
            case 5003:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * REAL is not in this set, although javaClassName maps it to Float.
     */
    public static boolean isFractionalType(final int type) {
        switch (type) {
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Inverse of typeCodeFor for the codes it produces, giving one canonical name per code.
     * INTEGER gives "int" even when it was parsed from "integer", BIGINT gives "long", NUMERIC
     * shares "decimal", TIMESTAMP gives "datetime", and any other code, LONGVARCHAR included,
     * gives "string".
     */
    public static String typeName(final int t) {
        switch (t) {
            case Types.VARBINARY: {
                return "varbinary";
            }
            case Types.LONGVARBINARY: {
                return "longvarbinary";
            }
            case Types.BINARY: {
                return "binary";
            }
            case Types.TINYINT: {
                return "tinyint";
            }
            case Types.BIGINT: {
                return "long";
            }
            case Types.CHAR: {
                return "char";
            }
            case 66647: {
                return "uuid";
            }
            case Types.BOOLEAN: {
                return "bool";
            }
            case Types.VARCHAR: {
                return "string";
            }
            case Types.DOUBLE: {
                return "double";
            }
            case Types.DECIMAL:
            case Types.NUMERIC: {
                return "decimal";
            }
            case Types.FLOAT: {
                return "float";
            }
            case Types.SMALLINT: {
                return "short";
            }
            case Types.INTEGER: {
                return "int";
            }
            case Types.TIME: {
                return "time";
            }
            case Types.DATE: {
                return "date";
            }
            case Types.TIMESTAMP: {
                return "datetime";
            }
            default: {
                return "string";
            }
        }
    }
    
    /**
     * Case-insensitive membership test against the fixed type-name list. It strips no "xs:"
     * prefix, so "xs:int" returns false, and null or empty returns false before the list is built.
     */
    public static boolean isTypeName(final String type) {
        if (!StringUtil.isEmpty(type)) {
            // The array is built on demand, so this call must come before the loop reads
            // typeNames.
            initTypeNames();
            for (final String s : SchemaTypeUtils.typeNames) {
                if (StringUtil.equalsIgnoreCase(s, type)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * The list omits "char", "longvarchar" and the "binary:" flavour names, even though
     * typeCodeFor maps them to specific codes.
     */
    private static void initTypeNames() {
        if (SchemaTypeUtils.typeNames == null) {
            SchemaTypeUtils.typeNames = new String[] { "string", "tinyint", "int", "integer", "int32", "long", "int64", "bigint", "short", "int16", "bool", "boolean", "float", "real", "double", "decimal", "numeric", "datetime", "timestamp", "date", "time", "timespan", "binary", "varbinary", "longvarbinary", "uuid" };
        }
    }
    
    /**
     * Only DECIMAL and DOUBLE get a default scale of 6. NUMERIC, FLOAT and all other codes get 0.
     */
    public static int defaultScale(final int t) {
        if (Types.DECIMAL == t || Types.DOUBLE == t) {
            return 6;
        }
        return 0;
    }
    
    /**
     * Removes at most one of the "#Cache", "#Deleted" or "#Temp" suffixes, checked in that order.
     * The cut length is that of the suffix text, so "Orders#Cache", when SqlTypes.isCacheName
     * accepts it, becomes "Orders". Names that match none are returned unchanged.
     */
    public static String stripTableSuffix(final String tblName) {
        if (SqlTypes.isCacheName(tblName)) {
            return tblName.substring(0, tblName.length() - "#Cache".length());
        }
        if (SqlTypes.isDeletedName(tblName)) {
            return tblName.substring(0, tblName.length() - "#Deleted".length());
        }
        if (SqlTypes.isTempName(tblName)) {
            return tblName.substring(0, tblName.length() - "#Temp".length());
        }
        return tblName;
    }
    
    /**
     * Decides where a table's column list is read from. The checks run in this order: a
     * deleted-table name first, then a per-table "<fname>.rsd" script, then the shared
     * sys_tablecolumns.rsd, then the sys_data.rsd data file. FROM_SCRIPTINFO is the fallback when
     * nothing matches.
     */
    public static ColumnSource tableSource(final String scriptName, final ScriptRegistry conn, final String fname) throws Exception {
        // A deleted-table name always reads its columns from data, even if a script for it exists.
        if (fname != null && fname.length() > 0 && SqlTypes.isDeletedName(fname)) {
            return ColumnSource.FROM_DATA;
        }
        final String tableColumnsFile = "sys_tablecolumns.rsd";
        // This path is resolved before scriptName is checked for emptiness, and it sits outside
        // any try, so an exception from resolvePath here propagates to the caller.
        final String fullTableColumnsFileName = StringUtil.resolvePath(scriptName, tableColumnsFile);
        String tablePath = "";
        if (fname != null && fname.length() > 0) {
            final String rsdName = fname + "." + "rsd";
            tablePath = "";
            // A failure to resolve the per-table path is swallowed and leaves tablePath empty.
            // Only the registry lookup through hasScript can then match.
            try {
                tablePath = StringUtil.resolvePath(scriptName, rsdName);
            }
            catch (final Exception ex) {}
            // For fname "Orders", either an existing file "Orders.rsd" next to scriptName or a
            // registered script of that name selects FROM_SCRIPTINFO.
            if ((tablePath.length() > 0 && StringUtil.exists(tablePath)) || conn.hasScript(rsdName)) {
                return ColumnSource.FROM_SCRIPTINFO;
            }
        }
        // With a script location, files on disk are checked as well as registered scripts. Without
        // one, only the registry is asked for sys_tablecolumns.rsd.
        if (!StringUtil.isEmpty(scriptName)) {
            if (StringUtil.exists(fullTableColumnsFileName) || conn.hasScript(tableColumnsFile)) {
                return ColumnSource.FROM_COLUMNS;
            }
            if (hasDataFile(scriptName, conn)) {
                return ColumnSource.FROM_DATA;
            }
            return ColumnSource.FROM_SCRIPTINFO;
        }
        else {
            if (conn.hasScript(tableColumnsFile)) {
                return ColumnSource.FROM_COLUMNS;
            }
            if (hasDataFile(scriptName, conn)) {
                return ColumnSource.FROM_DATA;
            }
            return ColumnSource.FROM_SCRIPTINFO;
        }
    }
    
    /**
     * Reports whether a sys_data.rsd data script exists. A file next to mbr counts only when mbr
     * is non-empty; otherwise, or when no such file exists, the registry decides.
     */
    public static boolean hasDataFile(final String mbr, final ScriptRegistry conn) throws Exception {
        final String def_sys_data = "sys_data.rsd";
        final String full_sys_data = StringUtil.resolvePath(mbr, def_sys_data);
        // resolvePath has already run even when mbr is empty, so its exceptions can still
        // propagate in that case.
        if (!StringUtil.isEmpty(mbr) && StringUtil.exists(full_sys_data)) {
            return true;
        }
        return conn.hasScript(def_sys_data);
    }
    
    /**
     * Prefix match, ignoring case, against the list of system table stems. Any name starting with
     * a listed stem counts, such as "sys_tables_extra", or "sys_database" through the "sys_data"
     * stem.
     */
    public static boolean isSystemTable(final String t) {
        boolean isSystem = false;
        // The outer "sys_" test lets most names skip the long chain of prefix comparisons.
        if (StringUtil.startsWith(t, "sys_", true)) {
            // This list differs from the systemTables set: it has the two license stems, which the
            // set lacks, and lacks "sys_auth_schemes", which the set has.
            if (StringUtil.startsWith(t, "sys_catalogs", true) || StringUtil.startsWith(t, "sys_schemas", true) || StringUtil.startsWith(t, "sys_tables", true) || StringUtil.startsWith(t, "sys_tablecolumns", true) || StringUtil.startsWith(t, "sys_procedures", true) || StringUtil.startsWith(t, "sys_procedureparameters", true) || StringUtil.startsWith(t, "sys_functions", true) || StringUtil.startsWith(t, "sys_functionparameters", true) || StringUtil.startsWith(t, "sys_keycolumns", true) || StringUtil.startsWithIgnoreCase(t, "sys_primarykeys") || StringUtil.startsWithIgnoreCase(t, "sys_foreignkeys") || StringUtil.startsWithIgnoreCase(t, "sys_connection_props") || StringUtil.startsWithIgnoreCase(t, "sys_connection_properties") || StringUtil.startsWithIgnoreCase(t, "sys_sqlinfo") || StringUtil.startsWith(t, "sys_querystats", true) || StringUtil.startsWith(t, "sys_syncstatus", true) || StringUtil.startsWithIgnoreCase(t, "sys_options") || StringUtil.startsWithIgnoreCase(t, "sys_identity") || StringUtil.startsWithIgnoreCase(t, "sys_indexes") || StringUtil.startsWithIgnoreCase(t, "sys_schema_files") || StringUtil.startsWithIgnoreCase(t, "sys_connection_hierarchy") || StringUtil.startsWithIgnoreCase(t, "sys_lastresultinfo") || StringUtil.startsWithIgnoreCase(t, "sys_querymetrics") || StringUtil.startsWith(t, "sys_call", true) || StringUtil.startsWith(t, "sys_sps", true) || StringUtil.startsWith(t, "sys_spparams", true) || StringUtil.startsWith(t, "sys_data", true) || StringUtil.startsWith(t, "sys_transaction", true) || StringUtil.startsWith(t, "sys_connect", true) || StringUtil.startsWithIgnoreCase(t, "sys_disconnect") || StringUtil.startsWithIgnoreCase(t, "sys_information") || StringUtil.startsWith(t, "sys_tableTypes", true) || StringUtil.startsWith(t, "sys_resultset_close", true) || StringUtil.startsWithIgnoreCase(t, "sys_extensionColumns") || StringUtil.startsWithIgnoreCase(t, "sys_installtriallicense") || StringUtil.startsWithIgnoreCase(t, "sys_activatelicense")) {
                isSystem = true;
            }
        }
        return isSystem;
    }
    
    /**
     * Exact match, ignoring case, unlike the prefix test in isSystemTable. "sys_tables" is known
     * but "sys_tables_extra" is not.
     */
    public static boolean isKnownSystemTable(final String t) {
        return StringUtil.startsWith(t, "sys_", true) && SchemaTypeUtils.systemTables.contains(t.toLowerCase());
    }
    
    /**
     * Convenience overload of columnSizesWithScale that passes no explicit precision.
     */
    public static int[] columnSizes(final ConnectionView conn, final int t, final String columnSize, final String scale, final boolean forKey) {
        return columnSizesWithScale(conn, t, columnSize, null, scale, forKey);
    }
    
    /**
     * Computes the {size, displaySize, digits} triple for one column. Per-connection defaults fill
     * in what the metadata leaves out, each type family gets its own branch, and two final clamps
     * keep displaySize at or below size and digits at or below displaySize.
     */
    public static int[] columnSizesWithScale(final ConnectionView conn, final int t, final String columnSize, final String precision, final String scale, final boolean forKey) {
        Integer defaultColumnSize = null;
        Integer booleanColumnSize = null;
        Integer datetimeColumnSize = null;
        Integer dateColumnSize = null;
        Integer timeColumnSize = null;
        Integer defaultDecimalPrecision = null;
        Integer defaultDecimalScale = null;
        Integer defaultTimestampScale = null;
        Integer maxPrecision = null;
        Integer maxKeyColumnSize = null;
        // Cache connections supply their defaults from a prepared column-defaults object. Any
        // other connection has each default resolved by name through readIntProperty, which gives
        // null when the name is unset or unparsable.
        if (conn instanceof CacheConnectionBase) {
            defaultColumnSize = ((CacheConnectionBase)conn).getColumnDefaults().defaultColumnSize;
            booleanColumnSize = ((CacheConnectionBase)conn).getColumnDefaults().booleanColumnSize;
            datetimeColumnSize = ((CacheConnectionBase)conn).getColumnDefaults().dateTimeColumnSize;
            dateColumnSize = ((CacheConnectionBase)conn).getColumnDefaults().dateColumnSize;
            timeColumnSize = ((CacheConnectionBase)conn).getColumnDefaults().timeColumnSize;
            defaultDecimalPrecision = ((CacheConnectionBase)conn).getColumnDefaults().defaultDecimalPrecision;
            defaultDecimalScale = ((CacheConnectionBase)conn).getColumnDefaults().defaultDecimalScale;
            defaultTimestampScale = ((CacheConnectionBase)conn).getColumnDefaults().defaultTimestampScale;
            maxPrecision = ((CacheConnectionBase)conn).getColumnDefaults().maxPrecision;
            maxKeyColumnSize = ((CacheConnectionBase)conn).getColumnDefaults().maxKeyColumnSize;
        }
        else {
            defaultColumnSize = readIntProperty(conn, "defaultcolumnsize");
            booleanColumnSize = readIntProperty(conn, "booleancolumnsize");
            datetimeColumnSize = readIntProperty(conn, "datetimecolumnsize");
            dateColumnSize = readIntProperty(conn, "datecolumnsize");
            timeColumnSize = readIntProperty(conn, "timecolumnsize");
            defaultDecimalPrecision = readIntProperty(conn, "defaultdecimalprecision");
            defaultDecimalScale = readIntProperty(conn, "defaultdecimalscale");
            defaultTimestampScale = readIntProperty(conn, "defaulttimestampscale");
            maxPrecision = readIntProperty(conn, "maxprecision");
            maxKeyColumnSize = readIntProperty(conn, "MaxKeyColumnSize");
        }
        // -1 marks "not given". The ColumnConverter calls below receive it when neither the
        // metadata nor a default supplies a value.
        int size = -1;
        int displaySize = -1;
        int digit = -1;
        // A column size that does not parse, such as "max", is ignored and size stays -1.
        if (!StringUtil.isEmpty(columnSize)) {
            try {
                size = Integer.parseInt(columnSize);
            }
            catch (final Exception ex) {}
        }
        switch (t) {
            case Types.BLOB:
            case Types.VARBINARY:
            // Binary and BLOB types ignore every connection default and are sized by
            // ColumnConverter alone.
            case Types.BINARY: {
                digit = ColumnConverter.getDecimalDigits(t, digit);
                size = ColumnConverter.getColumnLength(t, size, digit);
                displaySize = ColumnConverter.computeDisplaySize(t, size);
                break;
            }
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.DATE: {
                // Only the default matching the exact code applies, and it overrides any column
                // size parsed above.
                if (timeColumnSize != null && Types.TIME == t) {
                    size = timeColumnSize;
                }
                else if (datetimeColumnSize != null && Types.TIMESTAMP == t) {
                    size = datetimeColumnSize;
                }
                else if (dateColumnSize != null && Types.DATE == t) {
                    size = dateColumnSize;
                }
                // As for decimals below, an unparsable scale is ignored and digits stay at -1.
                if (!StringUtil.isEmpty(scale)) {
                    try {
                        digit = Integer.parseInt(scale);
                    }
                    catch (final Exception ex2) {}
                }
                // Because the test is digit <= 0, an explicit scale of "0" on a TIMESTAMP or TIME
                // is also replaced by defaultTimestampScale. The DECIMAL branch only replaces
                // negative values.
                if ((Types.TIMESTAMP == t || Types.TIME == t) && digit <= 0 && defaultTimestampScale != null) {
                    digit = defaultTimestampScale;
                }
                digit = ColumnConverter.getDecimalDigits(t, digit);
                size = ColumnConverter.getColumnLength(t, size, digit);
                displaySize = ColumnConverter.computeDisplaySize(t, size);
                // Digits may not exceed the size, so a computed size of 8 with 9 digits leaves 7
                // digits.
                if (digit > size) {
                    digit = size - 1;
                    break;
                }
                break;
            }
            // Integer types take no connection defaults and are sized by ColumnConverter alone.
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.INTEGER: {
                digit = ColumnConverter.getDecimalDigits(t, digit);
                size = ColumnConverter.getColumnLength(t, size, digit);
                displaySize = ColumnConverter.computeDisplaySize(t, size);
                break;
            }
            case Types.VARCHAR: {
                // The default applies only when no positive size was parsed, so an explicit "100"
                // wins over defaultColumnSize.
                if (size <= 0 && defaultColumnSize != null) {
                    size = defaultColumnSize;
                }
                digit = ColumnConverter.getDecimalDigits(t, digit);
                size = ColumnConverter.getColumnLength(t, size, digit);
                displaySize = ColumnConverter.computeDisplaySize(t, size);
                // For key string columns, the size is capped at the per-connection
                // MaxKeyColumnSize, which defaults to 255 when the capability does not set it. The
                // display size is not reduced at this step; the final clamp lowers it.
                if (forKey) {
                    int isl;
                    if (maxKeyColumnSize != null) {
                        isl = maxKeyColumnSize;
                    }
                    else {
                        isl = QueryCapabilities.PROPERTIES.getIntOrDefault(DriverProperty.MaxKeyColumnSize, 255);
                    }
                    size = Math.min(isl, size);
                    break;
                }
                break;
            }
            // A configured boolean size always overrides the parsed size.
            case Types.BOOLEAN: {
                if (booleanColumnSize != null) {
                    size = booleanColumnSize;
                }
                digit = ColumnConverter.getDecimalDigits(t, digit);
                size = ColumnConverter.getColumnLength(t, size, digit);
                displaySize = ColumnConverter.computeDisplaySize(t, size);
                break;
            }
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.DOUBLE: {
                // For DECIMAL, defaultDecimalPrecision always seeds displaySize, but it seeds size
                // only when no positive size was given. For example, default 18 with size "10"
                // gives size 10 and displaySize 18 before the precision check.
                if (Types.DECIMAL == t && defaultDecimalPrecision != null) {
                    displaySize = defaultDecimalPrecision;
                    if (size <= 0) {
                        size = defaultDecimalPrecision;
                    }
                }
                // An explicit precision replaces displaySize whatever the default gave.
                if (!StringUtil.isEmpty(precision)) {
                    try {
                        displaySize = Integer.parseInt(precision);
                    }
                    catch (final Exception ex3) {}
                }
                if (!StringUtil.isEmpty(scale)) {
                    try {
                        digit = Integer.parseInt(scale);
                    }
                    catch (final Exception ex4) {}
                }
                // Only a missing or negative scale takes the default, so scale "0" keeps 0 digits.
                if (Types.DECIMAL == t && digit < 0 && defaultDecimalScale != null) {
                    digit = defaultDecimalScale;
                }
                digit = ColumnConverter.getDecimalDigits(t, digit);
                size = ColumnConverter.getColumnLength(t, size, digit);
                // A display size set by precision or by the default is kept. Only a still-missing
                // one (-1) is derived from the size.
                if (displaySize < 0) {
                    displaySize = ColumnConverter.computeDisplaySize(t, size);
                }
                // One cap sets both values. With maxPrecision 38 and precision "50", size and
                // displaySize both become 38.
                if (maxPrecision != null && displaySize > maxPrecision) {
                    displaySize = (size = maxPrecision);
                }
                // Digits may not reach past the size, so size 5 with scale 9 leaves 4 digits.
                if (digit > size) {
                    digit = size - 1;
                    break;
                }
                break;
            }
            default: {
                digit = ColumnConverter.getDecimalDigits(t, digit);
                size = ColumnConverter.getColumnLength(t, size, digit);
                displaySize = ColumnConverter.computeDisplaySize(t, size);
                break;
            }
        }
        // This clamp runs after every branch. A key VARCHAR whose size was cut to 255 but whose
        // display size was 4000 ends at 255 for both.
        if (displaySize > size) {
            displaySize = size;
        }
        // A scale above the final display size is lowered to it, so digits never exceed
        // displaySize in the returned triple.
        if (digit > displaySize) {
            digit = displaySize;
        }
        return new int[] { size, displaySize, digit };
    }
    
    /**
     * Turns script info rows into a column list. Only OUTPUT, DATA and INPUT rows become columns,
     * and INPUT rows are flagged as pseudo columns. Each column is typed and sized through
     * typeCodeFor and columnSizesWithScale, and keeps every "info:*" and "other:*" attribute as
     * name/value pairs.
     */
    public static ColumnList columnsFromInfo(final List<ResultRow> infoRows, final CacheConnectionBase conn) throws CodedException2 {
        int ordinal = 0;
        final ColumnList colIndex = new ColumnList();
        for (int i = 0; i < infoRows.size(); ++i) {
            final ResultRow r = infoRows.get(i);
            boolean isPseudo = false;
            // info:type is upper-cased directly, so each row must carry it.
            final String colType = r.getValue("info:type").toUpperCase();
            // SUMMARY rows and rows of any unlisted kind are skipped without using an ordinal, so
            // ordinals stay consecutive over the kept columns.
            if (!colType.equals("SUMMARY")) {
                if (colType.equals("OUTPUT") || colType.equals("DATA")) {
                    isPseudo = false;
                }
                else {
                    if (!colType.equals("INPUT")) {
                        continue;
                    }
                    isPseudo = true;
                }
                final String name = r.getValue("info:name");
                String dataType = r.getValue("info:datatype");
                // A missing or empty data type becomes "string", that is VARCHAR.
                if (dataType == null || dataType.equals("")) {
                    dataType = "string";
                }
                final String refTo = r.getValue("info:references");
                final boolean hasReferences = !StringUtil.isEmpty(refTo);
                final boolean isKey = StringUtil.parseBooleanStrict(r.getValue("info:iskey"), false);
                final boolean isReadOnly = StringUtil.parseBooleanStrict(r.getValue("info:isreadonly"), false);
                // When info:isnullable is absent, the fallback passed is !isKey, the same default
                // that createColumnDetailed uses.
                final boolean isNullable = StringUtil.parseBooleanStrict(r.getValue("info:isnullable"), !isKey);
                // The description falls back to the column name when it is missing or empty.
                String attr = r.getValue("info:description");
                if (attr == null || attr.length() <= 0) {
                    attr = name;
                }
                final int t = typeCodeFor(dataType);
                // Key columns and columns that reference another table are both sized as keys, so
                // their VARCHAR size gets the MaxKeyColumnSize cap.
                final int[] sizes = columnSizesWithScale(conn, t, r.getValue("info:columnsize"), r.getValue("info:precision"), r.getValue("info:scale"), isKey || hasReferences);
                final int size = sizes[0];
                final int displaySize = sizes[1];
                final int digits = sizes[2];
                String physName = name;
                // Only the name given to the descriptor is upper-cased. Attribute values such as
                // info:name keep their case.
                if (conn.isUpperCaseIdentifiers()) {
                    physName = physName.toUpperCase();
                }
                // A flat list of alternating names and values, such as ["IsPseudoColumn", "true",
                // "info:name", "Id", ...], with the pseudo marker first when present.
                final List extendedAttributes = new ArrayList();
                if (isPseudo) {
                    extendedAttributes.add("IsPseudoColumn");
                    extendedAttributes.add("true");
                }
                // getNames("info:*") returns the attribute names under the info prefix, info:type
                // and info:name included, so the built-in attributes are copied too.
                final String[] infoAttrs = r.getNames("info:*");
                for (int k = 0; k < infoAttrs.length; ++k) {
                    final int h = r.getValueCount(infoAttrs[k]);
                    String v;
                    // Multi-valued attributes are joined with commas, so values "a" and "b" become
                    // "a,b". Single values are stored as they are.
                    if (h > 1) {
                        final StringBuilder values = new StringBuilder();
                        for (int u = 0; u < h; ++u) {
                            if (values.length() > 0) {
                                values.append(",");
                            }
                            values.append(r.getValueAt(infoAttrs[k], u));
                        }
                        v = values.toString();
                    }
                    else {
                        v = r.getValue(infoAttrs[k]);
                    }
                    extendedAttributes.add(infoAttrs[k]);
                    extendedAttributes.add(v);
                }
                // Only the first value of each "other:*" attribute is copied; these are not
                // joined.
                final String[] otherAttrs = r.getNames("other:*");
                for (int k = 0; k < otherAttrs.length; ++k) {
                    extendedAttributes.add(otherAttrs[k]);
                    extendedAttributes.add(r.getValue(otherAttrs[k]));
                }
                final String tableName = r.getValue("other:table");
                String tname = tableName;
                // An empty table name or "*" leaves the descriptor's table empty.
                if (StringUtil.isEmpty(tname) || StringUtil.equalsIgnoreCase("*", tname)) {
                    tname = "";
                }
                final int binaryType = binaryFormat(dataType);
                // A column counts as a primary key only when it is both a key and read-only.
                final boolean isPrimaryKey = isKey && isReadOnly;
                final ColumnDescriptor cd = new ColumnDescriptor(ordinal++, "", "", tname, physName, t, binaryType, size, displaySize, digits, false, isPrimaryKey, false, isNullable, isReadOnly, isKey, false, attr, refTo, extendedAttributes);
                colIndex.add(cd);
            }
        }
        return colIndex;
    }
    
    /**
     * Shortens s to exactly size characters by replacing its tail with "_" and the original
     * length. "customer_orders_archive" (23 characters) with size 12 keeps "customer_", adds "_23"
     * and gives "customer__23". The size must exceed the length of that suffix for the substring
     * to be valid.
     */
    private static String truncateName(final String s, final int size) {
        if (s.length() <= size) {
            return s;
        }
        String ss = "_" + s.length();
        ss = s.substring(0, size - ss.length()) + ss;
        return ss;
    }
    
    // 16-bit string hash rendered as hex
    private static String hashName(final String s) {
        // Since r is a short, each compound *= and += wraps to 16 bits. "ab" gives 97, then
        // 97*31+98 = 3105.
        short r = 0;
        for (int i = 0; i < s.length(); ++i) {
            r *= 31;
            r += (short)s.charAt(i);
        }
        return StringUtil.toHexString(r, 2, true);
    }
    
    /**
     * Builds the FK name from the referencing column's own catalog, schema, table and column name.
     */
    public static String foreignKeyNameFor(final ColumnDescriptor cd, final String refCat, final String refSchema, final String refTable, final String refCol) {
        return buildForeignKeyName(cd.getCatalog(), cd.getSchema(), cd.getTable(), cd.getColumnName(), refCat, refSchema, refTable, refCol);
    }
    
    /**
     * Joins the parts as "FK_[cat_][schema_]table_col_REF_[refCat_][refSchema_]refTable_refCol".
     * Catalog and schema parts appear only when the capability flag is on and the part is
     * non-empty. With both flags off, Orders.CustomerId referencing Customers.Id gives
     * "FK_Orders_CustomerId_REF_Customers_Id".
     */
    public static String buildForeignKeyName(final String cat, final String schema, final String table, final String col, final String refCat, final String refSchema, final String refTable, final String refCol) {
        StringBuilder desiredName = new StringBuilder();
        desiredName.append("FK");
        // The capability flags default to false when unset, so single-catalog setups leave these
        // parts out.
        if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleCatalogs, false) && !StringUtil.isEmpty(cat)) {
            desiredName.append("_").append(cat);
        }
        if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleSchemas, false) && !StringUtil.isEmpty(schema)) {
            desiredName.append("_").append(schema);
        }
        desiredName.append("_").append(table);
        desiredName.append("_").append(col);
        desiredName.append("_REF");
        if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleCatalogs, false) && !StringUtil.isEmpty(refCat)) {
            desiredName.append("_").append(refCat);
        }
        if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleCatalogs, false) && !StringUtil.isEmpty(refSchema)) {
            desiredName.append("_").append(refSchema);
        }
        desiredName.append("_").append(refTable);
        desiredName.append("_").append(refCol);
        // Overlong names are shortened per part and made unique with a hash of the full name
        if (desiredName.length() >= 128) {
            // Each part is cut to at most 12 characters by truncateName. The hash of the full long
            // name is then added so that names sharing their truncated parts still differ.
            final StringBuilder shortName = new StringBuilder();
            shortName.append("FK");
            if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleCatalogs, false) && !StringUtil.isEmpty(cat)) {
                shortName.append("_").append(truncateName(cat, 12));
            }
            if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleSchemas, false) && !StringUtil.isEmpty(schema)) {
                shortName.append("_").append(truncateName(schema, 12));
            }
            shortName.append("_").append(truncateName(table, 12));
            shortName.append("_").append(truncateName(col, 12));
            shortName.append("_REF");
            if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleCatalogs, false) && !StringUtil.isEmpty(refCat)) {
                shortName.append("_").append(truncateName(refCat, 12));
            }
            if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleCatalogs, false) && !StringUtil.isEmpty(refSchema)) {
                shortName.append("_").append(truncateName(refSchema, 12));
            }
            shortName.append("_").append(truncateName(refTable, 12));
            shortName.append("_").append(truncateName(refCol, 12));
            // The hash is taken from the full name built above, not from the shortened parts.
            shortName.append("_").append(hashName(desiredName.toString()));
            desiredName = shortName;
        }
        return desiredName.toString();
    }
    
    /**
     * Builds "PK_[cat_][schema_]table_col", adding the catalog and schema only when the
     * SupportsMultipleCatalogs flag is on and the part is non-empty. Orders.Id gives
     * "PK_Orders_Id".
     */
    public static String buildPrimaryKeyName(final String cat, final String schema, final String table, final String col) {
        StringBuilder desiredName = new StringBuilder();
        desiredName.append("PK");
        if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleCatalogs, false) && !StringUtil.isEmpty(cat)) {
            desiredName.append("_").append(cat);
        }
        if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleCatalogs, false) && !StringUtil.isEmpty(schema)) {
            desiredName.append("_").append(schema);
        }
        desiredName.append("_").append(table);
        desiredName.append("_").append(col);
        // From 128 characters on, each part is cut to 27 characters by truncateName and the hash
        // of the full name is added, the same scheme the FK names use with a 12-character limit.
        if (desiredName.length() >= 128) {
            final StringBuilder shortName = new StringBuilder();
            shortName.append("PK");
            if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleCatalogs, false) && !StringUtil.isEmpty(cat)) {
                shortName.append("_").append(truncateName(cat, 27));
            }
            if (QueryCapabilities.PROPERTIES.getBooleanOrDefault(DriverProperty.SupportsMultipleCatalogs, false) && !StringUtil.isEmpty(schema)) {
                shortName.append("_").append(truncateName(schema, 27));
            }
            shortName.append("_").append(truncateName(table, 27));
            shortName.append("_").append(truncateName(col, 27));
            shortName.append("_").append(hashName(desiredName.toString()));
            desiredName = shortName;
        }
        return desiredName.toString();
    }
    
    /**
     * Matches methodName against the three OAuth method names in oauthMethods through
     * StringUtil.containsLike.
     */
    public static boolean isOAuthMethod(final String methodName) {
        return StringUtil.containsLike(SchemaTypeUtils.oauthMethods, methodName);
    }
    
    /**
     * Gives the Java class name for values of each type code. BIGINT maps to BigInteger, and
     * TINYINT and SMALLINT widen to Integer.
     */
    public static String javaClassName(final int t) {
        switch (t) {
            case Types.TIME: {
                return "java.sql.Time";
            }
            case Types.TIMESTAMP: {
                return "java.sql.Timestamp";
            }
            case Types.DATE: {
                return "java.sql.Date";
            }
            case Types.BOOLEAN:
            case Types.BIT: {
                return "java.lang.Boolean";
            }
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT: {
                return "java.lang.Integer";
            }
            case Types.BIGINT: {
                return "java.math.BigInteger";
            }
            case Types.FLOAT:
            case Types.DOUBLE: {
                return "java.lang.Double";
            }
            case Types.NUMERIC:
            case Types.DECIMAL: {
                return "java.math.BigDecimal";
            }
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR: {
                return "java.lang.String";
            }
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY: {
                // "[B" is the JVM class name for byte[], as returned by getName on that array
                // class.
                return "[B";
            }
            case Types.REAL: {
                return "java.lang.Float";
            }
            default: {
                return "java.lang.Object";
            }
        }
    }
    
    /**
     * Produces a one-column placeholder table. The single column is "DUMMY", a non-key, indexed
     * string of length 255. With nullable and autoincrement left null it is nullable and not
     * autoincrementing, by createColumnDetailed's defaults.
     */
    public static ColumnDescriptor[] dummyColumns(final String catalog, final String schema, final String table) throws CodedException2 {
        return new ColumnDescriptor[] { createColumn(catalog, schema, table, "DUMMY", "255", 0, "string", false, true, null, "", "", "", false, null, false) };
    }
    
    /**
     * True only for an exactly known system table whose catalog and schema are each empty or
     * equal, ignoring case, to the one fixed name checked for that part.
     */
    public static boolean isXBaseTable(final String catalog, final String schema, final String table) {
        return isKnownSystemTable(table) && (StringUtil.isEmpty(catalog) || StringUtil.equalsIgnoreCase(catalog, "CData")) && (StringUtil.isEmpty(schema) || StringUtil.equalsIgnoreCase(schema, "xBase"));
    }
    
    /**
     * Only the table name is checked, ignoring case. The catalog and schema play no part.
     */
    public static boolean isDualTable(final String catalog, final String schema, final String table) {
        return StringUtil.equalsIgnoreCase(table, "dual");
    }
    
    /**
     * Any name without the "sys_" prefix is a user table. Among "sys_" names, the twelve
     * catalog-metadata tables listed below count as user tables, as does any name outside the
     * known system set. "sys_tables" and "sys_custom" return true, while "sys_sqlinfo" returns
     * false.
     */
    public static boolean isUserTable(final String tableName) {
        if (StringUtil.startsWith(tableName, "sys_", true)) {
            // Exact matches, ignoring case, so "sys_tables_extra" is handled by the known-set
            // check below instead.
            if (StringUtil.equalsIgnoreCase("sys_catalogs", tableName) || StringUtil.equalsIgnoreCase("sys_schemas", tableName) || StringUtil.equalsIgnoreCase("sys_tables", tableName) || StringUtil.equalsIgnoreCase("sys_tablecolumns", tableName) || StringUtil.equalsIgnoreCase("sys_procedures", tableName) || StringUtil.equalsIgnoreCase("sys_procedureparameters", tableName) || StringUtil.equalsIgnoreCase("sys_functions", tableName) || StringUtil.equalsIgnoreCase("sys_functionparameters", tableName) || StringUtil.equalsIgnoreCase("sys_indexes", tableName) || StringUtil.equalsIgnoreCase("sys_primarykeys", tableName) || StringUtil.equalsIgnoreCase("sys_keycolumns", tableName) || StringUtil.equalsIgnoreCase("sys_foreignkeys", tableName)) {
                return true;
            }
            if (!isKnownSystemTable(tableName)) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Reads one connection setting as an Integer through the connection's resolveName. An empty
     * value or a parse exception gives null, which columnSizesWithScale treats as "no default".
     */
    private static Integer readIntProperty(final ConnectionView info, final String key) {
        final String v = info.resolveName(key);
        if (!StringUtil.isEmpty(v)) {
            try {
                return StringUtil.parseInt(v, 0);
            }
            catch (final Exception ex) {
                return null;
            }
        }
        return null;
    }
    
    static {
        // Fills the OAuth method list, the known system table set and the separator once, at class
        // load, before any method can read them.
        oauthMethods = new String[] { "GetOAuthAccessToken", "GetOAuthAuthorizationUrl", "RefreshOAuthAccessToken" };
        (systemTables = new HashSet()).add("sys_catalogs".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_schemas".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_tables".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_tablecolumns".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_procedures".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_procedureparameters".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_functions".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_functionparameters".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_keycolumns".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_primarykeys".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_foreignkeys".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_connection_props".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_connection_properties".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_sqlinfo".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_querystats".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_syncstatus".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_options".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_identity".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_indexes".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_schema_files".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_connection_hierarchy".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_lastresultinfo".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_querymetrics".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_call".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_sps".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_spparams".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_data".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_transaction".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_connect".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_disconnect".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_information".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_tableTypes".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_resultset_close".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_extensionColumns".toLowerCase());
        SchemaTypeUtils.systemTables.add("sys_auth_schemes".toLowerCase());
        // This runs last, after every systemTables entry has been added.
        SchemaTypeUtils.sep = new char[] { ';' };
    }
}
