/*
 * Base of the actions that answer client commands on a session: each subclass implements execute
 * for one command, and the helpers map the database names a command uses to the query engine of
 * the session's catalog entry. The session, the logger and a resolver built from the session are
 * fixed at construction. engineForAll first checks every named database through checkDatabases and
 * only then compares providers, so an unknown name fails with 1049 before the multiple-database
 * error can arise.
 */
package EldaVan;

/**
 * An action of the MySQL remoting server on a session: it answers a command of the client. The
 * helpers find the engine of a database of the session.
 */
public abstract class AbstractAction
{
	protected final Session context;
	protected final Logger logger;
	protected final DatabaseResolver databaseResolver;
	/** The plain OK answer. */
	protected final OkPacket okPacket = new OkPacket(0);

	protected AbstractAction(Session context, Logger logger)
	{
		this.context = context;
		this.logger = logger;
		this.databaseResolver = new DatabaseResolver(context);
	}

	public abstract StatementResult execute(Command command) throws Exception;

	/**
	 * The engine of a database of the session; an unknown database fails with error 1049.
	 */
	protected QueryEngine engineFor(String database) throws ConfigException
	{
		// A null name skips the catalog lookup and fails with 1049 like an unknown one.
		Database db = database == null ? null : context.getCatalogs().get(database);
		if (db == null)
		{
			throw new ConfigException(new ErrorRecord(1049, MessageTranslator.format("Unknown database '{0}'.", database)));
		}
		return db.getEngine();
	}

	/**
	 * The engine of the databases a query names: the current database's (or INFORMATION_SCHEMA's)
	 * when it names none; databases read with different connection strings cannot be queried
	 * together.
	 */
	protected QueryEngine engineForAll(String[] databases) throws ConfigException
	{
		if (databases.length == 0)
		{
			return engineFor(context.hasCurrentDatabase() ? context.getCurrentDatabase() : InformationSchemaTables.SCHEMA);
		}
		checkDatabases(null, databases);
		for (String database : databases)
		{
			String provider = context.getCatalogs().get(database).getProvider();
			// Each provider is compared with the first database's. With two or more databases a
			// null provider also fails, e.g. providers X and null. With a single database this
			// check never fails.
			if (databases.length > 1 && (provider == null || !provider.equals(context.getCatalogs().get(databases[0]).getProvider())))
			{
				throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format("The Query on multiple databases is not supported.")));
			}
		}
		return engineFor(databases[0]);
	}

	/**
	 * Checks that the session has each database the query names.
	 */
	protected void checkDatabases(SqlParser parser, String[] databases) throws ConfigException
	{
		for (String database : databases)
		{
			engineFor(database);
		}
	}
}
