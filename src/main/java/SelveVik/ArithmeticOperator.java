package SelveVik;

/**
 * The operator of a binary arithmetic expression; CONCAT joins text.
 */
public enum ArithmeticOperator {
	PLUS,
	MINUS,
	MULTIPLY,
	DIVIDE,
	MODULUS,
	CONCAT
}
