/*
 * Subclasses AverageAggregator without adding or overriding any members.
 */
package SelveVik;

public class ArrayMeanFormatter extends AverageAggregator {
}
