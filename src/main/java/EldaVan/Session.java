/*
 * Holds the state of one connection for the query engine: the Settings it reads metadata through,
 * a mutable State with the running Query and the current database, free-form text properties, and
 * a catalog map keyed by name ignoring case. getTableRefs and getSortKeys derive table and
 * key-column lists from that state and those settings. connectionId, server, maxRows and
 * queryMonitor only have getters here; until code with access to them assigns them, they keep
 * Java's defaults (null, 0).
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A connection's session: its settings, its properties and the statement it runs.
 */
public class Session
{
	/**
	 * The statement a session runs: the statement itself and the query it reads.
	 */
	public static class Query
	{
		private final SqlVisitor target;
		private final RowSource source;

		public Query(SqlVisitor target, RowSource source)
		{
			this.target = target;
			this.source = source;
		}

		public SqlVisitor getTarget()
		{
			return target;
		}

		public RowSource getSource()
		{
			return source;
		}
	}

	/**
	 * What the session is doing.
	 */
	public static class State
	{
		/**
		 * Private and changed only through setQuery, while user and currentDatabase are public
		 * fields that callers assign directly.
		 */
		private Query query;
		/** The user of a remoting daemon's client, and the database it uses (null for none). */
		public RemoteUser user;
		public Database currentDatabase;

		public Query getQuery()
		{
			return query;
		}

		public void setQuery(Query query)
		{
			this.query = query;
		}
	}

	private final Settings settings;
	/**
	 * Final, and getState returns this same object, so callers change the session's state in place
	 * rather than replacing it.
	 */
	private final State state = new State();
	private final Hashtable<String, String> properties = new Hashtable<String, String>();

	public Session(Settings settings)
	{
		this.settings = settings;
	}

	public Settings getSettings()
	{
		return settings;
	}

	public State getState()
	{
		return state;
	}

	public Hashtable<String, String> getProperties()
	{
		return properties;
	}

	/**
	 * The tables of the running query, in FROM order with joined tables after the tables they join
	 * to; null when no query runs.
	 */
	public List<ColumnRef> getTableRefs()
	{
		// A missing query and a query without a source both give null, not an empty list.
		RowSource source = state.getQuery() == null ? null : state.getQuery().getSource();
		if (source == null || source.from() == null)
		{
			return null;
		}
		List<ColumnRef> tables = new ArrayList<ColumnRef>();
		// Follows the join chain: each table's join names the next table, and the loop stops at a
		// table without a join or at a join without a table. Every table adds whatever
		// StatementPlanner.expandColumns returns for it, in chain order.
		for (ColumnRef table = source.from(); table != null; table = table.getJoin() == null ? null : table.getJoin().getTable())
		{
			tables.addAll(StatementPlanner.expandColumns(table));
		}
		return tables;
	}

	/**
	 * The columns the data source returns a table's rows ordered by: its key columns.
	 */
	public List<SelectItem> getSortKeys(String tableName) throws Exception
	{
		List<SelectItem> keys = new ArrayList<SelectItem>();
		// A bare reference built from the name, so the key columns are qualified by the table name
		// rather than by any alias a query uses.
		ColumnRef table = ColumnRef.named(tableName).build();
		// getColumns throws for an unknown table, so this method does too; a table with no key
		// columns gives an empty list.
		for (ColumnMeta column : settings.getColumns(null, null, tableName))
		{
			if (column.isKey())
			{
				keys.add(new ColumnExpr(table, column.getName()));
			}
		}
		return keys;
	}

	/** The side of a client of the remoting daemon (set by MySqlSession). */
	protected String connectionId;
	protected RemotingProvider server;
	protected int maxRows;
	protected QueryMonitor queryMonitor;
	/**
	 * CASE_INSENSITIVE_ORDER makes 'Sales' and 'sales' one key. The map starts empty and
	 * getCatalogs hands out this same map, so callers fill it in place.
	 */
	private final java.util.Map<String, Database> catalogs = new java.util.TreeMap<String, Database>(String.CASE_INSENSITIVE_ORDER);

	public String getConnectionId()
	{
		return connectionId;
	}

	public RemotingProvider getServer()
	{
		return server;
	}

	/**
	 * The databases the client may use, by name ignoring case, each with the engine of this
	 * session.
	 */
	public java.util.Map<String, Database> getCatalogs()
	{
		return catalogs;
	}

	public boolean hasCurrentDatabase()
	{
		return state.currentDatabase != null;
	}

	public String getCurrentDatabase()
	{
		// Null when no database is current, the same case in which hasCurrentDatabase is false.
		return state.currentDatabase == null ? null : state.currentDatabase.getName();
	}

	public boolean hasDatabase(String name)
	{
		// The null check keeps a null name away from the comparator, which cannot compare null and
		// would throw once the map has entries.
		return name != null && catalogs.containsKey(name);
	}

	/**
	 * The most rows a result sends; 0 for all.
	 */
	public int getMaxRows()
	{
		return maxRows;
	}

	public QueryMonitor getQueryMonitor()
	{
		return queryMonitor;
	}
}
