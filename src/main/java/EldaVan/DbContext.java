package EldaVan;

/**
 * The connection a run-time expression belongs to. A ConnectionSettings brings its own type
 * factory; for any other connection the standard type sizes apply.
 */
public interface DbContext
{
}
