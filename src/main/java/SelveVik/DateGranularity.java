/*
 * Four date granularities, with two week values named for Sunday and Monday starts.
 */
package SelveVik;

public enum DateGranularity {
    DAY, WEEK_START_SUNDAY, WEEK_START_MONDAY, MONTH
}
