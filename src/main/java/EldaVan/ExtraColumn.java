/*
 * Builds a singly linked chain of column references, each node fixed at construction; a chain
 * grows by passing the current head as next.
 */
package EldaVan;

/**
 * A table that comes with a FROM table beyond its joins, in a chain.
 */
public class ExtraColumn
{
	private final ColumnRef column;
	private final ExtraColumn next;

	public ExtraColumn(ColumnRef column, ExtraColumn next)
	{
		this.column = column;
		this.next = next;
	}

	public ColumnRef getColumn()
	{
		return column;
	}

	public ExtraColumn next()
	{
		return next;
	}
}
