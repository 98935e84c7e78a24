/*
 * Maps a java.sql.Types code to SQL text through JDBCType's name, and adds a size only for
 * character and decimal types whose sizes are positive.
 */
package EldaVan;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.Locale;

/**
 * Writes a column type as SQL: the lower-case type name, with its size when asked (varchar(n),
 * decimal(p,s)).
 */
public class TypeFormatter
{
	public static String format(int type, int length, int precision, int scale, boolean withSize)
	{
		String name;
		try
		{
			name = JDBCType.valueOf(type).getName().toLowerCase(Locale.ROOT);
		}
		catch (IllegalArgumentException e)
		{
			// An unknown code is written as varchar and then sized like one.
			name = "varchar";
			type = Types.VARCHAR;
		}
		if (withSize && (type == Types.VARCHAR || type == Types.CHAR || type == Types.NVARCHAR || type == Types.NCHAR) && length > 0)
		{
			return name + "(" + length + ")";
		}
		if (withSize && (type == Types.DECIMAL || type == Types.NUMERIC) && precision > 0)
		{
			// A negative scale is written as 0, so precision 10 with scale -2 gives decimal(10,0).
			return name + "(" + precision + "," + Math.max(0, scale) + ")";
		}
		return name;
	}
}
