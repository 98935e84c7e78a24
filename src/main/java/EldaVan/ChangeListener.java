/*
 * A callback that receives each schema change together with its connection and database, and later
 * a flush for that connection.
 */
package EldaVan;

/**
 * Hears of the schema changes (CREATE, ALTER, DROP, ...) remoting clients make, per connection,
 * and of when they take effect (flush).
 */
public interface ChangeListener
{
	void recordChange(String connectionId, String database, QueryInfo change);

	void flush(String connectionId);
}
