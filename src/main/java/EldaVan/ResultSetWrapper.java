package EldaVan;

/**
 * Adds nothing to SelectListRewriter; it only passes the query context on.
 */
public class ResultSetWrapper
        extends SelectListRewriter {
    /**
     * Constructor for the ResultSetWrapper.
     *
     * @param rQueryContext The query context.
     */
    public ResultSetWrapper(QueryContext rQueryContext) {
        super(rQueryContext);
    }
}
