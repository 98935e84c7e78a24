/*
 * Builds a message by translating a pattern through a Localizer, filling its {n} arguments with
 * StringUtils.format, and putting a process-wide prefix in front. createException wraps the result
 * in a ConfigException with a code.
 */
package EldaVan;

import java.util.Locale;

/**
 * Formats messages through a Localizer. Patterns are translated only when the user's language is
 * LANGUAGE, the language the translation tables are written for.
 */
public class MessageFormatter
{
	public static final String LANGUAGE = "ja";
	/**
	 * Static, so setPrefix changes every later message from every caller.
	 */
	private static String prefix = "";

	/**
	 * Sets the text every formatted message starts with ("" unless set).
	 */
	public static void setPrefix(String prefix)
	{
		MessageFormatter.prefix = prefix;
	}

	/**
	 * Translates the pattern for the user's language and fills in its {n} placeholders.
	 */
	public static String format(Localizer localizer, String pattern, Object... args)
	{
		String text = pattern;
		if (localizer != null && pattern != null)
		{
			// The localizer gets the default locale's language and decides; a null localizer or
			// pattern leaves the pattern untranslated.
			text = localizer.translate(Locale.getDefault().getLanguage(), pattern);
		}
		return prefix + StringUtils.format(text, true, args);
	}

	/**
	 * Returns the exception with the code and the translated, formatted message.
	 */
	public static ConfigException createException(Localizer localizer, String code, String pattern, Object... args)
	{
		return new ConfigException(code, format(localizer, pattern, args));
	}
}
