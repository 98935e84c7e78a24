package EldaVan;

/**
 * Translates a message pattern into a language.
 */
public interface Localizer
{
	/**
	 * Returns the text of message in language, or message itself when there is no translation.
	 */
	public String translate(String language, String message);
}
