/*
 * Builds engine errors from a category and a message, with code 0 on every record, so only the
 * category tells the errors apart. create fills a message pattern with its arguments and can
 * attach a cause. wrap turns any other exception into one of these errors and returns an existing
 * SqlException unchanged, so repeated wrapping never nests one inside another.
 */
package EldaVan;

/**
 * An error of the engine while it prepares or runs a statement, in one of the error categories.
 * create and wrap make it; the code of its record is 0, the category tells where it comes from.
 */
public class SqlException extends ConfigException
{
	public SqlException(ErrorRecord record)
	{
		super(record);
	}

	/**
	 * The error with the message pattern and its {n} arguments filled in.
	 */
	public static SqlException create(ErrorCategory category, String pattern, Object... args)
	{
		return new SqlException(new ErrorRecord(category, 0, MessageFormatter.format(MessageTranslator.INSTANCE, pattern, args)));
	}

	/**
	 * The error with the message pattern filled in and the exception that caused it.
	 */
	public static SqlException create(ErrorCategory category, Exception cause, String pattern, Object... args)
	{
		SqlException e = create(category, pattern, args);
		// The constructor takes only the record, so the cause is attached afterwards; the original
		// exception is then reachable through getCause.
		e.initCause(cause);
		return e;
	}

	/**
	 * The exception as an error of the category: a ConfigException keeps its message, any other its
	 * message or class name. An SqlException is returned as it is.
	 */
	public static SqlException wrap(Exception cause, ErrorCategory category)
	{
		// It keeps its own category even when a different one is asked for, so wrapping it a
		// second time never replaces the first category.
		if (cause instanceof SqlException)
		{
			return (SqlException) cause;
		}
		SqlException e = new SqlException(new ErrorRecord(category, 0, StringUtils.exceptionMessage(cause)));
		e.initCause(cause);
		return e;
	}

	/**
	 * The exception as an error of the data source.
	 */
	public static SqlException wrap(Exception cause)
	{
		return wrap(cause, ErrorCategory.DATA_SOURCE);
	}

	/**
	 * The exception as an error of the category, with a message of its own.
	 */
	public static SqlException wrap(ErrorCategory category, Exception cause, String message)
	{
		// The message is passed to create as the pattern, with no arguments to fill in.
		return create(category, cause, message);
	}
}
