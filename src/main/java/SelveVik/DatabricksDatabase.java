/*
 * Adapts the standard driver to a Databricks endpoint. After the base class opens the connection,
 * it decides whether to offer the TIMESTAMP_NTZ type and builds the native type list from that
 * decision. SQL generation is overridden for CREATE TABLE, which clears temporary markers and
 * renders through a primary-key aware dialect. It is also overridden for ADD COLUMN, which wraps
 * the base text in a parenthesized column list. The server version comes from SELECT VERSION() and
 * is kept once found, and cache writes receive a copy of the options with column type and size
 * changes switched off.
 */
package SelveVik;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public class DatabricksDatabase extends StandardDriver {

	/**
	 * Set in openConnection and read by createDataTypes to decide whether the TIMESTAMP_NTZ entry
	 * is added.
	 */
	private boolean supportsNtzTimestamp = false;
    
    public DatabricksDatabase(ConnectionView connectionInfo) {
    	super(connectionInfo);
    }

    @Override
    protected void openConnection(boolean createIfNeeded) throws Exception {
        super.openConnection(createIfNeeded);
        // Must run before createDataTypes, since the type list reads this flag; this call may
        // query the server version over the connection just opened.
        supportsNtzTimestamp = getBatchManager();
        dataTypes = createDataTypes();
    }

    @Override
    public DataAccessCapabilities getSettings() {
    	// The shared capabilities field and the returned object are the same instance, so the
    	// custom dialect flag is visible through both.
    	capabilities = super.getSettings();
    	capabilities.customDialect = true;
    	
    	return capabilities;
    }
    
    @Override
    public String buildSqlText(ResultNode source) throws Exception {
        if (source instanceof CreateTableStatement) {
            CreateTableStatement createTable = (CreateTableStatement)source;
            // The table kind is read from the comment slot of the statement; TEMP or TEMPORARY in
            // any letter case is blanked.
            String type = createTable.getTableComment();
            // create temporary tables as regular tables
            if (StringUtil.equalsIgnoreCase(type, "TEMP") || StringUtil.equalsIgnoreCase(type, "TEMPORARY"))
                createTable.setTableComment("");

            SqlStatement queryObject = new SqlStatement(source);
            if (queryProcessor != null)
                queryProcessor.rewrite(queryObject);
            
            // The final text comes from a dialect driver built over a primary-key clause for the
            // statement root, configured with the same identifier case rules, rather than from the
            // base class.
            PrimaryKeyClause primaryKey = new PrimaryKeyClause(identifierCaseRules);
            primaryKey.setTable(source.getRoot());
            DatabaseDriver dialector = DatabaseDriver.create(primaryKey);
            dialector.setOptions(identifierCaseRules);
            return dialector.getSqlFromStatement(source);
        }
        else if (source instanceof AlterTableStatement) {
        	AlterTableStatement alterTable = (AlterTableStatement)source;
        	if (alterTable.getAction().getSource() == CommandType.ADD_COLUMN) {
        		String strSql = super.buildSqlText(alterTable);
        		String strUpperSql = strSql.toUpperCase();
        		
        		// The search runs on an upper-cased copy so the keyword matches in any case, while
        		// the cut is made on the original text. For ALTER TABLE t ADD c INT, index+5 falls
        		// just after ' ADD ', giving ALTER TABLE t ADD COLUMN (c INT). Without a match,
        		// the base text is rebuilt by the final return.
        		int index = strUpperSql.indexOf(" ADD ");
        		if (index > 0) {
        			strSql = strSql.substring(0, index+5) + "COLUMN ("+strSql.substring(index+5)+")";
        			return strSql;
        		}
        	}
        }
        return super.buildSqlText(source);
	}

    private boolean getBatchManager() throws Exception {
        String httppath = (String)getAttributes().get("httppath");
        // A non-empty http path naming endpoints or warehouses counts as supported without a
        // query. Otherwise the server must report 3.4 or later, so 3.3 gives false, 3.4 and 4.0
        // give true, and an unknown version gives false.
        if (!StringUtil.isNullOrEmpty(httppath) && (httppath.contains("endpoints") || httppath.contains("warehouses")))
            return true;
        Pair version = getServerVersion();
        return version != null && (version.first > 3 || (version.first == 3 && version.second >= 4));
    }

    public static boolean parseList(String url) {
    	// True for any non-empty URL that contains databricks in any letter case.
    	return !StringUtil.isNullOrEmpty(url) && (StringUtil.containsIgnoreCase(url, "databricks")|| StringUtil.containsIgnoreCase(url, "cdata.jdbc.databricks.DatabricksDriver"));
    }
    
    @Override
	protected Vector createDataTypes() throws SQLException {

		// Entries are added in a fixed order. STRING reports VARCHAR while carrying CHAR as its
		// own code, and BINARY appears twice, once for BINARY and once for VARBINARY. DECIMAL is
		// the only entry with placeholders in its format, filled by precision and scale, with
		// defaults 38 and 0.
		Vector vec = new Vector();
		NativeDataType dt;

		dt = new NativeDataType();
		dt.typeName = "VARCHAR";
		dt.typeCode = Types.VARCHAR;
		dt.columnSize = Integer.MAX_VALUE;
		dt.createFormat = "VARCHAR";
		dt.createParams = "length";
		dt.jdbcTypeName = "VARCHAR";	
		dt.useSsl = false;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null;		
		vec.add(dt);

		dt = new NativeDataType();
		dt.typeName = "STRING";
		dt.reportedTypeCode = Types.VARCHAR;
		dt.typeCode = Types.CHAR;
		dt.columnSize = Integer.MAX_VALUE;
		dt.createFormat = "CHAR";
		dt.createParams = "length";
		dt.jdbcTypeName = "CHAR";
		dt.useSsl = false;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null;
		vec.add(dt);

		dt = new NativeDataType();
		dt.typeName = "BIT";
		dt.typeCode = Types.BOOLEAN;
		dt.columnSize = 1;
		dt.createFormat = "BIT";
		dt.createParams = null;
		dt.jdbcTypeName = "BIT";
		dt.useSsl = true;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt);

		dt = new NativeDataType();
		dt.typeName = "BINARY";
		dt.typeCode = Types.BINARY;
		dt.columnSize = Integer.MAX_VALUE;
		dt.createFormat = "BINARY";
		dt.createParams = null;
		dt.jdbcTypeName = "BINARY";
		dt.useSsl = true;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt); 

		dt = new NativeDataType();
		dt.typeName = "BINARY";
		dt.typeCode = Types.VARBINARY;
		dt.columnSize = Integer.MAX_VALUE;
		dt.createFormat = "BINARY";
		dt.createParams = null;
		dt.jdbcTypeName = "VARBINARY";
		dt.useSsl = true;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt);
		
		dt = new NativeDataType();
		dt.typeName = "BIGINT";
		dt.typeCode = Types.BIGINT;
		dt.columnSize = 19;
		dt.createFormat = "BIGINT";
		dt.createParams = null;
		dt.jdbcTypeName = "BIGINT";
		dt.useSsl = true;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt);
		
		dt = new NativeDataType();
		dt.typeName = "INTEGER";
		dt.typeCode = Types.INTEGER;
		dt.columnSize = 10;
		dt.createFormat = "INTEGER";
		dt.createParams = null;
		dt.jdbcTypeName = "INTEGER";
		dt.useSsl = true;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt);
		
		dt = new NativeDataType();
		dt.typeName = "SMALLINT";
		dt.typeCode = Types.SMALLINT;
		dt.columnSize = 5;
		dt.createFormat = "SMALLINT";
		dt.createParams = null;
		dt.jdbcTypeName = "SMALLINT";
		dt.useSsl = true;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt);
		
		dt = new NativeDataType();
		dt.typeName = "FLOAT";
		dt.typeCode = Types.FLOAT;
		dt.columnSize = 24;
		dt.createFormat = "FLOAT";
		dt.createParams = null;
		dt.jdbcTypeName = "FLOAT";
		dt.useSsl = true;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt);
		
		dt = new NativeDataType();
		dt.typeName = "DOUBLE";
		dt.typeCode = Types.DOUBLE;
		dt.columnSize = 53;
		dt.createFormat = "DOUBLE";
		dt.createParams = null;
		dt.jdbcTypeName = "DOUBLE";
		dt.useSsl = true;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt);
		
		dt = new NativeDataType();
		dt.typeName = "DECIMAL";
		dt.typeCode = Types.DECIMAL;
		dt.columnSize = 38;
		dt.createFormat = "DECIMAL({0},{1})";
		dt.createParams = "precision, scale";
		dt.jdbcTypeName = "DECIMAL";
		dt.useSsl = true;
		dt.autoCommit = false;
		dt.maxScale = "38";
		dt.minScale = "0"; 
		dt.defaultPrecision = "38";
		dt.defaultScale = "0";
		vec.add(dt);
		
		dt = new NativeDataType();
		dt.typeName = "DATE";
		dt.typeCode = Types.DATE;
		dt.columnSize = 3;
		dt.createFormat = "DATE";
		dt.createParams = null;
		dt.jdbcTypeName = "DATE";
		dt.useSsl = true;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt);
		
		dt = new NativeDataType();
		dt.typeName = "TIME";
		dt.typeCode = Types.TIME;
		dt.columnSize = 5;
		dt.createFormat = "TIME";
		dt.createParams = null;
		dt.jdbcTypeName = "TIME";
		dt.useSsl = true;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt);
		
		dt = new NativeDataType();
		dt.typeName = "TIMESTAMP";
		dt.reportedTypeCode = Types.TIMESTAMP;
		// Reported to callers under the standard TIMESTAMP code, while its own type code and JDBC
		// name differ from those of the NTZ entry below.
		dt.typeCode = 132184;
		dt.columnSize = 8;
		dt.createFormat = "TIMESTAMP";
		dt.createParams = null;
		dt.jdbcTypeName = "TIMESTAMP_TZ";
		dt.useSsl = true;
		dt.autoCommit = true;
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt); 
		
		// Added only when openConnection found support, so a list built before that flag is set
		// lacks this entry.
		if (supportsNtzTimestamp) {
			dt = new NativeDataType();
			dt.typeName = "TIMESTAMP_NTZ";
			dt.reportedTypeCode = Types.TIMESTAMP;
			dt.typeCode = Types.TIMESTAMP;
			dt.columnSize = 8;
			dt.createFormat = "TIMESTAMP_NTZ";
			dt.createParams = null;
			dt.jdbcTypeName = "TIMESTAMP";
			dt.useSsl = true;
			dt.autoCommit = true;
			dt.maxScale = null;
			dt.minScale = null; 
			vec.add(dt); 
		}

		dt = new NativeDataType();
		dt.typeName = "UUID";
		dt.typeCode = 66647;
		dt.columnSize = 16;
		dt.createFormat = "UUID"; 
		dt.createParams = null;
		dt.jdbcTypeName = "UUID";
		dt.useSsl = false;
		dt.autoCommit = false; 
		dt.maxScale = null;
		dt.minScale = null; 
		vec.add(dt); 

		return vec;
	}

    @Override
    public Pair getServerVersion() throws Exception {
        // Only a non-null result is kept, so a failed or empty lookup is retried on the next call.
        if (serverVersion == null)
        	serverVersion = getSupportedLevel();
        return serverVersion;
    }

    private Pair getSupportedLevel() throws CodedException2 {
        ResultRowCursor rs = null;
        StatementHandle batch = null;
        Pair result = null;
        try {
            batch = prepareStatement(new NamedHandle(SqlStatement.parse("SELECT VERSION();"), 1));
            rs = fetchRows(batch, null, 0);
            if (!rs.isAfterLast())
            	return null;
            else {
            	String version = (String)rs.getObject(0);
            	log(5, "Current server version: {0}", new Object[] { version });
            	// The first five characters are split on dots, so 3.4.1 yields major 3 and minor
            	// 4. A string shorter than five characters throws, the error is logged below, and
            	// the result stays null.
            	String[] parts = StringUtil.split(version.substring(0, 5), '.');
            	result = new Pair(StringUtil.toInt(parts[0]), StringUtil.toInt(parts[1]));
            }
        }
        catch (Exception ex) {
            // Failures are logged at level 2 and swallowed, so the caller sees null.
            log(2, "Getting Databricks version is failed. error: {0}", new Object[] { StringUtil.getMessage(ex)});
        }
        finally {
	    	// The cursor is closed and the statement reset whatever happened, each step ignoring
	    	// its own error so that one cleanup failure does not skip the other.
	    	if (rs != null) {
	            try { rs.close(); } catch (Exception _e) {}
        	}
	    	if (batch != null) {
	            try { batch.reset(); } catch (Exception _e) {}
	        }
        }
        return result;
    }

	@Override
	public UpdateCounts plan(ResultRowCursor rs, TableSource configUrn, CacheWriteOptions options) throws Exception
	{
		// disable altering column size and data type
		CacheWriteOptions m = options.copy();
    	// Schema change bits 32 and 16 are cleared from the copy only when format flag 1 is set,
    	// each with its own log line; flags of 48 lose both bits, leaving 0.
    	if (m.hasFormatFlag(1)) {
    		if (m.hasSchemaChangeFlag(32)) {
    			m.schemaChangeFlags &= ~32;
	            logTo(2, LogCategory.SCHEMA.forTarget(getUserConnectionId()), 
	            	"The column data type alteration is disabled.", new Object[0]);
    		}
    		if (m.hasSchemaChangeFlag(16)) {
    			m.schemaChangeFlags &= ~16;
	            logTo(2, LogCategory.SCHEMA.forTarget(getUserConnectionId()), 
	            	"The column size alteration is disabled.", new Object[0]);
    		}
    	}

		// This change is written to the copy that is passed on to the base class, not to the
		// caller's original options.
		if (m.pageOffset == 0 && m.columns != null && m.columns.length > 0)
			m.pageOffset = 1;
		// Columns present with pageOffset 0 reach the base class as offset 1; a null or empty
		// column array keeps 0.
		return super.plan(rs, configUrn, m);
	}    

}
