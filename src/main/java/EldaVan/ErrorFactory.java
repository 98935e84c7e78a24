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
}
