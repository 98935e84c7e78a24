/*
 * A ConfigException built from an ErrorRecord; getDescription returns its message under another
 * name.
 */
package EldaVan;

/**
 * The checked exception that ErrorFactory makes from an error record.
 */
public class XPathException extends ConfigException
{
	public XPathException(ErrorRecord record)
	{
		super(record);
	}

	/**
	 * Returns the message of the error.
	 */
	public String getDescription()
	{
		return getMessage();
	}
}
