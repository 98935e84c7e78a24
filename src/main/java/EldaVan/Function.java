package EldaVan;

/**
 * A function of text arguments whose errors are XPathExceptions.
 */
public interface Function
{
	/**
	 * Takes all arguments as one text array and returns text.
	 */
	String call(String[] args) throws XPathException;
}
