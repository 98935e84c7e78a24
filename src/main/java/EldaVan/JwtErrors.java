/*
 * Factories of the ConfigException values raised while building JWT assertions; each sets the
 * error's code name and message.
 */
package EldaVan;

/**
 * The errors of JWT assertion building.
 */
class JwtErrors
{
	public static ConfigException invalidValue(String message)
	{
		return new ConfigException("InvalidValue", message);
	}

	public static ConfigException missingProperty(String message)
	{
		return new ConfigException("MissingProperty", message);
	}

	public static ConfigException missingCertificate(String message)
	{
		return new ConfigException("MissingCertificate", message);
	}

	/**
	 * Returns an error whose message is the pattern with {0}, {1}, ... filled in, caused by ex.
	 */
	public static ConfigException wrap(Exception ex, String pattern, Object... args)
	{
		// The cause is attached with initCause, so getCause on the returned error gives ex.
		ConfigException e = new ConfigException("JWT", StringUtils.format(pattern, false, args));
		e.initCause(ex);
		return e;
	}
}
