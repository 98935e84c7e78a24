/*
 * Two assertion helpers that throw IllegalStateException when a condition is false. The
 * one-argument form supplies a fixed message.
 */
package EldaVan;

/**
 * Argument and state checks.
 */
public class Checks
{
	/**
	 * Fails with IllegalStateException and the message when the condition is false.
	 */
	public static void isTrue(boolean condition, String message)
	{
		if (!condition)
		{
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Fails with IllegalStateException when the condition is false.
	 */
	public static void isTrue(boolean condition)
	{
		isTrue(condition, "Check failed.");
	}
}
