package EldaVan;

/**
 * Makes exceptions from error records.
 */
public class ErrorFactory
{
	/**
	 * Returns the exception for an error record, for the caller to throw.
	 */
	public static XPathException create(ErrorRecord error)
	{
		return new XPathException(error);
	}

	/**
	 * Returns the SQL error (code 393217) with the message pattern and its {n} arguments filled in.
	 */
	public static XPathException create(String pattern, Object... args)
	{
		return create(new ErrorRecord(393217, localize(pattern, args)));
	}

	/**
	 * Returns the message pattern with its {n} arguments filled in, for an error.
	 */
	public static String localize(String pattern, Object... args)
	{
		return MessageFormatter.format(null, pattern, args);
	}

	/**
	 * Returns the exception for an error record with the exception that caused it.
	 */
	public static XPathException wrap(Exception cause, ErrorRecord error)
	{
		XPathException e = create(error);
		if (cause != null)
		{
			e.initCause(cause);
		}
		return e;
	}
}
