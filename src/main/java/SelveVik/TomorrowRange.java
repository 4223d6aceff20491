package SelveVik;

/**
 * PseudoTable "Tomorrow" Function class.
 */
class TomorrowRange extends AbstractRowSource
{
  public TomorrowRange(LiteralContext expression)
  {
    super(expression);
  }

  @Override
  public String getName()
  {
    return "TOMORROW";
  }

  @Override
  public NamedValueRef getMinValue()
  {
    // Bounds use the local clock at each call.
    DateTime now = new DateTime(); // local date 'now'

    // Start of Tomorrow
    now.addDays(1);
    // Rebuilding from date parts sets the time to midnight.
    now = new DateTime(now.getYear(), now.getMonth(), now.getDayOfMonth(), 0, 0, 0);

    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(now));
  }

  @Override
  public NamedValueRef getMaxValue()
  {
    DateTime now = new DateTime(); // local date 'now'

    // Start of Day after Tomorrow
    now.addDays(2);
    // The upper bound is midnight two days ahead, so the range covers the whole of tomorrow.
    now = new DateTime(now.getYear(), now.getMonth(), now.getDayOfMonth(), 0, 0, 0);

    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(now));
  }
}
