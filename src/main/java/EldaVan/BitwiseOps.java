/*
 * Decides the result type of an integer or boolean & from the width of each type code, and
 * computes the value as a long. commonType rejects any type whose width is 0.
 */
package EldaVan;

/**
 * Bitwise AND on run-time values.
 */
public class BitwiseOps
{
	/**
	 * Gives the bit width of each accepted type code; 0 marks a type the operator does not accept.
	 */
	private static int width(int sqlType)
	{
		switch (sqlType)
		{
			case -7: case 16:
				return 1;
			case -6:
				return 8;
			case 5:
				return 16;
			case 4:
				return 32;
			case -5:
				return 64;
			default:
				return 0;
		}
	}

	/**
	 * The type of a &amp; b: the wider of two integer types, BOOLEAN for two booleans. Other types
	 * cannot take part and raise an error.
	 */
	public static int commonType(int left, int right) throws Exception
	{
		if (width(left) == 0 || width(right) == 0)
		{
			throw ErrorFactory.create("The data types {0} and {1} are incompatible in the '&' operator.",
				Integer.toString(left), Integer.toString(right));
		}
		if (width(left) == 1 && width(right) == 1)
		{
			return 16;
		}
		// A width-1 side together with an integer side takes the integer side's type.
		if (width(left) == 1)
		{
			return right;
		}
		if (width(right) == 1)
		{
			return left;
		}
		// The wider type wins, and a tie keeps the left type: widths 16 and 64 give the right
		// type.
		return width(left) >= width(right) ? left : right;
	}

	/**
	 * a &amp; b of two values of the given types as a long; booleans count as 1 and 0.
	 */
	public static long and(Object left, int leftType, Object right, int rightType)
	{
		return toLong(left) & toLong(right);
	}

	private static long toLong(Object value)
	{
		if (value instanceof Boolean)
		{
			return ((Boolean) value).booleanValue() ? 1L : 0L;
		}
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		// Any other value is parsed from its trimmed text, so " 12 " gives 12.
		return Long.parseLong(value.toString().trim());
	}
}
