package SelveVik;

/**
 * Date range from the start of today to the start of the day 90 days
 * from now.
 */
class Next90DaysDateRange extends AbstractRowSource {

  //~ Constructors ...............................................................

  public Next90DaysDateRange(LiteralContext parent) {
    super(parent);
  }

  //~ Methods ....................................................................

  @Override
  public String getName() {
    return "NEXT_90_DAYS";
  }

  @Override
  public NamedValueRef getMinValue() {
    // Midnight of today; rebuilding from year, month and day drops the hour, minute and second.
    DateTime result = new DateTime();

    // discard time
    result = new DateTime(result.getYear(), result.getMonth(), result.getDayOfMonth(), 0, 0, 0);

    // This side casts the cursor to CacheConnectionBase before formatting; getMaxValue calls the
    // cursor directly.
    return (new NamedValueRef(ValueType.DATETIME,
        cursor.formatDate(result)));
  }

  @Override
  public NamedValueRef getMaxValue() {
    DateTime result = new DateTime();

    // The 90 days are added before the time is dropped, so the upper bound is midnight of that
    // later day.
    result.addDays(90);

    // discard time
    result = new DateTime(result.getYear(), result.getMonth(), result.getDayOfMonth(), 0, 0, 0);

    return (new NamedValueRef(ValueType.DATETIME, cursor.formatDate(result)));
  }
}
