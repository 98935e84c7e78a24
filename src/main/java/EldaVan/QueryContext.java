/*
 * Collects the state shared while one statement is planned and run. Options and parameters are
 * fixed at construction. The connection settings come from the options unless the four-argument
 * constructor supplies them. Clause items are grouped by clause in a table that addClauseItem
 * fills lazily. getFrames hands out the live frame list, so callers add frames to it directly.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * What a statement is planned and run with: its options, its parameter values and the time frames
 * of its windows.
 */
public class QueryContext
{
	private final QueryOptions options;
	private final PropertyList parameters;
	private final List<FrameSpec> frames = new ArrayList<FrameSpec>();
	private final Hashtable<ClauseType, List<Object>> clauseItems = new Hashtable<ClauseType, List<Object>>();
	private SqlParser parser;
	private Settings database;
	private Locale locale;
	/**
	 * The object the statement's deferred actions report to, or null.
	 */
	Object callTarget;

	public QueryContext(QueryOptions options, PropertyList parameters)
	{
		this.options = options;
		this.parameters = parameters;
		// With null options the settings stay null instead of failing.
		this.database = options == null ? null : options.getSettings();
	}

	/**
	 * The context of a statement planned on its own: the statement, the connection it reads, its
	 * options and the locale of its values.
	 */
	public QueryContext(SqlParser parser, Settings database, QueryOptions options, Locale locale)
	{
		// Passes null parameters; the database taken from the options here is then replaced by the
		// one given.
		this(options, null);
		this.parser = parser;
		this.database = database;
		this.locale = locale;
	}

	/**
	 * The statement, or null.
	 */
	public SqlParser getParser()
	{
		return parser;
	}

	public Settings getDatabase()
	{
		return database;
	}

	/**
	 * The locale of the values, or null for the invariant one.
	 */
	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * Records an item as standing in a clause of the statement.
	 */
	public void addClauseItem(SelectItem item, ClauseType clause)
	{
		// A clause's list is made on its first item, so a clause never seen has no entry.
		if (!clauseItems.containsKey(clause))
		{
			clauseItems.put(clause, new ArrayList<Object>());
		}
		clauseItems.get(clause).add(item);
	}

	/**
	 * The items recorded for a clause; empty when there are none.
	 */
	public List<Object> getClauseItems(ClauseType clause)
	{
		// The empty list returned for an unseen clause is not stored, so adding to it records
		// nothing; a non-empty result is the live list.
		return clauseItems.containsKey(clause) ? clauseItems.get(clause) : new ArrayList<Object>();
	}

	public QueryOptions getOptions()
	{
		return options;
	}

	public PropertyList getParameters()
	{
		return parameters;
	}

	/**
	 * The time frames of the statement's windows, whose bounds limit the rows read.
	 */
	public List<FrameSpec> getFrames()
	{
		return frames;
	}
}
