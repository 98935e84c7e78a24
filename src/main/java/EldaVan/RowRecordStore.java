/*
 * Presents a ResultRow as a BasicRecordStore by handing the base class the row's column-index map
 * and values Vector. Reads go straight to the base class. Each write method checks the read-only
 * flag before delegating.
 */
package EldaVan;

import java.util.Vector;

/**
 * A result row read as a record: its values are looked up by column name. A read-only record
 * refuses changes.
 */
public class RowRecordStore extends BasicRecordStore
{
	private final ResultRow row;
	private final boolean readOnly;

	public RowRecordStore(ResultRow row, boolean readOnly) throws ConfigException
	{
		this.row = row;
		setFlag(true);
		setMap(row.getData().getColumnIndex());
		setList(row.getData().getValues());
		this.readOnly = readOnly;
	}

	public ResultRow getRow()
	{
		return row;
	}

	/**
	 * Every write override calls this first, so on a read-only store each write throws before the
	 * base class runs.
	 */
	private void checkWritable() throws ConfigException
	{
		if (readOnly)
		{
			throw SqlException.create(ErrorCategory.CORE, "The row is read-only.");
		}
	}

	@Override
	public void setValue(String key, String value) throws ConfigException
	{
		checkWritable();
		super.setValue(key, value);
	}

	@Override
	public void setValueAt(String key, String value, int pos) throws ConfigException
	{
		checkWritable();
		super.setValueAt(key, value, pos);
	}

	@Override
	public void addValue(String s, String s2) throws ConfigException
	{
		checkWritable();
		super.addValue(s, s2);
	}

	@Override
	public void setValues(String key, Vector values) throws ConfigException
	{
		checkWritable();
		super.setValues(key, values);
	}

	@Override
	public void removeValue(String key) throws ConfigException
	{
		checkWritable();
		super.removeValue(key);
	}
}
