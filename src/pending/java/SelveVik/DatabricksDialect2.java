package SelveVik;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Dialect for Databricks: maps SQL type names to JDBC types, rewrites CREATE TABLE and ADD COLUMN
 * text, and limits schema alteration.
 */
public class DatabricksDialect2 extends StandardDriver {

	private boolean supportsNtzTimestamp = false;
    
    public DatabricksDialect2(MetadataSource3 connectionInfo) {
    	super(connectionInfo);
    }

    @Override
    protected void openConnection(boolean createIfNeeded) throws Exception {
        super.openConnection(createIfNeeded);
        // Must run before createDataTypes, because the type list only includes TIMESTAMP_NTZ when
        // this flag is already true.
        supportsNtzTimestamp = getBatchManager();
        dataTypes = createDataTypes();
    }

    @Override
    public ConnectionOptions2 getSettings() {
    	// Stored in the inherited capabilities field, so later reads of that field also see
    	// customDialect set.
    	capabilities = super.getSettings();
    	capabilities.customDialect = true;
    	
    	return capabilities;
    }
    
    @Override
    public String buildSqlText(SqlStatement source) throws Exception {
        // TEMP and TEMPORARY modifiers are cleared, so such tables are created as regular tables.
        if (source instanceof CreateTableStatement) {
            CreateTableStatement createTable = (CreateTableStatement)source;
            String type = createTable.getModifier();
            // create temporary tables as regular tables
            if (StringUtil.equalsIgnoreCase(type, "TEMP") || StringUtil.equalsIgnoreCase(type, "TEMPORARY"))
                createTable.setModifier("");

            SqlStatement queryObject = new SqlStatement(source);
            if (queryProcessor != null)
                queryProcessor.process(queryObject);
            
            // The statement text is built through a primary key clause bound to the source table,
            // using the identifier case rules.
            PrimaryKeyClause primaryKey = new PrimaryKeyClause(identifierCaseRules);
            primaryKey.setTable(source.getTable());
            DatabaseDriver dialector = DatabaseDriver.of(primaryKey);
            dialector.create(identifierCaseRules);
            return dialector.getSqlFromStatement(source);
        }
        else if (source instanceof AlterTableStatement) {
        	AlterTableStatement alterTable = (AlterTableStatement)source;
        	// For ADD_COLUMN the text from the base class is rewritten. For example "ALTER TABLE t
        	// ADD c INT" becomes "ALTER TABLE t ADD COLUMN (c INT)".
        	if (alterTable.getAction().getType() == CommandType.ADD_COLUMN) {
        		String strSql = super.buildSqlText(alterTable);
        		// The search runs on an upper-cased copy, so " add " in any case is matched. The
        		// offsets still apply to the original text, because both strings have the same
        		// length.
        		String strUpperSql = strSql.toUpperCase();
        		
        		int index = strUpperSql.indexOf(" ADD ");
        		// If " ADD " is absent or sits at position 0, the text from the base class is left
        		// unchanged, and the code falls through to a second base call below.
        		if (index > 0) {
        			strSql = strSql.substring(0, index+5) + "COLUMN ("+strSql.substring(index+5)+")";
        			return strSql;
        		}
        	}
        }
        return super.buildSqlText(source);
	}

    /**
     * Returns whether TIMESTAMP_NTZ is supported. It is true when the httppath attribute contains
     * "endpoints" or "warehouses", and otherwise only when the server version is at least 3.4. For
     * example, 3.3 gives false and 3.4 or 4.0 give true.
     */
    private boolean getBatchManager() throws Exception {
        String httppath = (String)getAttributes().get("httppath");
        if (!StringUtil.isNullOrEmpty(httppath) && (httppath.contains("endpoints") || httppath.contains("warehouses")))
            return true;
        Pair version = getServerVersion();
        // A null version, meaning the lookup failed, counts as not supported.
        return version != null && (version.first > 3 || (version.first == 3 && version.second >= 4));
    }

    /**
     * True when the URL contains "databricks" in any case. An empty or null URL gives false.
     */
    public static boolean parseList(String url) {
    	return !StringUtil.isNullOrEmpty(url) && (StringUtil.containsIgnoreCase(url, "databricks")|| StringUtil.containsIgnoreCase(url, "cdata.jdbc.databricks.DatabricksDriver"));
    }
    
