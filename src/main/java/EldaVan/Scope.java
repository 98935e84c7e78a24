/*
 * Bundles what planning needs and links to the enclosing query's scope, so a subquery can walk
 * outward through outerScope. Options and parameters are fetched from the context on each call
 * rather than stored here.
 */
package EldaVan;

/**
 * What a statement is planned in: the connection's settings, the session, the statement's context
 * and, for a subquery, the scope of the outer query.
 */
public class Scope
{
	private final Settings settings;
	private final Session session;
	private final QueryContext context;
	private final Scope outerScope;
	/**
	 * The only field that can change; it is set after construction and read by plans made in this
	 * scope.
	 */
	private Attachment attachment;

	public Scope(Settings settings, Session session, QueryContext context, Scope outerScope)
	{
		this.settings = settings;
		this.session = session;
		this.context = context;
		this.outerScope = outerScope;
	}

	public Settings getSettings()
	{
		return settings;
	}

	public Session getSession()
	{
		return session;
	}

	public QueryContext getContext()
	{
		return context;
	}

	public Scope outerScope()
	{
		return outerScope;
	}

	/**
	 * The table unqualified columns go to in a query of several tables when not exactly one table
	 * has the column. A query has none, so such a column must be qualified.
	 */
	public ColumnRef defaultTable()
	{
		// Returns null in this class.
		return null;
	}

	public QueryOptions getOptions()
	{
		// Fetched from the context on every call, so it reflects the context's current options;
		// requiresMerge reads through here.
		return context.getOptions();
	}

	/**
	 * The parameter values of the statement.
	 */
	public PropertyList getParameters()
	{
		return context.getParameters();
	}

	/**
	 * True when the results of a table's statements must be merged: when merging is on.
	 */
	public boolean requiresMerge(String alias)
	{
		return getOptions().isMergeEnabled();
	}

	/**
	 * Where a plan made in this scope reports the items it found, or null.
	 */
	public Attachment getAttachment()
	{
		return attachment;
	}

	public void setAttachment(Attachment attachment)
	{
		this.attachment = attachment;
	}
}
