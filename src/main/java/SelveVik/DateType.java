/*
 * String column of eight yyyyMMdd characters whose values parse into DateTime objects tagged 1;
 * getHighValue returns the parsed upper bound.
 */
package SelveVik;

import java.text.SimpleDateFormat;
import java.util.Date;

class DateType extends FixedLengthString {
   /**
    * A shared SimpleDateFormat is not thread-safe, so parseValue synchronizes on it while parsing.
    */
   private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
   private static Date minDate;
   private static Date maxDate;

   public DateType() throws Exception {
      super(null, ValueType2.DOUBLE, 8);
   }

   public DateType(DateType other) {
      super(other);
   }

   @Override
   protected RowBase.Column newInstance(boolean flag) throws Exception {
      return new DateType(this);
   }

   @Override
   protected Object parseValue(String text) throws Exception {
      DateTime value;
      synchronized (dateFormat) {
         value = new DateTime(dateFormat.parse(text));
      }
      value.setTag(1);
      return value;
   }

   @Override
   public Object getHighValue() {
      return maxDate;
   }

   static {
      try {
         // Both bounds are parsed before lenient mode is switched off; afterwards parseValue
         // rejects impossible fields such as a month of 13 instead of rolling them over.
         minDate = dateFormat.parse("00010101");
         maxDate = dateFormat.parse("99991231");
         dateFormat.setLenient(false);
      } catch (Exception e) {
         // A parse failure here stops the class from loading.
         throw new ExceptionInInitializerError(e);
      }
   }
}
