/*
 * Executes parsed SQL through a JDBC connection that is opened lazily. settings opens the
 * connection on first need. prepare uses the statement factory of those settings to build an
 * engine statement from the SQL text, and execute sets the flags and runs it.
 */
package EldaVan;

import java.sql.Connection;
import java.util.Properties;

/**
 * Runs a remoting session's statements on the driver's engine: a connection of the Talkdesk driver
 * opened with the database's connection string on first use.
 */
public class QueryEngine
{
	private final String connectionString;
	private Connection connection;

	public QueryEngine(String connectionString)
	{
		this.connectionString = connectionString;
	}

	/**
	 * Synchronized so that concurrent first calls open a single connection, which later calls
	 * reuse. The driver's connection must be a ConnectionBase, as the cast requires.
	 */
	private synchronized ConnectionSettings settings() throws Exception
	{
		if (connection == null)
		{
			// A null or empty connection string fails here, before any connection is attempted.
			if (StringUtils.isNullOrEmpty(connectionString))
			{
				throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format("The connection string cannot be empty.")));
			}
			// The driver's URL prefix is put before the connection string, and no connection
			// properties are passed.
			connection = new TalkdeskDriver().connect("jdbc:talkdesk:" + connectionString, new Properties());
		}
		return ((ConnectionBase) connection).getSettings();
	}

	/**
	 * The statement of the engine for the parsed SQL; null for SQL that did not parse, which has
	 * nothing to run.
	 */
	public Statement prepare(SqlParser parser, PropertyList parameters) throws Exception
	{
		if (parser.getStatement() == null)
		{
			return null;
		}
		ConnectionSettings settings = settings();
		return settings.getStatementFactory().create(settings, 0, parser.getSql());
	}

	/**
	 * Runs a statement with the parameter values.
	 */
	public Result execute(Statement statement, PropertyList parameters, int flags) throws Exception
	{
		statement.setFlags(flags);
		return statement.execute(parameters);
	}

	public Result executeQuery(SqlParser parser, PropertyList parameters) throws Exception
	{
		return execute(prepare(parser, parameters), parameters, 0);
	}

	/**
	 * Runs an INSERT, UPDATE or DELETE; returns the count of rows it changed.
	 */
	public int executeUpdate(SqlParser parser, PropertyList parameters) throws Exception
	{
		Result result = executeQuery(parser, parameters);
		try
		{
			// Closing the result in finally releases it even when reading the status code throws.
			return result.getStatusCode();
		}
		finally
		{
			result.close();
		}
	}

	/**
	 * The metadata of the data source's tables and columns, as the driver gives it.
	 */
	public java.sql.DatabaseMetaData getMetaData() throws Exception
	{
		// Called only to open the connection if needed; its return value is not used here.
		settings();
		return connection.getMetaData();
	}

	public synchronized void close()
	{
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (java.sql.SQLException e)
		{
		}
	}
}
