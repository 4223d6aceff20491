package SelveVik;

class ThisWeekRange extends AbstractRowSource
{
  public ThisWeekRange(final LiteralContext parentTableVectorInfo)
  {
    super(parentTableVectorInfo);
  }
  
  @Override
  public String getName() 
  {
    return "THIS_WEEK"; 
  }

  @Override
  public NamedValueRef getMinValue()
  {
    DateTime weekOfCurrentDate = new DateTime();
    weekOfCurrentDate.addDays(-1 * weekOfCurrentDate.getDayOfWeek());
    DateTime weekStartDate = new DateTime(weekOfCurrentDate.getYear(), weekOfCurrentDate.getMonth(), weekOfCurrentDate.getDayOfMonth(), 0,0,0);
    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(weekStartDate));
  }

  @Override
  public NamedValueRef getMaxValue()
  {
    DateTime weekOfCurrentDate = new DateTime();
    weekOfCurrentDate.addDays(7 - weekOfCurrentDate.getDayOfWeek());
    DateTime weekEndDate = new DateTime(weekOfCurrentDate.getYear(), weekOfCurrentDate.getMonth(), weekOfCurrentDate.getDayOfMonth(), 0,0,0);
    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(weekEndDate));
  }

}
