package SelveVik;

import java.sql.Types;

/**
 * Converts values requested as text through the column's own type and back to text.
 */
public class ValueConverter extends AbstractColumnConverter
{
   
   public static ValueConverter create(ConnectionContext conn, ColumnDescriptor ci) throws CodedException2
   {
      if (conn == null)
         throw new IllegalArgumentException("Parameter conn is null");
      DatabaseValueConverter serverSettings = serverConverter(conn);
      DatabaseValueConverter clientSettings = clientConverter(conn);
      ValueConverter sc= new ValueConverter();
      sc.setEnabled(conn.getBoolean(DriverProperty.UseRSBTime, false));
      sc.configure(ci, serverSettings, clientSettings);
      return sc;
   }

   
   /**
    * Only text targets (12 and 1) take the round trip: the value is parsed as the column's own
    * type and then written back as text. Binary and text columns return the value unchanged.
    */
   public Object convert(Object row, int targetType, int scale) throws CodedException2
   {
      if (targetType != Types.VARCHAR && targetType != Types.CHAR)
         return converter.convert(row, targetType, scale);
      int colType= column.getDataType();
         
      // If this column is an unsigned type, the value should be the same
      // (internally) as the corresponding signed type.
      if (StringUtil.parseBoolean(column.getProperty("IsUnsigned"), false))
         colType= ErrorCodeMapper.toGeneric(colType);

      if (colType != Types.BINARY && colType != Types.VARBINARY)
      {
         if (colType != Types.VARCHAR && colType != Types.CHAR)
         {
            int scale2= scale;
            
            // Use the scale from the column metadata if it is not explicitly specified...
            if (scale == -1)
               scale2= column.getScale();
            Object dt= converter.convert(row, colType, scale2);
            
            // Convert [back] to text...
            return fallback.toText(dt);
         }
         return row;
      }
      return row;
   }
}
