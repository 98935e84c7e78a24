/*
 * Holds the explained statement and its options, keyed by upper-cased name so that setOption and
 * getOption match whatever case a caller uses; clone copies both the statement and the option
 * table.
 */
package EldaVan;

import java.util.Hashtable;

/**
 * EXPLAIN [ANALYZE] [(option = value, ...)] statement.
 */
public class ExplainClause extends SqlVisitor
{
	private SqlParser query;
	private Hashtable<String, String> options = new Hashtable<String, String>();

	public ExplainClause(SqlDialect dialect)
	{
		super(dialect);
	}

	/**
	 * The explained statement.
	 */
	public SqlParser getQuery()
	{
		return query;
	}

	void setQuery(SqlParser query)
	{
		this.query = query;
	}

	/**
	 * The value of an option (names ignore case; ANALYZE gives "true"), or null.
	 */
	public String getOption(String name)
	{
		return options.get(name.toUpperCase());
	}

	void setOption(String name, String value)
	{
		options.put(name.toUpperCase(), value);
	}

	Hashtable<String, String> getOptions()
	{
		return options;
	}

	@Override
	public Object clone()
	{
		ExplainClause s = new ExplainClause(null);
		s.copyFrom(this);
		return s;
	}

	@Override
	protected void copyFrom(SqlVisitor other)
	{
		super.copyFrom(other);
		ExplainClause s = (ExplainClause) other;
		// The query is cloned and the option table rebuilt, so changing either on the copy leaves
		// this clause untouched.
		query = s.query == null ? null : (SqlParser) s.query.clone();
		options = new Hashtable<String, String>(s.options);
	}
}
