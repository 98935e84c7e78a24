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

	/**
	 * Returns the error of a code with the message pattern and its {n} arguments filled in.
	 */
	public static XPathException create(int code, String pattern, Object... args)
	{
		return create(new ErrorRecord(code, localize(pattern, args)));
	}

	/**
	 * Whether the exception is a ConfigException with a named code, not made from an error record.
	 */
	public static boolean isConfigFault(Exception e)
	{
		return e instanceof ConfigException && ((ConfigException) e).getRecord() == null;
	}

	/**
	 * Whether the exception is an error ErrorFactory made with a code; one without a code (0), as
	 * an HTTP request raises it, is still to be classified.
	 */
	public static boolean isXPathFault(Exception e)
	{
		return e instanceof XPathException && ((XPathException) e).getRecord().getCode() != 0;
	}

	/**
	 * Whether the exception is the driver's error for an error of a library part (ApiException).
	 */
	public static boolean isApiFault(Exception e)
	{
		return e instanceof ConfigException && e.getCause() instanceof ApiException;
	}

	/**
	 * Whether the exception is an error of the SQL engine, with its error record.
	 */
	public static boolean isErrorInfoFault(Exception e)
	{
		return e instanceof SqlException;
	}

	/**
	 * Returns the SQL error (code 393217) of a source (a function, a part) with the message pattern
	 * and its {n} arguments filled in; the text names the source where it needs to.
	 */
	public static XPathException create(String source, String pattern, Object[] args)
	{
		return create(pattern, args);
	}
}
