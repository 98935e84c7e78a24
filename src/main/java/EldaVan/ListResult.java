/*
 * Holds a query's rows in a list, or an update count, and converts each value only when it is
 * read. next moves a cursor from -1 through the rows, and getValue converts the cell at the cursor
 * to the requested JDBC type.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A result whose rows are held in a list, or an update count without rows. Values are kept as the
 * engine computed them and converted to the JDBC type a caller reads them as.
 */
public class ListResult implements Result, RowCursor
{
	/**
	 * Reused by every getValue on this result.
	 */
	private final TypeConverter converter = new TypeConverter();
	private ColumnMeta[] columns;
	private List<Object[]> rows;
	private final int statusCode;
	private final Object[] outputs;
	/**
	 * -1 means before the first row; next must be called before the first getValue.
	 */
	private int index = -1;

	/**
	 * The rows of a query; each row holds the value of each column in order.
	 */
	public ListResult(ColumnMeta[] columns, List<Object[]> rows)
	{
		// Row results report -2 from getStatusCode, while the update-count constructor reports the
		// count itself.
		this(columns, rows, -2, null);
	}

	/**
	 * The count of rows an update changed.
	 */
	public ListResult(int updateCount)
	{
		// No columns and no rows, so next is false at once.
		this(new ColumnMeta[0], new ArrayList<Object[]>(), updateCount, null);
	}

	protected ListResult(ColumnMeta[] columns, List<Object[]> rows, int statusCode, Object[] outputs)
	{
		this.columns = columns;
		this.rows = rows;
		this.statusCode = statusCode;
		this.outputs = outputs;
	}

	/**
	 * The rows of named records: each column takes the record's value of its name, read in the
	 * value format of the settings as the column's type.
	 */
	public ListResult(Settings settings, List<RecordStore> records, ColumnMeta[] columns) throws Exception
	{
		// The settings' value format is the locale used to read each record's values.
		this(columns, toRows(records, columns, settings.getValueFormat()));
	}

	/**
	 * Rows of the records, one value per column, read as the column's type.
	 */
	static List<Object[]> toRows(List<RecordStore> records, ColumnMeta[] columns, Locale locale) throws Exception
	{
		TypeConverter converter = new TypeConverter();
		List<Object[]> rows = new ArrayList<Object[]>();
		for (RecordStore record : records)
		{
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				// Values are looked up by column name, so a record without that name gives
				// whatever getValue returns for a missing name.
				row[i] = converter.convert(record.getValue(columns[i].getName()), columns[i].getType(), columns[i].getPrecision(), locale);
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Sets the columns and rows of a result that works them out after it is made.
	 */
	protected void setContent(ColumnMeta[] columns, List<Object[]> rows)
	{
		// The cursor is not reset here.
		this.columns = columns;
		this.rows = rows;
	}

	@Override
	public ColumnMeta[] getColumns() throws ConfigException
	{
		return columns;
	}

	@Override
	public boolean next() throws ConfigException
	{
		// With two rows the cursor goes -1→0 (true), 0→1 (true), 1→2 (false), and then stays at 2,
		// so further calls stay false; after close it is always false.
		if (rows == null || index >= rows.size())
		{
			return false;
		}
		index++;
		return index < rows.size();
	}

	@Override
	public Object getValue(int column, int sqlType) throws Exception
	{
		// Calling this before the first next or after the end is an error.
		if (rows == null || index < 0 || index >= rows.size())
		{
			throw SqlException.create(ErrorCategory.CORE, "The result has no current row.");
		}
		Object value = rows.get(index)[column];
		// Reads use Locale.ROOT, while toRows converts with the settings' locale.
		return converter.convert(value, sqlType, columns[column].getPrecision(), Locale.ROOT);
	}

	@Override
	public int getStatusCode()
	{
		return statusCode;
	}

	@Override
	public Object[] getOutputs()
	{
		return outputs;
	}

	/**
	 * Frees the rows; the result has none after it.
	 */
	@Override
	public void close() throws ConfigException
	{
		// Only the rows are dropped; getColumns still returns the columns.
		rows = null;
	}
}
