/*
 * Checked exception that carries a string error code and, when it is built from an ErrorRecord,
 * that record, with the record's message and its numeric code as text.
 */
package EldaVan;

/**
 * Checked error of the driver and its engine. The code names where the error comes from.
 */
public class ConfigException extends Exception
{
	private final String errorCode;
	private final ErrorRecord record;

	public ConfigException(String code, String message)
	{
		super(message);
		this.errorCode = code;
		// Null marks an exception built from a plain code and message, which is what getRecord
		// then returns.
		this.record = null;
	}

	/**
	 * Creates the exception for an error record; the code is the record's code.
	 */
	public ConfigException(ErrorRecord record)
	{
		super(record.getMessage());
		// The numeric code becomes its decimal text, so a record code of 1045 reads "1045" from
		// getErrorCode.
		this.errorCode = String.valueOf(record.getCode());
		this.record = record;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Returns the error record this exception was made from, or null.
	 */
	public ErrorRecord getRecord()
	{
		return record;
	}
}
