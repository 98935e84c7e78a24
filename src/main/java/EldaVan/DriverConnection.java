/*
 * Wraps one JDBC connection for a dialog. Both open and connect go through openConnection, which
 * closes any earlier connection and reads the engine settings from the new one. The metadata
 * queries and execute reach the connection through opened, which rethrows a failure that open
 * kept. running holds the test statement only while connect runs, so cancel from another thread
 * can stop it.
 */
package EldaVan;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The connection dialog's hold on the driver: a JDBC connection opened through DriverManager (the
 * TalkdeskDriver) with the dialog's connection string, and the engine settings of it that the
 * dialog's queries run with. open keeps a failure for getError; connect throws it and also reads
 * the Account table, so that the API checks the credentials.
 */
public class DriverConnection
{
	private Connection connection;
	private ConnectionSettings settings;
	private Exception error;
	/**
	 * Volatile because cancel reads it on a different thread from the one running connect.
	 */
	private volatile java.sql.Statement running;
	private boolean activating;

	/**
	 * Opens a connection with the settings of the connection string ("name=value;..."), without
	 * calling the API; a failure is kept for getError.
	 */
	public void open(String connectionString)
	{
		try
		{
			// The earlier error is cleared first, so after a successful open getError returns
			// null.
			error = null;
			openConnection(connectionString);
		}
		catch (Exception e)
		{
			error = e;
		}
	}

	/**
	 * Opens a connection and tests it against the API, as Test Connection does.
	 */
	public void connect(String connectionString) throws Exception
	{
		openConnection(connectionString);
		// running is set before the query and cleared in finally, so cancel only sees a statement
		// while the test may be running. The result set is closed at once, because only success
		// matters.
		running = connection.createStatement();
		try
		{
			running.executeQuery("SELECT * FROM Account").close();
		}
		finally
		{
			running.close();
			running = null;
		}
	}

	private void openConnection(String connectionString) throws SQLException
	{
		// The fields are cleared before the new connection is requested, so if getConnection
		// fails, opened throws instead of handing back the connection closed here.
		close();
		connection = null;
		settings = null;
		// novalidation: the dialog adds settings of its own (intconfigGuiAvailable) that the
		// driver's check of property names does not know
		connection = DriverManager.getConnection(ProductInfo.urlPrefix + "novalidation:" + connectionString);
		// unwrap to ConnectionBase reaches the engine settings behind the JDBC connection.
		settings = connection.unwrap(ConnectionBase.class).getSettings();
	}

	/**
	 * Cancels the statement running on the connection, if any.
	 */
	public void cancel()
	{
		try
		{
			// The field is read once into a local, so a concurrent clear by connect cannot make it
			// null between the check and the call.
			java.sql.Statement statement = running;
			if (statement != null)
			{
				statement.cancel();
			}
		}
		catch (SQLException ignored)
		{
		}
	}

