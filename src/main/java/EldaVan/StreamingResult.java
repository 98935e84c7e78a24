package EldaVan;

/**
 * A result whose rows are read from the data source while the caller reads them, so it stays open
 * after the statement returns.
 */
public interface StreamingResult extends Result
{
}
