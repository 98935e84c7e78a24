package EldaVan;

/**
 * Arithmetic, concatenation and bitwise operator of a BinaryExpression.
 */
public enum Operator2
{
	PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, CONCAT, BitwiseAND
}
