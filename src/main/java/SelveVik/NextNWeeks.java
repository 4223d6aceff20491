/*
 * Row source NEXT_N_WEEKS. It gives a datetime range that starts at midnight, 7 minus
 * getDayOfWeek() days from today, and ends position weeks later.
 */
package SelveVik;

class NextNWeeks extends AbstractRowSource {

	public NextNWeeks(LiteralContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "NEXT_N_WEEKS";
	}


	@Override
	public NamedValueRef getMinValue() {
		DateTime cs = new DateTime();
		// If getDayOfWeek() returns 3, four days are added and the next line cuts the time to
		// 00:00:00.
		cs.addDays(7 - cs.getDayOfWeek());
		cs = new DateTime(cs.getYear(), cs.getMonth(), cs.getDayOfMonth(), 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(cs));
	}

	@Override
	public NamedValueRef getMaxValue() {
		DateTime cs = new DateTime();
		// This is the same start plus 7 times position days, so with position 2 the bound is two
		// weeks past getMinValue.
		cs.addDays(7 - cs.getDayOfWeek() + 7 * position);
		cs = new DateTime(cs.getYear(), cs.getMonth(), cs.getDayOfMonth(), 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(cs));
	}
}
