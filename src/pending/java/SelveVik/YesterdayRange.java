package SelveVik;

class YesterdayRange extends AbstractRowSource {
   public YesterdayRange(RowCursor cursor) {
      super(cursor);
   }

   @Override
   public String getName() {
      return "YESTERDAY";
   }

   @Override
   public ColumnRef getMinValue() {
      // Built from the current moment and moved back one day before the time is cut to midnight.
      ConnectionString yesterday = new ConnectionString();
      yesterday.addDays(-1);
      ConnectionString start = new ConnectionString(yesterday.getYear(), yesterday.getMonth(), yesterday.getDayOfMonth(), 0, 0, 0);
      return new ColumnRef(ValueType.DATETIME, this.cursor.getFormatter().format(start));
   }

   @Override
   public ColumnRef getMaxValue() {
      ConnectionString today = new ConnectionString();
      ConnectionString end = new ConnectionString(today.getYear(), today.getMonth(), today.getDayOfMonth(), 0, 0, 0);
      return new ColumnRef(ValueType.DATETIME, this.cursor.getFormatter().format(end));
   }
}
