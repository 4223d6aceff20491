/*
 * Time of day with a fixed UTC offset, kept as seconds relative to UTC plus nanoseconds and the
 * hhmm offset code. The getters add the offset back to report local fields. Comparison and hashing
 * use only the UTC seconds and nanoseconds, and formatWith renders the local time with an offset
 * suffix.
 */
package SelveVik;

import java.sql.Time;
import java.util.Calendar;
import java.util.Locale;

class OffsetTime extends TimeValue
{
  private static TimeZoneCache zoneCache = new TimeZoneCache();
  /**
   * Can fall below zero or above one day, e.g. 00:30 at +0100 is stored as -1800; the getters add
   * the offset before dividing.
   */
  private int seconds;
  private int nanos;
  private short offsetCode;

  protected OffsetTime(int hour, int minute, int second, int nanoSecond, short timeZoneCode)
  {
    // Example: 10:30:00 at code 130 is 37800 seconds, minus 5400 for +01:30, stored as 32400.
    this.seconds = (hour * 3600 + minute * 60 + second);

    // the zone code is hhmm; seconds are kept relative to UTC
    this.seconds -= (timeZoneCode / 100 * 3600 + timeZoneCode % 100 * 60);

    this.nanos = nanoSecond;
    this.offsetCode = timeZoneCode;
  }

  private OffsetTime(int seconds, int nanos, short offsetCode)
  {
    this.seconds = seconds;
    this.nanos = nanos;
    this.offsetCode = offsetCode;
  }

  @Override
  public int getHour()
  {
    // Adds the offset back: (32400 + 5400) / 3600 % 24 gives 10 for the example above.
    return (this.seconds + getThreadCache()) / 3600 % 24;
  }

  @Override
  public int getMinute()
  {
    return (this.seconds + getThreadCache()) / 60 % 60;
  }

  @Override
  public int getSecond()
  {
    return (this.seconds + getThreadCache()) % 60;
  }

  @Override
  public int getFraction()
  {
    return this.nanos / 1000000;
  }

  @Override
  public long getNanos()
  {
    return this.nanos;
  }

  @Override
  public Time toTime()
  {
    // Epoch milliseconds from the UTC seconds; the offset is not added here.
    return new Time(this.seconds * 1000 + this.nanos / 1000000);
  }

  @Override
  public void setHour(int hour)
  {
    this.seconds = addHours(this.seconds, hour);
  }

  @Override
  public void setMinute(int minute)
  {
    this.seconds = addMinutes(this.seconds, minute);
  }

  @Override
  public void setSecond(int second)
  {
    this.seconds = addSeconds(this.seconds, second);
  }

  @Override
  public void setFraction(int fraction)
  {
    int[] arr = splitSecondsNanos(this.seconds, this.nanos, fraction);
    this.seconds = arr[0];
    this.nanos = arr[1];
  }

  @Override
  public TimeValue copy()
  {
    return new OffsetTime(this.seconds, this.nanos, this.offsetCode);
  }

  @Override
  public String formatWith(TimeValue.FormatOptions opt)
  {
    StringBuilder sb = new StringBuilder(22);
    Calendar calendar = Calendar.getInstance(zoneCache.getTimeZone(Integer.valueOf(this.offsetCode)), opt.locale == null ? Locale.US : opt.locale);

    calendar.setTimeInMillis(this.seconds * 1000);
    // Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, read in the zone zoneCache gives
    // for the offset code.
    int hour = calendar.get(11);
    int minute = calendar.get(12);
    int second = calendar.get(13);
    sb.append(hour < 10 ? "0" : "").append(hour).append(minute < 10 ? ":0" : ":").append(minute).append(second < 10 ? ":0" : ":").append(second);

    if (this.nanos > 0) {
      appendFraction(sb, this.nanos);
    }

    // Code -530 prints as -05:30; a zero code prints Z when bit 0x2 of padWidth is set, otherwise
    // +00:00.
    if (this.offsetCode != 0) {
      sb.append(this.offsetCode < 0 ? "-" : "+");
      int absValue = Math.abs(this.offsetCode);
      int hourOfZone = absValue / 100;
      int minuteOfZone = absValue % 100;
      sb.append(hourOfZone < 10 ? "0" : "").append(hourOfZone).append(":").append(minuteOfZone < 10 ? "0" : "").append(minuteOfZone);
    }
    else if ((opt.padWidth & 0x2) != 0) {
      sb.append("Z");
    }
    else {
      sb.append("+00:00");
    }

    return sb.toString();
  }

  @Override
  public int hashCode()
  {
    return this.seconds ^ this.nanos;
  }

  @Override
  public int compareTo(TimeValue value)
  {
    // The offset is ignored, so 10:30 at +01:30 and 09:00 at +00:00 compare equal.
    if ((value instanceof OffsetTime)) {
      // The stored seconds are already relative to UTC, so they are compared directly.
      int utc1 = this.seconds;
      int utc2 = ((OffsetTime)value).seconds;

      if (utc1 > utc2)
        return 1;
      if (utc1 < utc2) {
        return -1;
      }
      int diff = this.nanos - ((OffsetTime)value).nanos;
      return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }

    return super.compareTo(value);
  }

  private int getThreadCache()
  {
    // Offset code in seconds; Java division keeps the sign, so -130 gives -3600 - 1800 = -5400.
    return this.offsetCode / 100 * 3600 + this.offsetCode % 100 * 60;
  }

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return copy();
  }
}
