/*
 * Maps JDBC type codes to MySQL column type codes and turns result values into the bytes of a text
 * result row. isText and isBinary test the codes that toMySqlType returns, so a change to the
 * switch changes what both checks report.
 */
package EldaVan;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Types;

/**
 * The MySQL column types of the JDBC types, and the text form of values in a MySQL result row.
 */
public class TypeRegistry
{
	/**
	 * The MySQL type code of a JDBC type; text for any type without a closer one.
	 */
	public int toMySqlType(int jdbcType)
	{
		// Several JDBC types share one code: BIT, BOOLEAN and TINYINT all give 1, and FLOAT and
		// DOUBLE both give 5. Any type not listed, VARCHAR for example, falls to the default.
		switch (jdbcType)
		{
			case Types.BIT:
			case Types.BOOLEAN:
			case Types.TINYINT:
				return 1;
			case Types.SMALLINT:
				return 2;
			case Types.INTEGER:
				return 3;
			case Types.REAL:
				return 4;
			case Types.FLOAT:
			case Types.DOUBLE:
				return 5;
			case Types.BIGINT:
				return 8;
			case Types.DATE:
				return 10;
			case Types.TIME:
				return 11;
			case Types.TIMESTAMP:
				return 12;
			case Types.DECIMAL:
			case Types.NUMERIC:
				return 246;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return 252;
			default:
				return 253;
		}
	}

	/**
	 * True for the MySQL types whose values are character text.
	 */
	public boolean isText(int mySqlType)
	{
		return mySqlType == 253;
	}

	public boolean isBinary(int jdbcType)
	{
		// True only for BINARY, VARBINARY, LONGVARBINARY and BLOB, the JDBC types the switch sends
		// to 252.
		return toMySqlType(jdbcType) == 252;
	}

	/**
	 * The bytes of a value in a text result row; null for SQL NULL.
	 */
	public byte[] toText(Object value)
	{
		// A byte array passes through unchanged and null stays null, so the cast below only ever
		// sees these two cases.
		if (value == null || value instanceof byte[])
		{
			return (byte[]) value;
		}
		// Booleans become "1" or "0". BigDecimal uses plain notation, so a value built as 1E+3 is
		// written as 1000 rather than in exponent form.
		String text = value instanceof Boolean ? ((Boolean) value ? "1" : "0")
			: value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
