package SelveVik;

/**
 * PseudoTable "LAST_N_WEEKS" Function class.
 */
class LastNWeeksRange extends AbstractRowSource
{
  public LastNWeeksRange(LiteralContext expression)
  {
    super(expression);
  }

  @Override
  public String getName()
  {
    return "LAST_N_WEEKS";
  }

  @Override
  public NamedValueRef getMinValue()
  {
    // Both bounds are computed from the local clock at each call, so they move when the day
    // changes.
    DateTime now = new DateTime(); // local date 'now'

    // Get value 'N' weeks ago
    now.addDays(-1 * (now.getDayOfWeek() + (7 * position)));
    // Rebuilding from date parts drops the time of day, so the bound is midnight.
    now = new DateTime(now.getYear(), now.getMonth(), now.getDayOfMonth(), 0, 0, 0);

    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(now));
  }

  @Override
  public NamedValueRef getMaxValue()
  {
    DateTime now = new DateTime(); // local date 'now'

    // Start of current week
    now.addDays(-1 * (now.getDayOfWeek()));
    // The upper bound is midnight at the start of the current week, so the current week is
    // excluded.
    now = new DateTime(now.getYear(), now.getMonth(), now.getDayOfMonth(), 0, 0, 0);

    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(now));
  }
}
