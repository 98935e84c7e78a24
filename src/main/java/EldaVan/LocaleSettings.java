/*
 * Holds one Locale for a connection and hands it back unchanged.
 */
package EldaVan;

import java.util.Locale;

/**
 * The locale a connection shows values in.
 */
public class LocaleSettings
{
	private final Locale locale;

	public LocaleSettings(Locale locale)
	{
		this.locale = locale;
	}

	public Locale locale()
	{
		return locale;
	}
}
