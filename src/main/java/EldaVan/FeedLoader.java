package EldaVan;

/**
 * Loads a feed into the context: its first row as the summary, the others as rows.
 */
public interface FeedLoader
{
    /**
     * One call loads the whole feed and may fail with a ConfigException.
     */
    void load(HttpContext context, boolean bp) throws ConfigException;
}
