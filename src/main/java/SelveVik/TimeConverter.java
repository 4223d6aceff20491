/*
 * Converter for time values: when text (Types.VARCHAR, 12) is asked for, it converts through the
 * column's type and formats the result as HH:mm:ss, with fractional seconds when present.
 * keepRawString returns the input unchanged, and other targets go to DateConverter.
 */
package SelveVik;

/**
 * Value converter for TIME columns.
 */
class TimeConverter extends DateConverter
{

   public Object convert(Object origValue, int dbType, int localeId) throws CodedException2
   {
      if(dbType == 12) // text target
      {
         if (keepRawString)
            return origValue;
         Object convertedVal = converter.convert(origValue, column.getDataType(), localeId);
         String format = "HH:mm:ss";

         if ((convertedVal instanceof DateTime && ((DateTime)convertedVal).getMillisecond() > 0)
               || (convertedVal instanceof TimeValue && ((TimeValue)convertedVal).getFraction() > 0))
         {
            // Keep the fractional seconds if there are any.
            format = "HH:mm:ss.fff";
         }
         return fallback.toTextWith(convertedVal, format);
      }
      return super.convert(origValue, dbType, localeId);
   }


}
