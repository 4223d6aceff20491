package SelveVik;

/**
 * A plain holder of two entries; both fields start as null.
 */
class ColumnPair {
	public FirstEntry first = null;
	public SecondEntry second = null;
}
