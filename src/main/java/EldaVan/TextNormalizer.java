/*
 * Gives names the single lower-case form in which they are compared.
 */
package EldaVan;

import java.util.Locale;

/**
 * The form names are compared in.
 */
public class TextNormalizer
{
	/**
	 * The name in lower case; null stays null.
	 */
	public static String normalize(String name)
	{
		// With Locale.ROOT, "ITEM" always becomes "item", even where the default locale would
		// lower-case 'I' to a dotless i.
		return name == null ? null : name.toLowerCase(Locale.ROOT);
	}
}
