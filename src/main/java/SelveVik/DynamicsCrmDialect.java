/*
 * Describes one SQL dialect on top of StandardDriver. It covers the dialect's name, how a
 * configured driver string is recognized, a settings flag switched on after each connection opens,
 * and the column types offered for table creation. createDataTypes builds a fixed list of fifteen
 * NativeDataType entries. It then reads the type names from the connection's metadata and adds a
 * UUID entry only when the driver reports one. If that metadata call fails for any reason, the
 * fixed list is returned unchanged.
 */
package SelveVik;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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
    
    /**
     * The base connection is opened first, so a failed open throws before the settings are
     * touched.
     */
    @Override
    protected void openConnection(boolean bool)
        throws Exception
    {
        super.openConnection(bool);
        
        getBatchManager();
    }
    
    /**
     * True when value is not empty and matches, ignoring case by StringUtil's default rule, either
     * the name getDbName returns or the fully qualified driver class name. Empty input gives
     * false.
     */
    public static boolean parseList(String value)
    {
        return !StringUtil.isEmpty(value) && (StringUtil.equalsIgnoreCaseDefault(value, "DynamicsCRM") || StringUtil.equalsIgnoreCaseDefault(value, "cdata.jdbc.dynamicscrm.DynamicsCRMDriver"));
    }
    
    /**
     * Replaces capabilities with the object getSettings returns and sets its enabled flag. This
     * runs on every open.
     */
    private void getBatchManager()
    {
        capabilities = getSettings();
        capabilities.enabled = true;
    }    

    /**
     * Builds a new list on each call. SQLException can come only from reading the metadata rows,
     * because failing to obtain them is caught.
     */
    @Override
    protected Vector createDataTypes()
            throws SQLException
    {

        // Entries are added in a fixed order, which the Vector keeps for callers.
        Vector vDataTypes = new Vector();

          	NativeDataType dtLongVarChar = new NativeDataType();
            dtLongVarChar.typeName = "VARCHAR";
            dtLongVarChar.typeCode = Types.VARCHAR;
            // Character and binary types take a length, filled into {0} of the createFormat pattern;
            // the limit here is the largest int.
            dtLongVarChar.columnSize = 2147483647;
            dtLongVarChar.createFormat = "VARCHAR({0})";
            dtLongVarChar.createParams = "length";
            dtLongVarChar.jdbcTypeName = "VARCHAR";
            // useSsl is false for the character, binary and UUID entries and true for all others.
            // autoCommit is false only for DECIMAL and UUID.
            dtLongVarChar.useSsl = false;
            dtLongVarChar.autoCommit = true;
            // defaultPrecision and minScale stay null for every type except DECIMAL.
            dtLongVarChar.defaultPrecision = null;
            dtLongVarChar.minScale = null;
            vDataTypes.add(dtLongVarChar);

          	// CHAR mirrors VARCHAR, with one length parameter.
          	NativeDataType dtChar = new NativeDataType();
            dtChar.typeName = "CHAR";
            dtChar.typeCode = Types.CHAR;
            dtChar.columnSize = 2147483647;
            dtChar.createFormat = "CHAR({0})";
            dtChar.createParams = "length";
            dtChar.jdbcTypeName = "CHAR";
            dtChar.useSsl = false;
            dtChar.autoCommit = true;
            dtChar.defaultPrecision = null;
            dtChar.minScale = null;
            vDataTypes.add(dtChar);

          	NativeDataType dtBit = new NativeDataType();
            dtBit.typeName = "BIT";
            // BIT is registered under Types.BOOLEAN while its SQL and JDBC names stay BIT. It has
            // size 1 and no parameters.
            dtBit.typeCode = Types.BOOLEAN;
            dtBit.columnSize = 1;
            dtBit.createFormat = "BIT";
            dtBit.createParams = null;
            dtBit.jdbcTypeName = "BIT";
            dtBit.useSsl = true;
            dtBit.autoCommit = true;
            dtBit.defaultPrecision = null;
            dtBit.minScale = null;
            vDataTypes.add(dtBit);

          	// BINARY and VARBINARY follow the character pattern, with one length parameter and the
          	// same int limit.
          	NativeDataType dtBinary = new NativeDataType();
            dtBinary.typeName = "BINARY";
            dtBinary.typeCode = Types.BINARY;
            dtBinary.columnSize = 2147483647;
            dtBinary.createFormat = "BINARY({0})";
            dtBinary.createParams = "length";
            dtBinary.jdbcTypeName = "BINARY";
            dtBinary.useSsl = false;
            dtBinary.autoCommit = true;
            dtBinary.defaultPrecision = null;
            dtBinary.minScale = null;
            vDataTypes.add(dtBinary);

          	NativeDataType dtVarBinary = new NativeDataType();
            dtVarBinary.typeName = "VARBINARY";
            dtVarBinary.typeCode = Types.VARBINARY;
            dtVarBinary.columnSize = 2147483647;
            dtVarBinary.createFormat = "VARBINARY({0})";
            dtVarBinary.createParams = "length";
            dtVarBinary.jdbcTypeName = "VARBINARY";
            dtVarBinary.useSsl = false;
            dtVarBinary.autoCommit = true;
            dtVarBinary.defaultPrecision = null;
            dtVarBinary.minScale = null;
            vDataTypes.add(dtVarBinary);

          	// The numeric types down to DOUBLE take no parameters: createParams is null and
          	// createFormat is the bare type name.
          	NativeDataType dtBigInt = new NativeDataType();
            dtBigInt.typeName = "BIGINT";
            dtBigInt.typeCode = Types.BIGINT;
            dtBigInt.columnSize = 19;
            dtBigInt.createFormat = "BIGINT";
            dtBigInt.createParams = null;
            dtBigInt.jdbcTypeName = "BIGINT";
            dtBigInt.useSsl = true;
            dtBigInt.autoCommit = true;
            dtBigInt.defaultPrecision = null;
            dtBigInt.minScale = null;
            vDataTypes.add(dtBigInt);

          	NativeDataType dtInt = new NativeDataType();
            dtInt.typeName = "INTEGER";
            dtInt.typeCode = Types.INTEGER;
            dtInt.columnSize = 10;
            dtInt.createFormat = "INTEGER";
            dtInt.createParams = null;
            dtInt.jdbcTypeName = "INTEGER";
            dtInt.useSsl = true;
            dtInt.autoCommit = true;
            dtInt.defaultPrecision = null;
            dtInt.minScale = null;
            vDataTypes.add(dtInt);

          	NativeDataType dtSmallInt = new NativeDataType();
            dtSmallInt.typeName = "SMALLINT";
            dtSmallInt.typeCode = Types.SMALLINT;
            dtSmallInt.columnSize = 5;
            dtSmallInt.createFormat = "SMALLINT";
            dtSmallInt.createParams = null;
            dtSmallInt.jdbcTypeName = "SMALLINT";
            dtSmallInt.useSsl = true;
            dtSmallInt.autoCommit = true;
            dtSmallInt.defaultPrecision = null;
            dtSmallInt.minScale = null;
            vDataTypes.add(dtSmallInt);

          	NativeDataType dtFloat = new NativeDataType();
            dtFloat.typeName = "FLOAT";
            dtFloat.typeCode = Types.FLOAT;
            dtFloat.columnSize = 24;
            dtFloat.createFormat = "FLOAT";
            dtFloat.createParams = null;
            dtFloat.jdbcTypeName = "FLOAT";
            dtFloat.useSsl = true;
            dtFloat.autoCommit = true;
            dtFloat.defaultPrecision = null;
            dtFloat.minScale = null;
            vDataTypes.add(dtFloat);

          	NativeDataType dtDouble = new NativeDataType();
            dtDouble.typeName = "DOUBLE";
            dtDouble.typeCode = Types.DOUBLE;
            dtDouble.columnSize = 53;
            dtDouble.createFormat = "DOUBLE";
            dtDouble.createParams = null;
            dtDouble.jdbcTypeName = "DOUBLE";
            dtDouble.useSsl = true;
            dtDouble.autoCommit = true;
            dtDouble.defaultPrecision = null;
            dtDouble.minScale = null;
            vDataTypes.add(dtDouble);

          	NativeDataType dtDecimal = new NativeDataType();
            dtDecimal.typeName = "DECIMAL";
            dtDecimal.typeCode = Types.DECIMAL;
            dtDecimal.columnSize = 38;
            // Example: precision 10 and scale 2 fill the pattern as DECIMAL(10,2).
            dtDecimal.createFormat = "DECIMAL({0},{1})";
            dtDecimal.createParams = "precision, scale";
            dtDecimal.jdbcTypeName = "DECIMAL";
            dtDecimal.useSsl = true;
            // DECIMAL alone takes precision and scale; defaultPrecision and minScale hold the defaults 38 and
            // 0 as strings.
            dtDecimal.autoCommit = false;
            dtDecimal.defaultPrecision = "38";
            dtDecimal.minScale = "0";
            vDataTypes.add(dtDecimal);

          	// Date and time types also take no parameters and have fixed sizes.
          	NativeDataType dtDate = new NativeDataType();
            dtDate.typeName = "DATE";
            dtDate.typeCode = Types.DATE;
            dtDate.columnSize = 3;
            dtDate.createFormat = "DATE";
            dtDate.createParams = null;
            dtDate.jdbcTypeName = "DATE";
            dtDate.useSsl = true;
            dtDate.autoCommit = true;
            dtDate.defaultPrecision = null;
            dtDate.minScale = null;
            vDataTypes.add(dtDate);

          	NativeDataType dtTime = new NativeDataType();
            dtTime.typeName = "TIME";
            dtTime.typeCode = Types.TIME;
            dtTime.columnSize = 5;
            dtTime.createFormat = "TIME";
            dtTime.createParams = null;
            dtTime.jdbcTypeName = "TIME";
            dtTime.useSsl = true;
            dtTime.autoCommit = true;
            dtTime.defaultPrecision = null;
            dtTime.minScale = null;
            vDataTypes.add(dtTime);

          	NativeDataType dtTimestamp = new NativeDataType();
            // Two TIMESTAMP entries share the SQL pattern: this one is the plain type, and the
            // next carries a non-standard code with reportedTypeCode set to TIMESTAMP.
            dtTimestamp.typeName = "TimeZoneIndependent";
            dtTimestamp.typeCode = Types.TIMESTAMP;
            // reportedTypeCode is set only on the two timestamp entries.
            dtTimestamp.reportedTypeCode = Types.TIMESTAMP;
            dtTimestamp.columnSize = 8;
            dtTimestamp.createFormat = "TIMESTAMP";
            dtTimestamp.createParams = null;
            dtTimestamp.jdbcTypeName = "TIMESTAMP";
            dtTimestamp.useSsl = true;
            dtTimestamp.autoCommit = true;
            dtTimestamp.defaultPrecision = null;
            dtTimestamp.minScale = null;
            vDataTypes.add(dtTimestamp);

          	NativeDataType dtTimestampTZ = new NativeDataType();
            // Here typeName TIMESTAMP pairs with jdbcTypeName TIMESTAMP_TZ. The entry above pairs
            // typeName TimeZoneIndependent with plain TIMESTAMP.
            dtTimestampTZ.typeName = "TIMESTAMP";
            dtTimestampTZ.typeCode = 132184;
            dtTimestampTZ.reportedTypeCode = Types.TIMESTAMP;
            dtTimestampTZ.columnSize = 8;
            dtTimestampTZ.createFormat = "TIMESTAMP";
            dtTimestampTZ.createParams = null;
            dtTimestampTZ.jdbcTypeName = "TIMESTAMP_TZ";
            dtTimestampTZ.useSsl = true;
            dtTimestampTZ.autoCommit = true;
            dtTimestampTZ.defaultPrecision = null;
            dtTimestampTZ.minScale = null;
            vDataTypes.add(dtTimestampTZ);

      ResultSet rs;
      try{
        rs=connection.getMetaData().getTypeInfo();
      } catch(Exception ex){
        return vDataTypes;
      }

      List lst=new ArrayList();
      // A null result set leaves lst empty, so UUID is not added.
      if(rs!=null){
          while (rs.next()){
              // Names are upper-cased so that a driver reporting uuid in any case still matches.
              lst.add(rs.getString("TYPE_NAME").toUpperCase());
          }
      }
    
      // UUID is added last and only when the driver lists it. Unlike the timestamp entries it has
      // no reportedTypeCode.
      if(lst.contains("UUID")){
          NativeDataType dtUUID = new NativeDataType();
          dtUUID.typeName = "UUID";
          dtUUID.typeCode = 66647;
          dtUUID.columnSize = 16;
          dtUUID.createFormat = "UUID";
          dtUUID.createParams = null;
          dtUUID.jdbcTypeName = "UUID";
          dtUUID.useSsl = false;
          dtUUID.autoCommit = false;
          dtUUID.defaultPrecision = null;
          dtUUID.minScale = null;
          vDataTypes.add(dtUUID);
      }
      return vDataTypes;
    }
}
