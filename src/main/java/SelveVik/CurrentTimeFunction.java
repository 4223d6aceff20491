/*
 * Returns the current time of day, as a TimeValue when the UseRSBTime driver property is set and
 * otherwise as a DateTime on day 1/1/1 that carries only the time.
 */
package SelveVik;

/**
 * Implements function CURRENT_TIME.
 * 
 * 
 */
public class CurrentTimeFunction extends SqlFunction {
	public CurrentTimeFunction() {
		super("CURRENT_TIME", 92, 0, 0);
	}

	@Override
	public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
		checkArgCount(args);
		DateTime now = DateTime.now();

		// An absent property counts as false, so the DateTime form is the default.
		final boolean useRsbTime = getBooleanProperty(ctx.getBindings(), DriverProperty.UseRSBTime, false);

		if (useRsbTime) {
			return TimeValue.fromHmsMillis(now.getHour(), now.getMinute(), now.getSecond(), now.getMillisecond());
		} else {
			DateTime date = new DateTime(1, 1, 1, now.getHour(), now.getMinute(), now.getSecond(), now
					.getMillisecond());
			date.setTag(2);
			return date;
		}
	}
}
