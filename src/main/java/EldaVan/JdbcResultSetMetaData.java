/*
 * Answers JDBC ResultSetMetaData questions from an array of ColumnMeta, one entry per column.
 * Every per-column method goes through column(), which maps JDBC's 1-based index onto the array
 * and rejects anything outside 1..length with an SQLException rather than an array error. Missing
 * schema, table and catalog names come back as empty strings. Sizes are clamped so they are never
 * negative, and type codes are turned into type names and Java class names.
 */
package EldaVan;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The columns of a result set, from their metadata.
 */
public class JdbcResultSetMetaData implements ResultSetMetaData
{
	private final ColumnMeta[] columns;

	public JdbcResultSetMetaData(ColumnMeta[] columns)
	{
		this.columns = columns;
	}

	/**
	 * Example: with 3 columns, index 1 reads columns[0] and index 3 reads columns[2]; index 0 or 4
	 * throws.
	 */
	private ColumnMeta column(int column) throws SQLException
	{
		if (column < 1 || column > columns.length)
		{
			throw new SQLException("The column index " + column + " is out of range.");
		}
		return columns[column - 1];
	}

	@Override
	public int getColumnCount() throws SQLException
	{
		return columns.length;
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException
	{
		return column(column).isAutoIncrement();
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException
	{
		return column(column).isCaseSensitive();
	}

	@Override
	public boolean isSearchable(int column) throws SQLException
	{
		return column(column).isSearchable();
	}

	@Override
	public boolean isCurrency(int column) throws SQLException
	{
		return column(column).isCurrency();
	}

	@Override
	public int isNullable(int column) throws SQLException
	{
		return column(column).getNullability();
	}

	@Override
	public boolean isSigned(int column) throws SQLException
	{
		return column(column).isSigned();
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException
	{
		ColumnMeta meta = column(column);
		// Display size is the largest of length, precision and label length. Example: length 0,
		// precision 10 and the label "AMOUNT" give 10.
		return Math.max(meta.getLength(), Math.max(meta.getPrecision(), meta.getLabel().length()));
	}

	@Override
	public String getColumnLabel(int column) throws SQLException
	{
		return column(column).getLabel();
	}

	@Override
	public String getColumnName(int column) throws SQLException
	{
		return column(column).getName();
	}

	@Override
	public String getSchemaName(int column) throws SQLException
	{
		String schema = column(column).getSchemaName();
		// A null schema name, like a null table or catalog name below, becomes the empty string.
		return schema == null ? "" : schema;
	}

	@Override
	public int getPrecision(int column) throws SQLException
	{
		ColumnMeta meta = column(column);
		// A precision that is not positive falls back to the length, and the result is never below
		// 0. Example: precision 0 and length 20 give 20; precision 0 and length -1 give 0.
		return meta.getPrecision() > 0 ? meta.getPrecision() : Math.max(0, meta.getLength());
	}

	@Override
	public int getScale(int column) throws SQLException
	{
		// A negative scale is reported as 0.
		return Math.max(0, column(column).getScale());
	}

	@Override
	public String getTableName(int column) throws SQLException
	{
		String table = column(column).getTableName();
		return table == null ? "" : table;
	}

	@Override
	public String getCatalogName(int column) throws SQLException
	{
		String catalog = column(column).getCatalogName();
		return catalog == null ? "" : catalog;
	}

	@Override
	public int getColumnType(int column) throws SQLException
	{
		return column(column).getType();
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException
	{
		// The type name comes from formatting the type code with all sizes set to zero, then
		// upper-cased.
		return TypeFormatter.format(column(column).getType(), 0, 0, 0, false).toUpperCase();
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException
	{
		return column(column).isReadOnly();
	}

	@Override
	public boolean isWritable(int column) throws SQLException
	{
		return column(column).isWritable();
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException
	{
		return false;
	}

	@Override
	public String getColumnClassName(int column) throws SQLException
	{
		// Each listed type code maps to the Java class of its values; any code not listed falls
		// back to String.
		switch (column(column).getType())
		{
			case -7: case 16:
				return Boolean.class.getName();
			case -6:
				return Byte.class.getName();
			case 5:
				return Short.class.getName();
			case 4:
				return Integer.class.getName();
			case -5:
				return Long.class.getName();
			case 6: case 7:
				return Float.class.getName();
			case 8:
				return Double.class.getName();
			case 2: case 3:
				return java.math.BigDecimal.class.getName();
			case 91:
				return java.sql.Date.class.getName();
			case 92:
				return java.sql.Time.class.getName();
			case 93:
				return java.sql.Timestamp.class.getName();
			default:
				return String.class.getName();
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// The only target it unwraps to is an interface or class this object itself is; there is
		// no inner object behind it.
		if (iface.isInstance(this))
		{
			return iface.cast(this);
		}
		throw new SQLException("The metadata is not a wrapper for " + iface.getName() + ".");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}
}
