/*
 * Lists the operators that an ArithmeticNode dispatches on to compute its value.
 */
package EldaVan;

/**
 * Arithmetic, concatenation and bitwise operator of a BinaryExpression.
 */
public enum ArithmeticOperator
{
	PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, CONCAT, BitwiseAND
}
