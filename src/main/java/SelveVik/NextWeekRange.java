/*
 * A row source named NEXT_WEEK whose bounds are midnight datetimes taken from the current time.
 * The minimum is today plus (7 - day of week) days, and the maximum is 7 days after that. For a
 * day of week of 3, min is 4 days ahead and max is 11 days ahead.
 */
package SelveVik;

class NextWeekRange extends AbstractRowSource
{
  public NextWeekRange(LiteralContext source)
  {
    super(source);
  }

  @Override
  public String getName()
  {
    return "NEXT_WEEK";
  }

  @Override
  public NamedValueRef getMinValue()
  {
    DateTime min = new DateTime();
    min.addDays(7 - min.getDayOfWeek());
    DateTime minStartOfDay = new DateTime(min.getYear(), min.getMonth(), min.getDayOfMonth(), 0, 0, 0);
    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(minStartOfDay));
  }

  @Override
  public NamedValueRef getMaxValue()
  {
    DateTime max = new DateTime();
    max.addDays((7 - max.getDayOfWeek()) + 7);
    DateTime maxEndOfDay = new DateTime(max.getYear(), max.getMonth(), max.getDayOfMonth(), 0, 0, 0);
    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(maxEndOfDay));
  }
}
