/*
 * A mutable holder with three independent slots: a column, a single value, or a list of values.
 * All start null, and nothing links them, so a reader must check which slot is non-null.
 */
package EldaVan;

import java.util.List;

/**
 * One side of a comparison as the data source reads it: a table column, or a value (or the
 * values of an IN list).
 */
public class ColumnMapping
{
	private ColumnMeta column;
	private String value;
	private List<String> values;

	public ColumnMeta getColumn()
	{
		return column;
	}

	public void setColumn(ColumnMeta column)
	{
		this.column = column;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public List<String> getValues()
	{
		return values;
	}

	public void setValues(List<String> values)
	{
		this.values = values;
	}
}
