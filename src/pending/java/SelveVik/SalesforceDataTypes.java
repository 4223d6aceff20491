package SelveVik;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SalesforceDataTypes extends CDataDatabase {

	public SalesforceDataTypes(MetadataSource3 parent) {
		super(parent);
	}

    /**
     * Make a vector to use for data type control
     */
    @Override
    protected Vector createDataTypes() throws SQLException {
        // create the vector
        Vector res = new Vector();
        
        ConnectionSettings3 dt;
        dt = new ConnectionSettings3();
        dt.name = "VARCHAR";
        dt.sqlType = Types.VARCHAR;
        dt.precision = 131072;
        dt.createFormat = "VARCHAR({0})";
        dt.createParams = "length";
        dt.localTypeName = "VARCHAR";
        dt.fixedSize = false;
        dt.sizeOptional = true;
        dt.defaultPrecision = null;
        dt.defaultScale = null;
        res.add(dt);
        
        dt = new ConnectionSettings3();
        dt.name = "CHAR";
        dt.sqlType = Types.CHAR;
        dt.precision = 255;
        dt.createFormat = "CHAR({0})";
        dt.createParams = "length";
        dt.localTypeName = "CHAR";
        dt.fixedSize = false;
        dt.sizeOptional = true;
        dt.defaultPrecision = null;
        dt.defaultScale = null;
        res.add(dt);
        
        dt = new ConnectionSettings3();
        dt.name = "BIT";
        dt.sqlType = Types.BOOLEAN;
        dt.precision = 1;
        dt.createFormat = "BIT";
        dt.createParams = null;
        dt.localTypeName = "BIT";
        dt.fixedSize = true;
        dt.sizeOptional = true;
        dt.defaultPrecision = null;
        dt.defaultScale = null;
        res.add(dt);
        
        dt = new ConnectionSettings3();
        dt.name = "BIGINT";
        dt.sqlType = Types.BIGINT;
        dt.precision = 19;
        dt.createFormat = "BIGINT";
        dt.createParams = null;
        dt.localTypeName = "BIGINT";
        dt.fixedSize = true;
        dt.sizeOptional = true;
        dt.defaultPrecision = null;
        dt.defaultScale = null;
        res.add(dt);
        
        dt = new ConnectionSettings3();
        dt.name = "INTEGER";
        dt.sqlType = Types.INTEGER;
        dt.precision = 10;
        dt.createFormat = "INTEGER";
        dt.createParams = null;
        dt.localTypeName = "INTEGER";
        dt.fixedSize = true;
        dt.sizeOptional = true;
        dt.defaultPrecision = null;
        dt.defaultScale = null;
        res.add(dt);
        
        dt = new ConnectionSettings3();
        dt.name = "SMALLINT";
        dt.sqlType = Types.SMALLINT;
        dt.precision = 5;
        dt.createFormat = "SMALLINT";
        dt.createParams = null;
        dt.localTypeName = "SMALLINT";
        dt.fixedSize = true;
        dt.sizeOptional = true;
        dt.defaultPrecision = null;
        dt.defaultScale = null;
        res.add(dt);
        
        dt = new ConnectionSettings3();
        dt.name = "FLOAT";
        dt.sqlType = Types.FLOAT;
        dt.precision = 24;
        dt.createFormat = "FLOAT";
        dt.createParams = null;
        dt.localTypeName = "FLOAT";
        dt.fixedSize = true;
        dt.sizeOptional = true;
        dt.defaultPrecision = null;
        dt.defaultScale = null;
        res.add(dt);
                
        dt = new ConnectionSettings3();
        dt.name = "DOUBLE";
        dt.sqlType = Types.DOUBLE;
        dt.precision = 53;
        dt.createFormat = "DOUBLE";
        dt.createParams = null;
        dt.localTypeName = "DOUBLE";
        dt.fixedSize = true;
        dt.sizeOptional = true;
        dt.defaultPrecision = null;
        dt.defaultScale = null;
        res.add(dt);
        
        dt = new ConnectionSettings3();
        dt.name = "DECIMAL";
        dt.sqlType = Types.DECIMAL;
        dt.precision = 18;
        dt.createFormat = "DECIMAL({0},{1})";
        dt.createParams = "precision, scale";
        dt.localTypeName = "DECIMAL";
        dt.fixedSize = true;
        dt.sizeOptional = false;
        dt.defaultPrecision = "18";
        dt.defaultScale = "0";
        res.add(dt);
                
        dt = new ConnectionSettings3();
        dt.name = "DATE";
        dt.sqlType = Types.DATE;
        dt.precision = 3;
        dt.createFormat = "DATE";
        dt.createParams = null;
        dt.localTypeName = "DATE";
        dt.fixedSize = true;
        dt.sizeOptional = true;
        dt.defaultPrecision = null;
        dt.defaultScale = null;
        res.add(dt);
        
        dt = new ConnectionSettings3();
        dt.name = "TIME";
        dt.sqlType = Types.TIME;
        dt.precision = 5;
        dt.createFormat = "TIME";
        dt.createParams = null;
        dt.localTypeName = "TIME";
        dt.fixedSize = true;
        dt.sizeOptional = true;
        dt.defaultPrecision = null;
        dt.defaultScale = null;
        res.add(dt);
        
        dt = new ConnectionSettings3();
        dt.name = "TIMESTAMP";
        dt.sqlType = 132184;
        dt.baseSqlType = Types.TIMESTAMP;
        dt.precision = 8;
        dt.createFormat = "TIMESTAMP";
        dt.createParams = null;
        dt.localTypeName = "TIMESTAMP_TZ";
        dt.fixedSize = true;
        dt.sizeOptional = true;
        dt.defaultPrecision = null;
        dt.defaultScale = null;
        res.add(dt);
        
        ResultSet rs = null;
        try {
			rs = connection.getMetaData().getTypeInfo();
		} catch (Exception e) {
			return res;
		}
		List sybaseTypes = new ArrayList();
		if ( rs != null ) {
			while ( rs.next() )
				sybaseTypes.add(rs.getString("TYPE_NAME").toUpperCase());
		}

        if ( sybaseTypes.contains("UUID") ) {
            
            dt = new ConnectionSettings3();
            dt.name = "UUID";
            dt.sqlType = 66647;
            dt.precision = 16;
            dt.createFormat = "UUID";
            dt.createParams = null;
            dt.localTypeName = "UUID";
            dt.fixedSize = false;
            dt.sizeOptional = false;
            dt.defaultPrecision = null;
            dt.defaultScale = null;
            res.add(dt);
            
        }
        
        return res;
    }
    
    public static boolean parseList(String connectionType) {
        return !StringUtil.isEmpty(connectionType) &&
                (StringUtil.equalsIgnoreCaseDefault(connectionType, "salesforce") ||
                 StringUtil.equalsIgnoreCaseDefault(connectionType, "cdata.jdbc.salesforce.SalesforceDriver"));
    }
    
    
}
