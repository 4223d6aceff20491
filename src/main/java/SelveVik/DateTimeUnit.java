/*
 * Lists time units from year down to microsecond, coarsest first.
 */
package SelveVik;

public enum DateTimeUnit {
    // 时间单位
    YEAR, QUARTER, MONTH, WEEK, DAY, HOUR, MINUTE, SECOND, MILLISECOND, MICROSECOND
}
