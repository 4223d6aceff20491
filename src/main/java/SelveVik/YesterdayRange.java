/*
 * Supplies the YESTERDAY range, from the start of yesterday up to the start of today, both as
 * DATETIME values formatted by the literal context.
 */
package SelveVik;

class YesterdayRange extends AbstractRowSource {
   public YesterdayRange(LiteralContext cursor) {
      super(cursor);
   }

   @Override
   public String getName() {
      return "YESTERDAY";
   }

   @Override
   public NamedValueRef getMinValue() {
      DateTime yesterday = new DateTime();
      yesterday.addDays(-1);
      // Zeroing hour, minute and second turns any time yesterday into its midnight, so a call at
      // 14:20 gives 00:00:00 of the previous day.
      DateTime start = new DateTime(yesterday.getYear(), yesterday.getMonth(), yesterday.getDayOfMonth(), 0, 0, 0);
      return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(start));
   }

   @Override
   public NamedValueRef getMaxValue() {
      DateTime today = new DateTime();
      DateTime end = new DateTime(today.getYear(), today.getMonth(), today.getDayOfMonth(), 0, 0, 0);
      return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(end));
   }
}
