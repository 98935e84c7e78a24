/*
 * Forms an immutable chain from an inner query outward; following parent climbs to the enclosing
 * queries, and instances come only from create.
 */
package EldaVan;

/**
 * Where a query stands in the tree being rewritten: the query and the ParentInfo of the query
 * around it.
 */
final class ParentInfo
{
	final ParentInfo parent;
	final RowSource query;

	private ParentInfo(ParentInfo parent, RowSource query)
	{
		this.parent = parent;
		this.query = query;
	}

	static ParentInfo create(ParentInfo parent, RowSource query)
	{
		return new ParentInfo(parent, query);
	}
}
