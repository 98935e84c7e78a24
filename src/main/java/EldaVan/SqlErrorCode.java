/*
 * Holds the number, SQLSTATE and message of a MySQL error, with constants for the errors the
 * server sends. of maps an exception to one of them by the code in its error record. withMessage
 * returns a new instance, so the shared constants keep their own text.
 */
package EldaVan;

/**
 * A MySQL error: its number, SQLSTATE and message.
 */
public class SqlErrorCode
{
	public static final SqlErrorCode SYNTAX_ERROR = new SqlErrorCode(1064, "42000", "You have an error in your SQL syntax.");
	public static final SqlErrorCode UNKNOWN_DATABASE = new SqlErrorCode(1049, "42000", "Unknown database.");
	public static final SqlErrorCode ACCESS_DENIED = new SqlErrorCode(1045, "28000", "Access denied.");
	public static final SqlErrorCode NOT_SUPPORTED = new SqlErrorCode(1047, "08S01", "Unknown command.");
	/**
	 * Private: only of uses it, as the fallback for codes that are not listed.
	 */
	private static final SqlErrorCode UNKNOWN_ERROR = new SqlErrorCode(1105, "HY000", "Unknown error.");
	private final int code;
	private final String sqlState;
	private final String message;

	public SqlErrorCode(int code, String sqlState, String message)
	{
		this.code = code;
		this.sqlState = sqlState;
		this.message = message;
	}

	/**
	 * The same error with another message.
	 */
	public SqlErrorCode withMessage(String message)
	{
		return new SqlErrorCode(code, sqlState, message);
	}

	/**
	 * The error of an exception: a MySQL error number its error record carries keeps its SQLSTATE,
	 * anything else is error 1105.
	 */
	static SqlErrorCode of(Exception e)
	{
		// Only a ConfigException with a record supplies a code; any other exception uses 0, which
		// matches none of the listed constants.
		int code = e instanceof ConfigException && ((ConfigException) e).getRecord() != null ? ((ConfigException) e).getRecord().getCode() : 0;
		// Example: a record with code 1049 gives 1049/42000 with the exception's message. Any code
		// that is not listed gives 1105/HY000, again with the exception's message.
		for (SqlErrorCode known : new SqlErrorCode[] { SYNTAX_ERROR, UNKNOWN_DATABASE, ACCESS_DENIED, NOT_SUPPORTED })
		{
			if (known.code == code)
			{
				// The message always comes from the exception, so the constant's own text never
				// comes out of of.
				return known.withMessage(StringUtils.exceptionMessage(e));
			}
		}
		return UNKNOWN_ERROR.withMessage(StringUtils.exceptionMessage(e));
	}

	public int getCode()
	{
		return code;
	}

	public String getSqlState()
	{
		return sqlState;
	}

	public String getMessage()
	{
		return message;
	}
}
