package SelveVik;

class NextNDaysFunction extends DateFunctionBase {

  public NextNDaysFunction(ParserContext c) {
    super(c);
  }

  @Override
  public String getName() {
    return "NEXT_N_DAYS";
  }

  @Override
  public ColumnRef getMinValue() {

    ConnectionString x = new ConnectionString();
    ConnectionString xs = new ConnectionString(x.getYear(), x.getMonth(), x.getDayOfMonth(), 0, 0, 0);
    return new ColumnRef(ValueType.DATETIME, cursor.getFormatter().format(xs));
  }

  @Override
  public ColumnRef getMaxValue() {

    ConnectionString x = new ConnectionString();
    // End is midnight of the day position days ahead, so the range covers whole days.
    x.addDays(position);
    ConnectionString xs = new ConnectionString(x.getYear(), x.getMonth(), x.getDayOfMonth(), 0, 0, 0);
    return new ColumnRef(ValueType.DATETIME, cursor.getFormatter().format(xs));
  }
}
