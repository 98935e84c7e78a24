/*
 * Ranks type codes so that the value of the lower of two can be converted to the higher. Unknown
 * codes rank 0, below binary, so every listed type outranks them.
 */
package EldaVan;

/**
 * The precedence of the SQL types: when two types meet in an operation, the value of the lower
 * one is converted to the higher one.
 */
public class TypeOrder
{
	/**
	 * Binary below text below boolean below the numbers, from the narrowest, below the dates.
	 */
	static int rank(int sqlType)
	{
		switch (sqlType)
		{
			case -2: case -3: case -4: case 2004:
				return 1;
			case 1: case 12: case -1: case -15: case -9: case -16: case 2005:
				return 2;
			case -7: case 16:
				return 3;
			// Among whole numbers, signed and unsigned ranks interleave by range, so tinyint
			// unsigned sits below tinyint, and int unsigned sits below int.
			case 5000:
				return 4;
			case -6:
				return 5;
			case 5001:
				return 6;
			case 5:
				return 7;
			case 5002:
				return 8;
			case 4:
				return 9;
			case 5003:
				return 10;
			case -5:
				return 11;
			case 2: case 3:
				return 12;
			case 7:
				return 13;
			case 6:
				return 14;
			case 8:
				return 15;
			case 92:
				return 16;
			case 91:
				return 17;
			case 93:
				return 18;
			default:
				return 0;
		}
	}

	/**
	 * True when the first type ranks below the second.
	 */
	public static boolean ranksBelow(int sqlType, int otherType)
	{
		// Equal ranks give false both ways, as for the two boolean codes.
		return rank(sqlType) < rank(otherType);
	}
}
