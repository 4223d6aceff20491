/*
 * Holds a signed day-to-second interval as one total of seconds plus a nanosecond part that
 * carries the same sign. The getters derive hour, minute, second and millisecond from that total,
 * the setters adjust it through helpers of the parent type, and formatWith renders it as an
 * optional day count followed by zero-padded hh:mm:ss.
 */
package SelveVik;

import java.sql.Time;
import java.util.TimeZone;

/**
 * Represents day second interval.
 */
class DaySecondInterval extends TimeValue {

    private int seconds;
    private int nanos;


    /**
     * Folds every field into one second count, so day 1, hour 2, minute 3, second 4 gives 86400 +
     * 7200 + 180 + 4 = 93784; when sign is true the seconds and the nanos are both negated.
     */
    protected DaySecondInterval(boolean sign, int day, int hour, int minute, int second, int nanos) {
        seconds = day * 24 * 3600 + hour * 3600 + minute * 60 + second;
        this.nanos = nanos;
        if (sign) {
            seconds = -seconds;
            this.nanos = -this.nanos;
        }
    }
    
    /**
     * Takes already-combined values, so copy can duplicate an interval without splitting and
     * re-signing it.
     */
    private DaySecondInterval(int seconds, int nanos) {
        this.seconds = seconds;
        this.nanos = nanos;
    }

    @Override
    public int getHour() {
        // Whole days are dropped: for 93784 seconds, 93784 / 3600 = 26 and 26 % 24 = 2.
        return (seconds / 3600) % 24;
    }

    @Override
    public int getMinute() {
        return (seconds / 60) % 60;
    }

    @Override
    public int getSecond() {
        return seconds % 60;
    }

    @Override
    public int getFraction() {
        // Returns milliseconds, so 123456789 nanos gives 123.
        return nanos / 1000000;
    }

    @Override
    public long getNanos() {
        return nanos;
    }

    @Override
    public Time toTime() {
        // Time takes milliseconds; subtracting the default zone's raw offset makes the value read
        // as the interval's clock time in local time.
        return new Time(seconds * 1000 + nanos / 1000000 - TimeZone.getDefault().getRawOffset());
    }

    @Override
    public void setHour(int value) {
        seconds = addHours(seconds, value);
    }

    @Override
    public void setMinute(int value) {
        seconds = addMinutes(seconds, value);
    }

    @Override
    public void setSecond(int value) {
        seconds = addSeconds(seconds, value);
    }

    @Override
    public void setFraction(int value) {
        int[] parts = splitSecondsNanos(seconds, nanos, value);
        seconds = parts[0];
        nanos = parts[1];
    }

    @Override
    public TimeValue copy() {
        return new DaySecondInterval(this.seconds, this.nanos);
    }

    @Override
    public String formatWith(TimeValue.FormatOptions opt) {
        int day = 0;
        int hour;
        StringBuilder buffer = new StringBuilder(23);
        // The magnitude is formatted, and the sign is written once as a leading minus.
        int prevSeconds = Math.abs(seconds);
        if (this.seconds < 0) {
            buffer.append("-");
        }
        // Bit 1 of fractionDigits picks the layout: when set, the day count and padChar come first
        // and hours wrap at 24; when clear, hours hold the whole total, so 93784 seconds prints as
        // 26:03:04.
        if ((opt.fractionDigits & 1) != 0) {
            day = prevSeconds / 24 / 3600;
            hour = prevSeconds / 3600 % 24;
            buffer.append(day).append(opt.padChar);
        } else {
            hour = prevSeconds / 3600;
        }
        int minute = prevSeconds / 60 % 60;
        int second = prevSeconds % 60;
        buffer.append(hour < 10 ? "0" : "").append(hour)
                .append(minute < 10 ? ":0" : ":").append(minute)
                .append(second < 10 ? ":0" : ":").append(second);
        int fraction = Math.abs(nanos);
        if (fraction > 0) {
            appendFraction(buffer, fraction);
        }
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        return seconds ^ nanos;
    }

    @Override
    public int compareTo(TimeValue obj) {
        if (obj instanceof DaySecondInterval) {
            if (seconds > ((DaySecondInterval) obj).seconds) {
                return 1;
            } else if (seconds < ((DaySecondInterval) obj).seconds) {
                return -1;
            } else {
                // The seconds tie, so the nanosecond parts decide the order.
                int ns = nanos - ((DaySecondInterval) obj).nanos;
                if (ns > 0) {
                    return 1;
                } else if (ns < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        } else {
            return super.compareTo(obj);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
}
