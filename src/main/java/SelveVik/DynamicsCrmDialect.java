package SelveVik;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Dialect for DynamicsCRM connections, recognised by name or by driver class.
 */
public class DynamicsCrmDialect
    extends StandardDriver
{
    public DynamicsCrmDialect(ConnectionView parent)
    {
        super(parent);
    }
    
    @Override
    public String getDbName() 
    {
        return "DynamicsCRM";
    }
    
    @Override
    protected void openConnection(boolean bool)
        throws Exception
    {
        super.openConnection(bool);
        
        // Turns on the settings object right after the base connection opens.
        getBatchManager();
    }
    
    public static boolean parseList(String value)
    {
        // Case-insensitive match; null or empty values never match.
        return !StringUtil.isEmpty(value) && (StringUtil.equalsIgnoreCaseDefault(value, "DynamicsCRM") || StringUtil.equalsIgnoreCaseDefault(value, "cdata.jdbc.dynamicscrm.DynamicsCRMDriver"));
    }
    
    private void getBatchManager()
    {
        capabilities = getSettings();
        capabilities.enabled = true;
    }    

    @Override
    protected Vector createDataTypes()
            throws SQLException
    {

        // Fixed type table built first, so it is returned even when the driver metadata cannot be
        // read.
        Vector vDataTypes = new Vector();

          	NativeDataType dtLongVarChar = new NativeDataType();
            dtLongVarChar.server = "VARCHAR";
            dtLongVarChar.defaultPort = Types.VARCHAR;
            // Character and binary types take a length, filled into {0} of the database pattern;
            // the limit here is the largest int.
            dtLongVarChar.timeout = 2147483647;
            dtLongVarChar.database = "VARCHAR({0})";
            dtLongVarChar.schema = "length";
            dtLongVarChar.user = "VARCHAR";
            dtLongVarChar.useSsl = false;
            dtLongVarChar.autoCommit = true;
            dtLongVarChar.charset = null;
            dtLongVarChar.proxy = null;
            vDataTypes.add(dtLongVarChar);

          	NativeDataType dtChar = new NativeDataType();
            dtChar.server = "CHAR";
            dtChar.defaultPort = Types.CHAR;
            dtChar.timeout = 2147483647;
            dtChar.database = "CHAR({0})";
            dtChar.schema = "length";
            dtChar.user = "CHAR";
            dtChar.useSsl = false;
            dtChar.autoCommit = true;
            dtChar.charset = null;
            dtChar.proxy = null;
            vDataTypes.add(dtChar);

          	NativeDataType dtBit = new NativeDataType();
            dtBit.server = "BIT";
            dtBit.defaultPort = Types.BOOLEAN;
            dtBit.timeout = 1;
            dtBit.database = "BIT";
            dtBit.schema = null;
            dtBit.user = "BIT";
            dtBit.useSsl = true;
            dtBit.autoCommit = true;
            dtBit.charset = null;
            dtBit.proxy = null;
            vDataTypes.add(dtBit);

          	NativeDataType dtBinary = new NativeDataType();
            dtBinary.server = "BINARY";
            dtBinary.defaultPort = Types.BINARY;
            dtBinary.timeout = 2147483647;
            dtBinary.database = "BINARY({0})";
            dtBinary.schema = "length";
            dtBinary.user = "BINARY";
            dtBinary.useSsl = false;
            dtBinary.autoCommit = true;
            dtBinary.charset = null;
            dtBinary.proxy = null;
            vDataTypes.add(dtBinary);

          	NativeDataType dtVarBinary = new NativeDataType();
            dtVarBinary.server = "VARBINARY";
            dtVarBinary.defaultPort = Types.VARBINARY;
            dtVarBinary.timeout = 2147483647;
            dtVarBinary.database = "VARBINARY({0})";
            dtVarBinary.schema = "length";
            dtVarBinary.user = "VARBINARY";
            dtVarBinary.useSsl = false;
            dtVarBinary.autoCommit = true;
            dtVarBinary.charset = null;
            dtVarBinary.proxy = null;
            vDataTypes.add(dtVarBinary);

          	NativeDataType dtBigInt = new NativeDataType();
            dtBigInt.server = "BIGINT";
            dtBigInt.defaultPort = Types.BIGINT;
            dtBigInt.timeout = 19;
            dtBigInt.database = "BIGINT";
            dtBigInt.schema = null;
            dtBigInt.user = "BIGINT";
            dtBigInt.useSsl = true;
            dtBigInt.autoCommit = true;
            dtBigInt.charset = null;
            dtBigInt.proxy = null;
            vDataTypes.add(dtBigInt);

          	NativeDataType dtInt = new NativeDataType();
            dtInt.server = "INTEGER";
            dtInt.defaultPort = Types.INTEGER;
            dtInt.timeout = 10;
            dtInt.database = "INTEGER";
            dtInt.schema = null;
            dtInt.user = "INTEGER";
            dtInt.useSsl = true;
            dtInt.autoCommit = true;
            dtInt.charset = null;
            dtInt.proxy = null;
            vDataTypes.add(dtInt);

          	NativeDataType dtSmallInt = new NativeDataType();
            dtSmallInt.server = "SMALLINT";
            dtSmallInt.defaultPort = Types.SMALLINT;
            dtSmallInt.timeout = 5;
            dtSmallInt.database = "SMALLINT";
            dtSmallInt.schema = null;
            dtSmallInt.user = "SMALLINT";
            dtSmallInt.useSsl = true;
            dtSmallInt.autoCommit = true;
            dtSmallInt.charset = null;
            dtSmallInt.proxy = null;
            vDataTypes.add(dtSmallInt);

          	NativeDataType dtFloat = new NativeDataType();
            dtFloat.server = "FLOAT";
            dtFloat.defaultPort = Types.FLOAT;
            dtFloat.timeout = 24;
            dtFloat.database = "FLOAT";
            dtFloat.schema = null;
            dtFloat.user = "FLOAT";
            dtFloat.useSsl = true;
            dtFloat.autoCommit = true;
            dtFloat.charset = null;
            dtFloat.proxy = null;
            vDataTypes.add(dtFloat);

          	NativeDataType dtDouble = new NativeDataType();
            dtDouble.server = "DOUBLE";
            dtDouble.defaultPort = Types.DOUBLE;
            dtDouble.timeout = 53;
            dtDouble.database = "DOUBLE";
            dtDouble.schema = null;
            dtDouble.user = "DOUBLE";
            dtDouble.useSsl = true;
            dtDouble.autoCommit = true;
            dtDouble.charset = null;
            dtDouble.proxy = null;
            vDataTypes.add(dtDouble);

          	NativeDataType dtDecimal = new NativeDataType();
            dtDecimal.server = "DECIMAL";
            dtDecimal.defaultPort = Types.DECIMAL;
            dtDecimal.timeout = 38;
            dtDecimal.database = "DECIMAL({0},{1})";
            dtDecimal.schema = "precision, scale";
            dtDecimal.user = "DECIMAL";
            dtDecimal.useSsl = true;
            // DECIMAL alone takes precision and scale; charset and proxy hold the defaults 38 and
            // 0 as strings.
            dtDecimal.autoCommit = false;
            dtDecimal.charset = "38";
            dtDecimal.proxy = "0";
            vDataTypes.add(dtDecimal);

          	NativeDataType dtDate = new NativeDataType();
            dtDate.server = "DATE";
            dtDate.defaultPort = Types.DATE;
            dtDate.timeout = 3;
            dtDate.database = "DATE";
            dtDate.schema = null;
            dtDate.user = "DATE";
            dtDate.useSsl = true;
            dtDate.autoCommit = true;
            dtDate.charset = null;
            dtDate.proxy = null;
            vDataTypes.add(dtDate);

          	NativeDataType dtTime = new NativeDataType();
            dtTime.server = "TIME";
            dtTime.defaultPort = Types.TIME;
            dtTime.timeout = 5;
            dtTime.database = "TIME";
            dtTime.schema = null;
            dtTime.user = "TIME";
            dtTime.useSsl = true;
            dtTime.autoCommit = true;
            dtTime.charset = null;
            dtTime.proxy = null;
            vDataTypes.add(dtTime);

          	NativeDataType dtTimestamp = new NativeDataType();
            // Two TIMESTAMP entries share the SQL pattern: this one is the plain type, and the
            // next carries a non-standard code with port set to TIMESTAMP.
            dtTimestamp.server = "TimeZoneIndependent";
            dtTimestamp.defaultPort = Types.TIMESTAMP;
            dtTimestamp.port = Types.TIMESTAMP;
            dtTimestamp.timeout = 8;
            dtTimestamp.database = "TIMESTAMP";
            dtTimestamp.schema = null;
            dtTimestamp.user = "TIMESTAMP";
            dtTimestamp.useSsl = true;
            dtTimestamp.autoCommit = true;
            dtTimestamp.charset = null;
            dtTimestamp.proxy = null;
            vDataTypes.add(dtTimestamp);

          	NativeDataType dtTimestampTZ = new NativeDataType();
            dtTimestampTZ.server = "TIMESTAMP";
            dtTimestampTZ.defaultPort = 132184;
            dtTimestampTZ.port = Types.TIMESTAMP;
            dtTimestampTZ.timeout = 8;
            dtTimestampTZ.database = "TIMESTAMP";
            dtTimestampTZ.schema = null;
            dtTimestampTZ.user = "TIMESTAMP_TZ";
            dtTimestampTZ.useSsl = true;
            dtTimestampTZ.autoCommit = true;
            dtTimestampTZ.charset = null;
            dtTimestampTZ.proxy = null;
            vDataTypes.add(dtTimestampTZ);

      ResultSet rs;
      try{
        rs=connection.getMetaData().getTypeInfo();
      } catch(Exception ex){
        return vDataTypes;
      }

      List lst=new ArrayList();
      if(rs!=null){
          while (rs.next()){
              // Names are upper-cased so the UUID check below ignores case; a null TYPE_NAME would
              // throw here.
              lst.add(rs.getString("TYPE_NAME").toUpperCase());
          }
      }
    
      // UUID is added only when the driver reports that type.
      if(lst.contains("UUID")){
          NativeDataType dtUUID = new NativeDataType();
          dtUUID.server = "UUID";
          dtUUID.defaultPort = 66647;
          dtUUID.timeout = 16;
          dtUUID.database = "UUID";
          dtUUID.schema = null;
          dtUUID.user = "UUID";
          dtUUID.useSsl = false;
          dtUUID.autoCommit = false;
          dtUUID.charset = null;
          dtUUID.proxy = null;
          vDataTypes.add(dtUUID);
      }
      return vDataTypes;
    }
}
