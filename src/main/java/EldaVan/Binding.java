/*
 * Holds one side of a comparison for the query builder. The fields are final, and the constructor
 * stores them as given.
 */
package EldaVan;

import java.util.List;

/**
 * One side of a comparison the query builder reads: a column (value is its name) or a value, or
 * the values of an IN list.
 */
public class Binding
{
	public final String value;
	public final List<String> values;
	public final ColumnMeta column;

	public Binding(String value, List<String> values, ColumnMeta column)
	{
		this.value = value;
		this.values = values;
		this.column = column;
	}

	public ColumnMeta getColumn()
	{
		return column;
	}
}
