package SelveVik;

/**
 * One field of an INTERVAL qualifier, such as the DAY of INTERVAL '3' DAY or either end of
 * INTERVAL '1-2' YEAR TO MONTH.
 */
public final class IntervalUnit implements Copyable {
	private final DateTimeUnit unit;

	public IntervalUnit(DateTimeUnit unit)
	{
		this.unit = unit;
	}

	public DateTimeUnit getUnit() { return unit; }

	@Override
	public Object clone()
	{
		return new IntervalUnit(unit);
	}
}
