/*
 * Converts text to a Java value of a given JDBC type and precision through one TypeConverter,
 * always with Locale.ROOT so the default locale plays no part.
 */
package EldaVan;

import java.util.Locale;

/**
 * Reads a value from its text as a JDBC type.
 */
public class ValueParser
{
	private final TypeConverter converter = new TypeConverter();

	public Object parse(String text, int sqlType, int precision) throws Exception
	{
		return converter.convert(text, sqlType, precision, Locale.ROOT);
	}
}
