/*
 * Carries every error of one operation; the first record becomes the exception's own error, so the
 * array must hold at least one.
 */
package EldaVan;

/**
 * Several errors of one operation, such as the failed rows of a batch, thrown as one.
 */
public class MultiErrorException extends ConfigException
{
	private final ErrorRecord[] errors;

	public MultiErrorException(ErrorRecord[] errors)
	{
		super(errors[0]);
		this.errors = errors;
	}

	public ErrorRecord[] getErrors()
	{
		return errors;
	}
}
