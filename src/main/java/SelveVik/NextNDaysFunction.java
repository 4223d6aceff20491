/*
 * Row source named NEXT_N_DAYS whose range runs from midnight today to midnight of the day
 * position days ahead, with each bound formatted as a datetime by cursor.
 */
package SelveVik;

class NextNDaysFunction extends AbstractRowSource {

  public NextNDaysFunction(LiteralContext c) {
    super(c);
  }

  @Override
  public String getName() {
    return "NEXT_N_DAYS";
  }

  @Override
  public NamedValueRef getMinValue() {

    DateTime x = new DateTime();
    DateTime xs = new DateTime(x.getYear(), x.getMonth(), x.getDayOfMonth(), 0, 0, 0);
    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(xs));
  }

  @Override
  public NamedValueRef getMaxValue() {

    DateTime x = new DateTime();
    // For position 7 the maximum is midnight seven days from now, with the time of day dropped by
    // rebuilding the date.
    x.addDays(position);
    DateTime xs = new DateTime(x.getYear(), x.getMonth(), x.getDayOfMonth(), 0, 0, 0);
    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(xs));
  }
}
