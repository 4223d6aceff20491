/*
 * Gives the bounds of the previous calendar quarter relative to the current date. The minimum is
 * the first day of that quarter and the maximum is the first day of the current quarter, both at
 * midnight and returned as DATETIME values.
 */
package SelveVik;

class QuarterDateRange extends AbstractRowSource {

    public QuarterDateRange(final LiteralContext session) {
        super(session);
    }

    @Override
    public String getName() {
        return "LAST_QUARTER";
    }

    @Override
    public NamedValueRef getMinValue() {
        final DateTime today=new DateTime();
        // Example: in May, (5-1)%3+3 = 4, so the date moves back to January and min becomes
        // January 1; in getMaxValue it moves back 1 month, giving April 1.
        today.addMonths(-1 * ((today.getMonth()-1)%3+3));
        final DateTime min=new DateTime(today.getYear(), today.getMonth(), 1, 0, 0, 0);
        return new NamedValueRef(
                ValueType.DATETIME,
                cursor.formatDate(min));
    }

    @Override
    public NamedValueRef getMaxValue() {
        final DateTime today=new DateTime();
        today.addMonths(-1 * ((today.getMonth()-1)%3));
        final DateTime max=new DateTime(today.getYear(), today.getMonth(), 1, 0, 0, 0);
        return new NamedValueRef(
                ValueType.DATETIME,
                cursor.formatDate(max));
    }

}
