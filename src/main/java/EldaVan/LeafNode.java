package EldaVan;

/**
 * A node whose children are not spread into the item lists of the query it stands in: a subquery
 * node, whose children belong to the subquery.
 */
public interface LeafNode
{
}
