/*
 * Supplies NEXT_N_MONTHS date bounds: midnight on the first of next month up to the first of the
 * month position months after that, both formatted by cursor.
 */
package SelveVik;

class NextMonthsRange extends AbstractRowSource {
  public NextMonthsRange(LiteralContext valueCursor) {
    super(valueCursor);
  }

  @Override
  public String getName() {
    return "NEXT_N_MONTHS";
  }

  @Override
  public NamedValueRef getMinValue() {
    DateTime dt = new DateTime();
    dt.addMonths(1);
    DateTime toDate = new DateTime(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(toDate));
  }

  @Override
  public NamedValueRef getMaxValue() {
    DateTime dt = new DateTime();
    // For example, in May with position 3, four months are added, giving 1 September.
    dt.addMonths(1 + position);
    DateTime toDate = new DateTime(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
    return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(toDate));
  }
}
