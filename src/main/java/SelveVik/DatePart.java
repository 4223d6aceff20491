/*
 * Names date and time units from YEAR down to NANOSECOND, plus century, decade, millennium, ISO
 * and offset variants, NONE first.
 */
package SelveVik;

public enum DatePart {
  NONE,
  YEAR,
  QUARTER,
  MONTH,
  DAY_OF_YEAR,
  DAY,
  WEEK,
  WEEKDAY,
  HOUR,
  MINUTE,
  SECOND,
  MILLISECOND,
  MICROSECOND,
  NANOSECOND,
  FIRST_YEAR_OF_THE_CENTURY,
  WEEKDAY_OF_THE_YEAR,
  WEEKDAY_OF_THE_MONTH,
  FIRST_DAY_OF_WEEK,
  CENTURY,
  DECADE,
  MILLENNIUM,
  TZ_OFFSET,
  ISO_WEEK,
  ISO_DAY_OF_WEEK,
  ISO_YEAR,
}
