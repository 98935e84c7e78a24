/*
 * Immutable description of a value's type and sizes.
 */
package EldaVan;

/**
 * The SQL type of a value: its java.sql.Types code (5000-5003 for the unsigned integers), the
 * display width, the precision and the scale.
 */
public class DataType
{
	public final int sqlType;
	public final int width;
	public final int precision;
	public final int scale;

	public DataType(int sqlType, int width, int precision, int scale)
	{
		this.sqlType = sqlType;
		this.width = width;
		this.precision = precision;
		this.scale = scale;
	}

	@Override
	public String toString()
	{
		// Writes the code and the three sizes, for example 12(50,0,0) for a VARCHAR of width 50.
		return sqlType + "(" + width + "," + precision + "," + scale + ")";
	}
}
