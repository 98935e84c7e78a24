/*
 * Maps an operator symbol to its ArithmeticOperator by exact match.
 */
package EldaVan;

/**
 * Finds the operator a symbol stands for.
 */
public class OperatorRegistry
{
	/**
	 * The operator of "+", "-", "*", "/", "%", "||" or "&amp;"; null for any other text.
	 */
	public static ArithmeticOperator lookup(String symbol)
	{
		// A switch on a null String throws NullPointerException, so null is answered first.
		if (symbol == null)
		{
			return null;
		}
		switch (symbol)
		{
			case "+":
				return ArithmeticOperator.PLUS;
			case "-":
				return ArithmeticOperator.MINUS;
			case "*":
				return ArithmeticOperator.MULTIPLY;
			case "/":
				return ArithmeticOperator.DIVIDE;
			case "%":
				return ArithmeticOperator.MODULUS;
			case "||":
				return ArithmeticOperator.CONCAT;
			// Matching is exact, with no trimming, so " +" or "&&" give null.
			case "&":
				return ArithmeticOperator.BitwiseAND;
			default:
				return null;
		}
	}
}
