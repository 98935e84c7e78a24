/*
 * Settings for CSV parsing; so far only the field trim mode.
 */
package EldaVan;

/**
 * Settings of CSV parsing.
 */
public class CsvSettings
{
	/**
	 * Which white space of a field is trimmed.
	 */
	public enum TrimMode
	{
		TRUE, LEADING, TRAILING, NONE
	}
}
