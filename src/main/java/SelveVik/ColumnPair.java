/*
 * Pairs an Endpoint with a HostPort in public fields, both null initially.
 */
package SelveVik;

class ColumnPair {
	public Endpoint first = null;
	public HostPort second = null;
}
