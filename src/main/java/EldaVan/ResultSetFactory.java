/*
 * Wraps a statement's Result in a new JdbcResultSet tied to the given connection holder on every
 * call.
 */
package EldaVan;

import java.sql.ResultSet;

/**
 * Makes the JDBC result set of a statement's result.
 */
public class ResultSetFactory
{
	public ResultSet createResultSet(Result result, ConnectionHolder holder) throws java.sql.SQLException
	{
		return new JdbcResultSet(result, holder);
	}
}
