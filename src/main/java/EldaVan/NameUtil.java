/*
 * Static helpers that key names in upper case and sort java.sql.Types codes, plus the unsigned
 * codes 5000-5003, into numeric, character, sized and scaled groups. resolveSizes takes width,
 * precision and scale from defaults for each type, and any sizes the caller gives override them.
 */
package EldaVan;

import java.util.Locale;

/**
 * Name keys and the standard sizes of the SQL types.
 */
public class NameUtil
{
	/**
	 * The key a table or column name is indexed by: the name in upper case, so keys match ignoring
	 * case; null stays null.
	 */
	public static String toKey(String name)
	{
		// Locale.ROOT keeps the key independent of the default locale, so the same name gives the
		// same key on every machine.
		return name == null ? null : name.toUpperCase(Locale.ROOT);
	}

	/**
	 * True for the types whose values have a length: the character and binary types.
	 */
	public static boolean isSizedType(int sqlType)
	{
		switch (sqlType)
		{
			// These are the character codes of isStringType plus the binary codes -2, -3 and -4.
			case 1: case 12: case -1: case -15: case -9: case -16: case -2: case -3: case -4:
				return true;
			default:
				return false;
		}
	}

	/**
	 * True for the types with a scale: NUMERIC and DECIMAL.
	 */
	public static boolean isScaledType(int sqlType)
	{
		return sqlType == 2 || sqlType == 3;
	}

	/**
	 * True for a table the connection makes itself rather than the data source: #temporary tables.
	 */
	public static boolean isCustomTable(String catalog, String schema, String table)
	{
		// Only the table name decides; catalog and schema are not looked at.
		return table != null && table.startsWith("#");
	}

	/**
	 * True for a qualified name: one given with its table or schema.
	 */
	public static boolean matchesQualifiedName(String schema, String table, String name)
	{
		// No names are compared here: a non-null name together with a table or a schema is enough.
		return name != null && (table != null || schema != null);
	}

	/**
	 * The width, precision and scale of a type. Given sizes are kept; missing ones take the
	 * standard size of the type, or its largest when useMaximum is set.
	 */
	public static int[] resolveSizes(DbContext db, int sqlType, Integer width, Integer precision, Integer scale,
		boolean useMaximum)
	{
		// Each call builds a new {width, precision, scale} array, so the caller may change the
		// result freely.
		int[] sizes;
		switch (sqlType)
		{
			case -7:
				sizes = new int[] { 1, 1, 0 };
				break;
			case 16:
				sizes = new int[] { 5, 1, 0 };
				break;
			case -6:
				sizes = new int[] { 4, 3, 0 };
				break;
			case 5:
				sizes = new int[] { 6, 5, 0 };
				break;
			case 4:
				sizes = new int[] { 11, 10, 0 };
				break;
			case -5:
				sizes = new int[] { 20, 19, 0 };
				break;
			case 5000:
				sizes = new int[] { 3, 3, 0 };
				break;
			case 5001:
				sizes = new int[] { 5, 5, 0 };
				break;
			case 5002:
				sizes = new int[] { 10, 10, 0 };
				break;
			case 5003:
				sizes = new int[] { 20, 20, 0 };
				break;
			case 6: case 7:
				sizes = new int[] { 14, 7, 0 };
				break;
			case 8:
				sizes = new int[] { 22, 15, 0 };
				break;
			case 2: case 3:
				sizes = useMaximum ? new int[] { 40, 38, 0 } : new int[] { 20, 18, 0 };
				break;
			case 91:
				sizes = new int[] { 10, 10, 0 };
				break;
			case 92:
				sizes = new int[] { 8, 8, 0 };
				break;
			case 93:
				sizes = new int[] { 23, 23, 3 };
				break;
			default:
				// Every code without its own case falls here, the character and binary codes
				// included: 2000, or Integer.MAX_VALUE with useMaximum.
				sizes = useMaximum ? new int[] { 2147483647, 2147483647, 0 } : new int[] { 2000, 2000, 0 };
				break;
		}
		if (width != null)
		{
			sizes[0] = width.intValue();
			// For sized types the width is also the precision, so code 12 with width 50 gives {50,
			// 50, 0}.
			if (isSizedType(sqlType))
			{
				sizes[1] = width.intValue();
			}
		}
		// Precision is applied after width, so it wins: code 3 with width 10, precision 8 and
		// scale 2 goes from {20, 18, 0} to {10, 18, 0}, then {10, 8, 0}, then {10, 8, 2}.
		if (precision != null)
		{
			sizes[1] = precision.intValue();
		}
		if (scale != null)
		{
			sizes[2] = scale.intValue();
		}
		return sizes;
	}

	/**
	 * The SQL name of a java.sql.Types code (INTEGER, VARCHAR, TIMESTAMP, ...).
	 */
	public static String typeName(int sqlType)
	{
		try
		{
			return java.sql.JDBCType.valueOf(sqlType).getName();
		}
		catch (IllegalArgumentException e)
		{
			// JDBCType.valueOf throws for codes it does not know, such as 5000, which then comes
			// back as the text "5000".
			return String.valueOf(sqlType);
		}
	}

	/**
	 * True for the number types, the unsigned integers (5000-5003) included.
	 */
	public static boolean isNumericType(int sqlType)
	{
		switch (sqlType)
		{
			case -6: case 5: case 4: case -5: case 2: case 3: case 6: case 7: case 8:
				return true;
			default:
				// Codes 5000 to 5003 have no case of their own and are caught by this range.
				return sqlType >= 5000 && sqlType <= 5003;
		}
	}

	/**
	 * True for the character types.
	 */
	public static boolean isStringType(int sqlType)
	{
		switch (sqlType)
		{
			case 1: case 12: case -1: case -15: case -9: case -16:
				return true;
			default:
				return false;
		}
	}
}
