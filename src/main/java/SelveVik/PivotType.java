package SelveVik;

/**
 * Whether a PIVOT or an UNPIVOT clause turns the rows of a table.
 */
public enum PivotType {
	PIVOT,
	UNPIVOT
}
