/*
 * Provides an empty check and a name normalizer for comparing object names regardless of case and
 * punctuation.
 */
package EldaVan;

/**
 * Helpers for object names.
 */
public class StringSupport
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * Lower-cases a name and drops every character that is not a letter or a digit, so that
	 * "Contact_Integrations" and "contactintegrations" are the same name.
	 */
	public static String normalizeName(String name)
	{
		StringBuilder sb = new StringBuilder(name.length());
		for (char c : name.toCharArray())
		{
			// Character.isLetterOrDigit keeps letters and digits of any script, not only ASCII
			// ones.
			if (Character.isLetterOrDigit(c))
			{
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}
}
