/*
 * Parses trimmed text as a double into the caller's one-slot array and reports success instead of
 * throwing; it also builds the error a text function raises for a value that is no number.
 */
package EldaVan;

/**
 * Reads numbers from text for the text functions.
 */
public class NumberParser
{
	/**
	 * Puts the number the text holds into result[0]; false when the text holds none.
	 */
	public static boolean parseNumber(String text, double[] result)
	{
		// A null text fails at trim and malformed text fails in parseDouble. Both throw
		// RuntimeException, so either gives false, and result[0] keeps its old value.
		try
		{
			result[0] = Double.parseDouble(text.trim());
			return true;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/**
	 * Raises the error of a function given a value that is no number.
	 */
	public static void invalidNumber(String function, String value) throws ConfigException
	{
		throw ErrorFactory.create("Function", "Function '{0}': The value {1} is not a numeric.", new Object[] { function, value });
	}
}
