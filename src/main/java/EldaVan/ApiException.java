/*
 * Unchecked error carrying a numeric code, with helpers to wrap another exception and to get a
 * message from it that is never null.
 */
package EldaVan;

/**
 * Unchecked error of the library parts, with a numeric code.
 */
public class ApiException extends RuntimeException
{
	private final int code;

	public ApiException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Creates the exception with the error that caused it.
	 */
	public ApiException(Exception cause, int code, String message)
	{
		super(message, cause);
		this.code = code;
	}

	/**
	 * The text of an error as the error events report it.
	 */
	public static String getMessageText(ApiException e)
	{
		return e.getMessage();
	}

	/**
	 * Returns the message of an error, or its class name when it has none.
	 */
	public static String messageOf(Exception ex)
	{
		// Falls back to the class name, e.g. java.lang.NullPointerException, because an exception
		// may carry no message.
		return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
	}

	/**
	 * Creates the exception for another error, with its message and no code (0).
	 */
	public ApiException(Exception cause)
	{
		// Wraps the cause with code 0 and its message, so the cause stays available through
		// getCause.
		this(cause, 0, messageOf(cause));
	}
}
