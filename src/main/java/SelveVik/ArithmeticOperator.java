package SelveVik;

/**
 * The operator of a binary arithmetic expression; CONCAT joins text; BitwiseAND is the & of two integers.
 */
public enum ArithmeticOperator {
	PLUS,
	MINUS,
	MULTIPLY,
	DIVIDE,
	MODULUS,
	CONCAT,
	BitwiseAND
}
