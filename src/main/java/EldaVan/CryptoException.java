/*
 * Checked exception the cryptographic helpers throw, carrying only a message.
 */
package EldaVan;

/**
 * Checked error of the cryptographic helpers.
 */
public class CryptoException extends Exception
{
	public CryptoException(String message)
	{
		super(message);
	}
}
