package SelveVik;

/**
 * The operator that joins two conditions; Unknown until a condition chain shows one.
 */
public enum LogicalOp {
	And,
	Or,
	Unknown
}
