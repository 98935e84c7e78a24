package EldaVan;

/**
 * A cursor over the rows of one result.
 */
public interface RowCursor extends QueryCursor
{
}
