/*
 * State handed to every statement of one connection: the settings and the pending error are public
 * fields read or set directly, while the JDBC connection and the result set factory come from
 * getters.
 */
package EldaVan;

import java.sql.Connection;

/**
 * What the statements of a JDBC connection share: the connection's settings, the JDBC connection
 * they answer getConnection with, the factory of their result sets, and an error of the connection
 * that stops its statements (null while there is none).
 */
public class ConnectionHolder
{
	public final ConnectionSettings connection;
	/**
	 * Not final: it starts null and can be set or cleared at any time through the field.
	 */
	public RuntimeException pendingError;
	private final Connection jdbcConnection;
	/**
	 * Created with the holder, one per connection, so all statements of that connection share it.
	 */
	private final ResultSetFactory resultSetFactory = new ResultSetFactory();

	public ConnectionHolder(Connection jdbcConnection, ConnectionSettings connection)
	{
		this.jdbcConnection = jdbcConnection;
		this.connection = connection;
	}

	public Connection getJdbcConnection()
	{
		return jdbcConnection;
	}

	public ResultSetFactory getResultSetFactory()
	{
		return resultSetFactory;
	}

	/**
	 * The handler that takes INSERT, UPDATE and DELETE instead of the executor; a driver connection
	 * has none, so they go to the executor.
	 */
	public UpdateHandler getUpdateHandler()
	{
		return null;
	}
}
