/*
 * An immutable pair of the connection settings and the row source a provider is asked to read;
 * both are set once and returned unchanged.
 */
package EldaVan;

/**
 * A query on one table of the data source, as the engine hands it to the provider, with the
 * connection it runs on.
 */
public class QueryRequest
{
	private final Settings connection;
	private final RowSource statement;

	public QueryRequest(Settings connection, RowSource statement)
	{
		this.connection = connection;
		this.statement = statement;
	}

	public Settings getConnection()
	{
		return connection;
	}

	public RowSource getStatement()
	{
		return statement;
	}
}