    @Override
	protected Vector createDataTypes() throws SQLException {

		Vector vec = new Vector();
		ConnectionSettings3 dt;

		dt = new ConnectionSettings3();
		dt.typeName = "VARCHAR";
		dt.dataType = Types.VARCHAR;
		dt.precision = Integer.MAX_VALUE;
		dt.createFormat = "VARCHAR";
		dt.createParams = "length";
		dt.localTypeName = "VARCHAR";	
		dt.fixedSize = false;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null;		
		vec.add(dt);

		dt = new ConnectionSettings3();
		// STRING is created as CHAR but reported as VARCHAR.
		dt.typeName = "STRING";
		dt.reportedType = Types.VARCHAR;
		dt.dataType = Types.CHAR;
		dt.precision = Integer.MAX_VALUE;
		dt.createFormat = "CHAR";
		dt.createParams = "length";
		dt.localTypeName = "CHAR";
		dt.fixedSize = false;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null;
		vec.add(dt);

		dt = new ConnectionSettings3();
		dt.typeName = "BIT";
		dt.dataType = Types.BOOLEAN;
		dt.precision = 1;
		dt.createFormat = "BIT";
		dt.createParams = null;
		dt.localTypeName = "BIT";
		dt.fixedSize = true;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt);

		dt = new ConnectionSettings3();
		dt.typeName = "BINARY";
		dt.dataType = Types.BINARY;
		dt.precision = Integer.MAX_VALUE;
		dt.createFormat = "BINARY";
		dt.createParams = null;
		dt.localTypeName = "BINARY";
		dt.fixedSize = true;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt); 

		dt = new ConnectionSettings3();
		dt.typeName = "BINARY";
		dt.dataType = Types.VARBINARY;
		dt.precision = Integer.MAX_VALUE;
		dt.createFormat = "BINARY";
		dt.createParams = null;
		dt.localTypeName = "VARBINARY";
		dt.fixedSize = true;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt);
		
		dt = new ConnectionSettings3();
		dt.typeName = "BIGINT";
		dt.dataType = Types.BIGINT;
		dt.precision = 19;
		dt.createFormat = "BIGINT";
		dt.createParams = null;
		dt.localTypeName = "BIGINT";
		dt.fixedSize = true;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt);
		
		dt = new ConnectionSettings3();
		dt.typeName = "INTEGER";
		dt.dataType = Types.INTEGER;
		dt.precision = 10;
		dt.createFormat = "INTEGER";
		dt.createParams = null;
		dt.localTypeName = "INTEGER";
		dt.fixedSize = true;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt);
		
		dt = new ConnectionSettings3();
		dt.typeName = "SMALLINT";
		dt.dataType = Types.SMALLINT;
		dt.precision = 5;
		dt.createFormat = "SMALLINT";
		dt.createParams = null;
		dt.localTypeName = "SMALLINT";
		dt.fixedSize = true;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt);
		
		dt = new ConnectionSettings3();
		dt.typeName = "FLOAT";
		dt.dataType = Types.FLOAT;
		dt.precision = 24;
		dt.createFormat = "FLOAT";
		dt.createParams = null;
		dt.localTypeName = "FLOAT";
		dt.fixedSize = true;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt);
		
		dt = new ConnectionSettings3();
		dt.typeName = "DOUBLE";
		dt.dataType = Types.DOUBLE;
		dt.precision = 53;
		dt.createFormat = "DOUBLE";
		dt.createParams = null;
		dt.localTypeName = "DOUBLE";
		dt.fixedSize = true;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt);
		
		dt = new ConnectionSettings3();
		dt.typeName = "DECIMAL";
		dt.dataType = Types.DECIMAL;
		dt.precision = 38;
		dt.createFormat = "DECIMAL({0},{1})";
		dt.createParams = "precision, scale";
		dt.localTypeName = "DECIMAL";
		dt.fixedSize = true;
		dt.sizeOptional = false;
		// DECIMAL always takes precision and scale, defaulting to DECIMAL(38,0).
		dt.defaultPrecision = "38";
		dt.defaultScale = "0"; 
		dt.maxPrecision = "38";
		dt.maxScale = "0";
		vec.add(dt);
		
		dt = new ConnectionSettings3();
		dt.typeName = "DATE";
		dt.dataType = Types.DATE;
		dt.precision = 3;
		dt.createFormat = "DATE";
		dt.createParams = null;
		dt.localTypeName = "DATE";
		dt.fixedSize = true;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt);
		
		dt = new ConnectionSettings3();
		dt.typeName = "TIME";
		dt.dataType = Types.TIME;
		dt.precision = 5;
		dt.createFormat = "TIME";
		dt.createParams = null;
		dt.localTypeName = "TIME";
		dt.fixedSize = true;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt);
		
		dt = new ConnectionSettings3();
		dt.typeName = "TIMESTAMP";
		dt.reportedType = Types.TIMESTAMP;
		// TIMESTAMP carries a custom type code rather than Types.TIMESTAMP, and is reported as
		// Types.TIMESTAMP. Plain Types.TIMESTAMP is mapped to TIMESTAMP_NTZ only when that type is
		// supported.
		dt.dataType = 132184;
		dt.precision = 8;
		dt.createFormat = "TIMESTAMP";
		dt.createParams = null;
		dt.localTypeName = "TIMESTAMP_TZ";
		dt.fixedSize = true;
		dt.sizeOptional = true;
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt); 
		
		if (supportsNtzTimestamp) {
			dt = new ConnectionSettings3();
			dt.typeName = "TIMESTAMP_NTZ";
			dt.reportedType = Types.TIMESTAMP;
			dt.dataType = Types.TIMESTAMP;
			dt.precision = 8;
			dt.createFormat = "TIMESTAMP_NTZ";
			dt.createParams = null;
			dt.localTypeName = "TIMESTAMP";
			dt.fixedSize = true;
			dt.sizeOptional = true;
			dt.defaultPrecision = null;
			dt.defaultScale = null; 
			vec.add(dt); 
		}

		dt = new ConnectionSettings3();
		dt.typeName = "UUID";
		dt.dataType = 66647;
		dt.precision = 16;
		dt.createFormat = "UUID"; 
		dt.createParams = null;
		dt.localTypeName = "UUID";
		dt.fixedSize = false;
		dt.sizeOptional = false; 
		dt.defaultPrecision = null;
		dt.defaultScale = null; 
		vec.add(dt); 

		return vec;
	}

    @Override
    public Pair getServerVersion() throws Exception {
        // The version is queried once and cached. A failed lookup leaves it null, so the query
        // runs again on the next call.
        if (serverVersion == null)
        	serverVersion = getSupportedLevel();
        return serverVersion;
    }

    /**
     * Runs SELECT VERSION() and parses the major and minor numbers from the first five characters.
     * For example "3.4.1" gives (3, 4). Any error is logged, and null is returned.
     */
    private Pair getSupportedLevel() throws FunctionException {
        ResultCursor3 rs = null;
        SessionHandle2 batch = null;
        Pair result = null;
        try {
            batch = prepareStatement(new NamedHandle(SqlStatement.parse("SELECT VERSION();"), 1));
            rs = fetchRows(batch, null, 0);
            // Returns null when isAfterLast is false, so a value is read only when the result set
            // reports that state.
            if (!rs.isAfterLast())
            	return null;
            else {
            	String version = (String)rs.getObject(0);
            	log(5, "Current server version: {0}", new Object[] { version });
            	// Assumes the version text is at least five characters long. A shorter string
            	// throws, and that exception is caught below.
            	String[] parts = StringUtil.split(version.substring(0, 5), '.');
            	result = new Pair(StringUtil.toInt(parts[0]), StringUtil.toInt(parts[1]));
            }
        }
        catch (Exception ex) {
            log(2, "Getting Databricks version is failed. error: {0}", new Object[] { StringUtil.getMessage(ex)});
        }
        finally {
	    	// Cleanup errors are ignored, so they cannot hide the result or the original failure.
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
	public SqlNodeVisitor plan(ResultCursor3 rs, QueryNode2 configUrn, ParseOptions2 options) throws Exception
	{
		// disable altering column size and data type
		ParseOptions2 m = options.copy();
    	// Works on a copy, so the caller's options keep their separator bits. Bits 32 and 16 are
    	// cleared only when format flag 1 is set.
    	if (m.hasFormatFlag(1)) {
    		if (m.hasSeparatorBit(32)) {
    			m.separatorCode &= ~32;
	            logTo(2, LogCategory.SCHEMA.forTarget(getLogTarget()), 
	            	"The column data type alteration is disabled.", new Object[0]);
    		}
    		if (m.hasSeparatorBit(16)) {
    			m.separatorCode &= ~16;
	            logTo(2, LogCategory.SCHEMA.forTarget(getLogTarget()), 
	            	"The column size alteration is disabled.", new Object[0]);
    		}
    	}

		// This change is written to the caller's original options, not to the copy that is passed
		// on to the base class.
		if (options.pageOffset == 0 && options.columns != null && options.columns.length > 0)
			options.pageOffset = 1;
		return super.plan(rs, configUrn, m);
	}    

}
