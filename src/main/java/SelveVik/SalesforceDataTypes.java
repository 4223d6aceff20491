/*
 * Supplies the native column types a driver for this connection type exposes: a fixed set of
 * character, numeric and date-time entries, plus a UUID entry only when the live connection's type
 * metadata lists such a type. parseList separately decides from a connection-type string whether
 * this class applies, accepting two names case-insensitively and rejecting empty input.
 */
package SelveVik;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SalesforceDataTypes extends StandardDriver {

	public SalesforceDataTypes(ConnectionView parent) {
		super(parent);
	}

    /**
     * Make a vector to use for data type control
     */
    @Override
    protected Vector createDataTypes() throws SQLException {
        // create the vector
        Vector res = new Vector();
        
        // A single variable is reused; each block fills a fresh object and adds it, and the vector
        // keeps that insertion order.
        NativeDataType dt;
        dt = new NativeDataType();
        dt.typeName = "VARCHAR";
        dt.typeCode = Types.VARCHAR;
        dt.columnSize = 131072;
        // The placeholders in createFormat line up with the names in createParams, here one
        // length, so VARCHAR({0}) takes a column length, with 131072 as the column size.
        dt.createFormat = "VARCHAR({0})";
        dt.createParams = "length";
        dt.jdbcTypeName = "VARCHAR";
        // The useSsl and autoCommit flags differ per entry and are copied as given; the character
        // and UUID entries leave useSsl false.
        dt.useSsl = false;
        dt.autoCommit = true;
        dt.maxScale = null;
        dt.minScale = null;
        res.add(dt);
        
        dt = new NativeDataType();
        dt.typeName = "CHAR";
        dt.typeCode = Types.CHAR;
        dt.columnSize = 255;
        dt.createFormat = "CHAR({0})";
        dt.createParams = "length";
        dt.jdbcTypeName = "CHAR";
        dt.useSsl = false;
        dt.autoCommit = true;
        dt.maxScale = null;
        dt.minScale = null;
        res.add(dt);
        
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
        res.add(dt);
        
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
        res.add(dt);
        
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
        res.add(dt);
        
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
        res.add(dt);
        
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
        res.add(dt);
                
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
        res.add(dt);
        
        dt = new NativeDataType();
        dt.typeName = "DECIMAL";
        dt.typeCode = Types.DECIMAL;
        dt.columnSize = 18;
        // Two placeholders take precision then scale, and the scale bounds are kept as strings
        // from 0 to 18, matching the precision size of 18.
        dt.createFormat = "DECIMAL({0},{1})";
        dt.createParams = "precision, scale";
        dt.jdbcTypeName = "DECIMAL";
        dt.useSsl = true;
        dt.autoCommit = false;
        dt.maxScale = "18";
        dt.minScale = "0";
        res.add(dt);
                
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
        res.add(dt);
        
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
        res.add(dt);
        
        dt = new NativeDataType();
        dt.typeName = "TIMESTAMP";
        // This entry keeps a non-standard value in typeCode while reportedTypeCode holds the JDBC
        // TIMESTAMP code, and its JDBC name differs from its type name.
        dt.typeCode = 132184;
        dt.reportedTypeCode = Types.TIMESTAMP;
        dt.columnSize = 8;
        dt.createFormat = "TIMESTAMP";
        dt.createParams = null;
        dt.jdbcTypeName = "TIMESTAMP_TZ";
        dt.useSsl = true;
        dt.autoCommit = true;
        dt.maxScale = null;
        dt.minScale = null;
        res.add(dt);
        
        ResultSet rs = null;
        // If reading type metadata fails for any reason, the fixed list is returned without the
        // optional UUID check.
        try {
			rs = connection.getMetaData().getTypeInfo();
		} catch (Exception e) {
			return res;
		}
		List sybaseTypes = new ArrayList();
		// A null result leaves the name list empty, so no optional type is added.
		if ( rs != null ) {
			// Names are upper-cased on the way in so that, for example, a driver reporting uuid
			// still matches the check below.
			while ( rs.next() )
				sybaseTypes.add(rs.getString("TYPE_NAME").toUpperCase());
		}

        // The UUID entry is appended last, after all fixed types.
        if ( sybaseTypes.contains("UUID") ) {
            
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
            res.add(dt);
            
        }
        
        return res;
    }
    
    /**
     * True only for a non-empty string matching one of the two connection names under the
     * ignore-case comparison, so null or empty input yields false.
     */
    public static boolean parseList(String connectionType) {
        return !StringUtil.isEmpty(connectionType) &&
                (StringUtil.equalsIgnoreCaseDefault(connectionType, "salesforce") ||
                 StringUtil.equalsIgnoreCaseDefault(connectionType, "cdata.jdbc.salesforce.SalesforceDriver"));
    }
    
    
}
