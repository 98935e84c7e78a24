package EldaVan;

/**
 * A cursor whose rows are results of their own, read one after the other.
 */
public interface NestedCursor extends QueryCursor
{
}
