/*
 * ApiException subtype that passes its numeric code and message to the parent constructor and adds
 * nothing.
 */
package EldaVan;

/**
 * Error of a configuration value that cannot be read as the type asked for.
 */
public class ConfigParseException extends ApiException
{
	public ConfigParseException(int code, String message)
	{
		super(code, message);
	}
}
