/*
 * Works out the result type code of arithmetic on two type codes. Integer codes are ranked by the
 * width bits() gives them, and a mix of unsigned and signed integers moves to a signed code wide
 * enough for both. Every other pair is settled by TypeOrder.ranksBelow.
 */
package EldaVan;

/**
 * The result type of an arithmetic operation on two types.
 */
public class NumericPromotion
{
	private static boolean isSignedInteger(int sqlType)
	{
		return sqlType == -6 || sqlType == 5 || sqlType == 4 || sqlType == -5;
	}

	/**
	 * Any code not listed, signed or unsigned, counts as 64 bits.
	 */
	private static int bits(int sqlType)
	{
		switch (sqlType)
		{
			case -6: case 5000:
				return 8;
			case 5: case 5001:
				return 16;
			case 4: case 5002:
				return 32;
			default:
				return 64;
		}
	}

	/**
	 * The signed type that holds every value of an unsigned one: tinyint unsigned fits smallint,
	 * and so on; bigint unsigned needs DECIMAL.
	 */
	private static int signedFor(int unsignedType)
	{
		switch (unsignedType)
		{
			case 5000:
				return 5;
			case 5001:
				return 4;
			case 5002:
				return -5;
			default:
				return 3;
		}
	}

	private static boolean isNumber(int sqlType)
	{
		return isSignedInteger(sqlType) || BinaryExpression.isUnsignedType(sqlType) || sqlType == 2 || sqlType == 3
			|| sqlType == 6 || sqlType == 7 || sqlType == 8;
	}

	/**
	 * Two integers give the wider one; an unsigned integer with a signed one gives the narrowest
	 * signed type that holds both; DECIMAL wins over integers and floating point over DECIMAL. A
	 * number with text gives the number; two non-numbers give the type of higher precedence.
	 */
	public static int promote(int left, int right)
	{
		// When either side is no number, a lone number wins outright; only two non-numbers reach
		// the TypeOrder ranking.
		if (!isNumber(left) || !isNumber(right))
		{
			if (isNumber(left) && !isNumber(right))
			{
				return left;
			}
			if (isNumber(right) && !isNumber(left))
			{
				return right;
			}
			return TypeOrder.ranksBelow(left, right) ? right : left;
		}
		boolean leftUnsigned = BinaryExpression.isUnsignedType(left);
		boolean rightUnsigned = BinaryExpression.isUnsignedType(right);
		if ((isSignedInteger(left) || leftUnsigned) && (isSignedInteger(right) || rightUnsigned))
		{
			if (leftUnsigned == rightUnsigned)
			{
				// When both have the same signedness, the wider one wins, and on equal width the
				// left one wins.
				return bits(left) >= bits(right) ? left : right;
			}
			int unsigned = leftUnsigned ? left : right;
			int signed = leftUnsigned ? right : left;
			// The signed side wins only when it is strictly wider. 5000 (8 bits) with 5 (16 bits)
			// gives 5, while 5001 (16 bits) with 5 (16 bits) gives signedFor(5001), which is 4.
			return bits(signed) > bits(unsigned) ? signed : signedFor(unsigned);
		}
		// At least one side is a number that is not an integer here, so precedence alone decides.
		return TypeOrder.ranksBelow(left, right) ? right : left;
	}
}
