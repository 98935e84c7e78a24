/*
 * Checked exception for a failed date or text conversion, carrying a message.
 */
package EldaVan;

/**
 * Checked error of a date or text conversion.
 */
public class DateException extends Exception
{
	public DateException(String message)
	{
		super(message);
	}
}
