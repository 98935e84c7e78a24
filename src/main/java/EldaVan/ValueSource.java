/*
 * Holds the column metadata given at construction; the reference never changes afterwards.
 */
package EldaVan;

/**
 * The metadata a column item takes its values from.
 */
public class ValueSource
{
	private final ColumnMeta column;

	public ValueSource(ColumnMeta column)
	{
		this.column = column;
	}

	public ColumnMeta getColumn()
	{
		return column;
	}
}
