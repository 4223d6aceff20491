/*
 * Time value kept as a whole-second count plus nanoseconds, from which hour, minute, second and
 * millisecond are derived by division and modulo. The count may include days, which getHour wraps
 * by modulo 24. Conversion to java.sql.Time feeds formatting, and comparison orders by seconds,
 * then nanoseconds.
 */
package SelveVik;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

class TimeOfDay extends TimeValue {
	protected int seconds;
	private int nanos;

	protected TimeOfDay(final int days,
			final int hours, 
			final int minutes, 
			final int seconds,
			final int nanos) {
		// Example: 1 day, 2 h, 3 min, 4 s give 86400 + 7200 + 180 + 4 = 93784, and getHour then
		// returns 93784 / 3600 % 24 = 2.
		this.seconds = (((days * 24 * 3600) + (hours * 3600) + (minutes * 60) + seconds)); 
		this.nanos   = nanos;
	}

	
    protected TimeOfDay(long millis) {
  	  // The cast applies to millis before the division; the line below keeps only the sub-second
  	  // part, e.g. 1500 gives 1 second and 500000000 nanos.
  	  this.seconds = (int) millis / 1000;
  	  this.nanos = (int) (millis % 1000) * 1000000;
    }

	private TimeOfDay(final int seconds, final int nanos) {
		this.seconds = seconds;
		this.nanos = nanos;
	}

	@Override
	public int getHour() {
		return (this.seconds / 3600) % 24;
	}

	@Override
	public int getMinute() {
		return (this.seconds / 60) % 60;
	}

	@Override
	public int getSecond() {
		return (this.seconds % 60);
	}

	@Override
	public int getFraction() {
		// Milliseconds of the fraction, e.g. 123456789 nanos give 123.
		return (this.nanos / 1000000);
	}

	@Override
	public long getNanos() {
		return this.nanos;
	}

	@Override
	public Time toTime() {
		// Subtracting the default zone's raw offset makes the Time show this clock time in that
		// zone; daylight saving is not part of the raw offset.
		return new Time((long)this.seconds * 1000 + this.getFraction() - TimeZone.getDefault().getRawOffset());
	}

	@Override
	public void setHour(int hour) {
		this.seconds = addHours(this.seconds, hour);
	}

	@Override
	public void setMinute(int minute) {
		this.seconds = addMinutes(this.seconds, minute);
	}

	@Override
	public void setSecond(int second) {
		this.seconds = addSeconds(this.seconds, second);
	}

	@Override
	public void setFraction(int fraction) {
		int[] values = splitSecondsNanos(this.seconds, this.nanos, fraction);
		this.seconds = values[0];
		this.nanos = values[1];
	}

	@Override
	public TimeValue copy() {
		return new TimeOfDay(this.seconds, this.nanos);
	}

	@Override
	public String formatWith(FormatOptions options) {
		String pattern = options.pattern;
		if (pattern == null) {
			// Without a pattern, milliseconds are shown only when nonzero; the locale falls back
			// to US.
			if (this.getFraction() == 0) {
				pattern = "HH:mm:ss";
			} else {
				pattern = "HH:mm:ss.SSS";
			}
		}
		return new SimpleDateFormat(pattern, options.locale == null ? Locale.US : options.locale).format(this.toTime());
	}

	@Override
	public int hashCode() {
		return (this.seconds ^ this.nanos);
	}

	@Override
	public int compareTo(TimeValue obj) {
		if (obj instanceof TimeOfDay) {
			TimeOfDay target = (TimeOfDay) obj;
			// Only the sign of each difference is used: seconds decide first and nanos break ties,
			// while other TimeValue kinds go to the superclass.
			int result = this.seconds - target.seconds;
			if (result > 0L) return 1;
			if (result < 0L) return -1;
			result = this.nanos - target.nanos;
			if (result > 0L) return 1;
			if (result < 0L) return -1;
			return 0;
		} else {
			return super.compareTo(obj);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
}
