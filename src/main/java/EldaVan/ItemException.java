/*
 * Reports an item-list error with a numeric code, which is passed on to ConfigException as text.
 */
package EldaVan;

/**
 * Error of an item list, such as an index out of range.
 */
public class ItemException extends ConfigException
{
	public ItemException(int code, String message)
	{
		super(String.valueOf(code), message);
	}
}
