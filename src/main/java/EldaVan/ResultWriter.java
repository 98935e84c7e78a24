/*
 * Contract for filling a PendingResult from a parsed statement over the given connection settings.
 */
package EldaVan;

/**
 * Reads the rows of a statement from the data source into a pending result.
 */
public interface ResultWriter
{
	void execute(ConnectionSettings connection, SqlParser statement, PendingResult result) throws ConfigException;
}
