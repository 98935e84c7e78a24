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

	/**
	 * What a JDBC error is made of for one of the errors: a statement error (category SQL or STMT)
	 * is of kind 10 with SQLSTATE 42000, any other of kind 0 with HY000.
	 */
	public static ErrorDetail convert(ErrorRecord error, MultiErrorException source)
	{
		boolean statement = error.getCategory() == ErrorCategory.SQL || error.getCategory() == ErrorCategory.STMT;
		return statement ? new ErrorDetail(10, "42000") : new ErrorDetail(0, "HY000");
	}

	/**
	 * Returns an exception as the driver's error: a ConfigException as it is, any other as an
	 * error of the data source with its message and the exception as cause.
	 */
	public static ConfigException create(Exception cause)
	{
		if (cause instanceof ConfigException)
		{
			return (ConfigException) cause;
		}
		return wrap(cause, new ErrorRecord(StringUtils.exceptionMessage(cause)));
	}

	/**
	 * The exception an error was made from (by wrap), or null.
	 */
	public static Throwable findCause(ConfigException error)
	{
		return error.getCause();
	}
}
