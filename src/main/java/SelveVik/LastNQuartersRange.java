package SelveVik;

class LastNQuartersRange extends AbstractRowSource {
    public LastNQuartersRange(LiteralContext name) {
        super(name);
    }

    @Override
    public String getName() {
        return "LAST_N_QUARTERS";
    }

    @Override
    public NamedValueRef getMinValue() {
        DateTime monthBased = new DateTime();
        // Steps back to the first month of the current quarter, then back position whole quarters
        // more. In May with position 1, it goes back 1 + 3 months to February.
        monthBased.addMonths(-1 * ((monthBased.getMonth() - 1) % 3 + position * 3));
        monthBased = new DateTime(monthBased.getYear(), monthBased.getMonth(), 1, 0, 0, 0);
        return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(monthBased));
    }

    @Override
    public NamedValueRef getMaxValue() {
        DateTime monthBased = new DateTime();
        // Start of the current quarter. In May this steps back 1 month to April, and the day is
        // then set to the 1st at midnight.
        monthBased.addMonths(-1 * ((monthBased.getMonth() - 1) % 3));
        monthBased = new DateTime(monthBased.getYear(), monthBased.getMonth(), 1, 0, 0, 0);
        return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(monthBased));
    }
}
