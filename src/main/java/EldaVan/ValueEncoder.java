package EldaVan;

/**
 * Value and licence helpers.
 *
 * Stand-in for the licence engine: no licence can be had here, so validate always reports "not
 * licensed" and describe has nothing to describe. There is no key and no way past it.
 */
public class ValueEncoder
{
	/** The error code validate reports: no licence is installed. */
	public static final int NOT_LICENSED = 1;

	/**
	 * Validates the installed licence. Always fails with NOT_LICENSED in error[0].
	 */
	public static String validate(int product, Object key, int[] error, String[] vendorCode, boolean install, boolean trial,
		int[] editCount)
	{
		error[0] = NOT_LICENSED;
		return "";
	}

	/**
	 * Describes a licence's vendor code; with no licence engine there is nothing to describe.
	 */
	public static String describe(String vendorCode)
	{
		return "";
	}

	/**
	 * Returns an environment variable, or the default when it is not set.
	 */
	public static String env(String name, String defaultValue, Object context)
	{
		String value = System.getenv(name);
		return value == null ? defaultValue : value;
	}
}
