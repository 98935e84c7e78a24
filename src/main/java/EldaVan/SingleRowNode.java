/*
 * Evaluates a one-column subquery used in a comparison. ParameterNode does the work through
 * singleRow, and this class keeps only the first value of the row that comes back. Context pairs
 * the session with the outer query's tables, so the subquery runs against both.
 */
package EldaVan;

import java.util.List;

/**
 * A one-column subquery on the side of a comparison: the value of its only row, or NULL.
 */
public class SingleRowNode extends ParameterNode
{
	/**
	 * What the subquery runs with: the session and the tables of the outer query.
	 */
	public static class Context
	{
		private final Session session;
		private final List<ColumnRef> tables;

		public Context(Session session, List<ColumnRef> tables)
		{
			this.session = session;
			this.tables = tables;
		}

		public Session getSession()
		{
			return session;
		}

		public List<ColumnRef> getTables()
		{
			return tables;
		}
	}

	private final Context context;

	public SingleRowNode(ParameterExpr parameter, String whereExpr, BinaryCondNode parent, boolean allowAnother,
		SchemaCatalog catalog, Scope scope, Context context)
	{
		super(parameter, whereExpr, parent, allowAnother, catalog, scope);
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		Object[] values = singleRow(context, row);
		// No row (null) and an empty row both give null, the SQL NULL; values past the first are
		// ignored.
		return values == null || values.length == 0 ? null : values[0];
	}
}
