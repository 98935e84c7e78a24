/*
 * Pairs a column alias with a sort direction; both are fixed at construction, and the alias is
 * kept exactly as given.
 */
package EldaVan;

/**
 * A column of an ORDER BY the API sorts by, named as the statement names it.
 */
public class OrderTerm
{
	private final String alias;
	private final SortDirection direction;

	public OrderTerm(String alias, SortDirection direction)
	{
		this.alias = alias;
		this.direction = direction;
	}

	public String getAlias()
	{
		return alias;
	}

	public SortDirection getDirection()
	{
		return direction;
	}
}
