/*
 * Subclass of PadFunction that adds no members of its own.
 */
package SelveVik;

public class DefaultQueryResult extends PadFunction {
}
