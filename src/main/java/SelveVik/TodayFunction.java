/*
 * Supplies the current day's bounds as DATETIME values, each formatted by the inherited cursor.
 */
package SelveVik;

// Date range covering the current day, from midnight today to midnight tomorrow
class TodayFunction extends AbstractRowSource {

	public TodayFunction(LiteralContext dateParser) {
		super(dateParser);
	}
	
	@Override
	public String getName() {
		return "TODAY";
	}
	
	@Override
	public NamedValueRef getMinValue() {
		DateTime dtStart = new DateTime();
		dtStart = new DateTime(dtStart.getYear(), dtStart.getMonth(), dtStart.getDayOfMonth(), 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(dtStart));
	}
	
	@Override
	public NamedValueRef getMaxValue() { 
		DateTime dtEnd = new DateTime();
		// The day is added before the time is cut to zero, so this bound is tomorrow's midnight.
		// Each bound reads the clock on its own.
		dtEnd.addDays(1);
		dtEnd = new DateTime(dtEnd.getYear(), dtEnd.getMonth(), dtEnd.getDayOfMonth(), 0, 0, 0);
		return new NamedValueRef(ValueType.DATETIME, cursor.formatDate(dtEnd));
	}
}
