/*
 * NEXT_MONTH row source bounded by the starts of the next two months, as DATETIME values formatted
 * by cursor.
 */
package SelveVik;

class NextMonthInterval extends AbstractRowSource {
   public NextMonthInterval(LiteralContext cursor) {
      super(cursor);
   }

   @Override
   public String getName() {
      return "NEXT_MONTH";
   }

   @Override
   public NamedValueRef getMinValue() {
      DateTime now = new DateTime();
      now.addMonths(1);
      // Day 1 at midnight of the shifted month; any day in March gives April 1 00:00.
      DateTime start = new DateTime(now.getYear(), now.getMonth(), 1, 0, 0, 0);
      return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(start));
   }

   @Override
   public NamedValueRef getMaxValue() {
      DateTime now = new DateTime();
      now.addMonths(2);
      DateTime end = new DateTime(now.getYear(), now.getMonth(), 1, 0, 0, 0);
      return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(end));
   }
}