	public void close()
	{
		try
		{
			// Failures while closing are ignored, so close can be called on a broken or already
			// closed connection.
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (SQLException ignored)
		{
		}
	}

	/**
	 * The engine settings of the connection opened last, or null before one was opened.
	 */
	public ConnectionSettings getSettings()
	{
		return settings;
	}

	/**
	 * The failure of the last open, or null.
	 */
	public Exception getError()
	{
		return error;
	}

	/**
	 * Set while the connection serves the activation of a licence: the licence procedures install
	 * what they validate.
	 */
	public void setActivating(boolean activating)
	{
		this.activating = activating;
	}

	/**
	 * The tables and views: catalog, schema, name, type and description of each.
	 */
	public Iterable<String[]> getTables() throws Exception
	{
		// Columns 1 to 5 of DatabaseMetaData.getTables are TABLE_CAT, TABLE_SCHEM, TABLE_NAME,
		// TABLE_TYPE and REMARKS; the "%" pattern and null filters ask for every table of every
		// type.
		return rows(opened().getMetaData().getTables(null, null, "%", null), 1, 2, 3, 4, 5);
	}

	/**
	 * The stored procedures (the schema scripts besides the tables'): catalog, schema and name.
	 */
	public Iterable<String[]> getSchemas() throws Exception
	{
		// Columns 1 to 3 of getProcedures are PROCEDURE_CAT, PROCEDURE_SCHEM and PROCEDURE_NAME.
		return rows(opened().getMetaData().getProcedures(null, null, "%"), 1, 2, 3);
	}

	/**
	 * The columns of a table or procedure: name, type name, length, precision, scale and description.
	 */
	public Iterable<String[]> getColumns(String catalog, String schema, String table) throws Exception
	{
		// Called only as a check: without an open connection it throws, and otherwise settings is
		// the one read from that connection.
		opened();
		List<String[]> columns = new ArrayList<String[]>();
		for (ColumnMeta c : settings.getColumns(catalog, schema, table))
		{
			// Numbers become text by concatenation, so a length of 255 appears as "255".
			columns.add(new String[] { c.getName(), c.getTypeName(), c.getLength() + "", c.getPrecision() + "", c.getScale() + "", c.getDescription() });
		}
		return columns;
	}

	/**
	 * Runs a query with the settings of a connection on the driver's engine.
	 */
	public Result executeQuery(ConnectionSettings settings, String query) throws Exception
	{
		// Uses the settings passed in rather than this object's, and does not touch the JDBC
		// connection.
		return settings.getStatementFactory().create(settings, 1, query).execute(null);
	}

	/**
	 * Calls a stored procedure with the parameters; true when it ran. The licence procedures
	 * (SYS_ACTIVATELICENSE, SYS_INSTALLTRIALLICENSE) go to the licence engine and fail when it
	 * refuses; any other runs through the driver as EXEC.
	 */
	public boolean execute(String procedure, PropertyList parameters) throws Exception
	{
		// The licence engine is asked first; when it takes the procedure, no statement is prepared
		// on the connection.
		if (LicenseUtil.installLicense(procedure, parameters, activating))
		{
			return true;
		}
		// For parameters Name and Key the text becomes "EXEC P @Name = ?, @Key = ?". Values are
		// bound, not written into the text, in the same order as the names.
		StringBuilder sql = new StringBuilder("EXEC ").append(procedure);
		for (int i = 0; i < parameters.size(); i++)
		{
			sql.append(i == 0 ? " @" : ", @").append(parameters.get(i).getName()).append(" = ?");
		}
		// try-with-resources closes the statement even when execute fails; any failure propagates,
		// so the method only ever returns true.
		try (PreparedStatement statement = opened().prepareStatement(sql.toString()))
		{
			for (int i = 0; i < parameters.size(); i++)
			{
				statement.setObject(i + 1, parameters.get(i).getValue());
			}
			statement.execute();
		}
		return true;
	}

	/**
	 * The profiles of the data model: the driver keeps none.
	 */
	public Iterable<HashMap[]> getProfiles()
	{
		return new ArrayList<HashMap[]>();
	}

	/**
	 * Saves the profiles of the data model: the driver keeps none, so nothing is saved.
	 */
	public void saveProfiles()
	{
	}

	public void createProfile(String name, String description) throws ConfigException
	{
		throw new ConfigException("createProfile", "The Talkdesk driver has no data model profiles.");
	}

	/**
	 * The value of the connection's DataModel setting: the Talkdesk driver has no such setting.
	 */
	public String getDataModel()
	{
		return null;
	}

	/**
	 * Whether the tables take options of their own: the Talkdesk tables take none.
	 */
	public boolean hasTableOptions()
	{
		return false;
	}

	/**
	 * The open connection; without one, the failure of its opening is thrown.
	 */
	private Connection opened() throws Exception
	{
		if (connection == null)
		{
			// The kept failure of open is rethrown, so the caller sees why the connection is
			// missing.
			throw error != null ? error : new SQLException("The connection is not open.");
		}
		return connection;
	}

	private static List<String[]> rows(ResultSet rs, int... columns) throws SQLException
	{
		List<String[]> rows = new ArrayList<String[]>();
		// The result set is closed in finally even when reading a row fails; every listed column
		// is read as text with getString.
		try
		{
			while (rs.next())
			{
				String[] row = new String[columns.length];
				for (int i = 0; i < columns.length; i++)
				{
					row[i] = rs.getString(columns[i]);
				}
				rows.add(row);
			}
		}
		finally
		{
			rs.close();
		}
		return rows;
	}
}
