package EldaVan;

/**
 * Finds the operator a symbol stands for.
 */
public class OperatorRegistry
{
	/**
	 * The operator of "+", "-", "*", "/", "%", "||" or "&amp;"; null for any other text.
	 */
	public static Operator2 lookup(String symbol)
	{
		if (symbol == null)
		{
			return null;
		}
		switch (symbol)
		{
			case "+":
				return Operator2.PLUS;
			case "-":
				return Operator2.MINUS;
			case "*":
				return Operator2.MULTIPLY;
			case "/":
				return Operator2.DIVIDE;
			case "%":
				return Operator2.MODULUS;
			case "||":
				return Operator2.CONCAT;
			case "&":
				return Operator2.BitwiseAND;
			default:
				return null;
		}
	}
}
