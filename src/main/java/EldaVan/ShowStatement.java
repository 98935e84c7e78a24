package EldaVan;

/**
 * A statement that lists objects of the data source (SHOW ...); executeQuery accepts it like a
 * query.
 */
public abstract class ShowStatement extends Statement
{
}
