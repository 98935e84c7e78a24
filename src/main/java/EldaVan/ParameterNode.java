/*
 * Base for nodes whose value comes from a subquery. rows runs the subquery through the execution
 * context for the current outer row, singleRow allows at most one row, and value chooses between a
 * list of first columns and one scalar. The display text is the given WHERE text when present,
 * else the formatted subquery.
 */
package EldaVan;

import java.util.List;

/**
 * A subquery used as a value. Its rows come from running the subquery for the row of the outer
 * query; its children are the correlated columns, if any. Like every subquery node it stands in
 * the tree as a column of the hidden table.
 */
public abstract class ParameterNode extends ListNode
{
	private final ParameterExpr parameter;
	private final String whereExpr;
	private final boolean allowAnother;
	private final SchemaCatalog catalog;
	private final Scope scope;

	protected ParameterNode(ParameterExpr parameter, String whereExpr, Node parent, boolean allowAnother,
		SchemaCatalog catalog, Scope scope)
	{
		super(parameter, parent, whereExpr != null ? whereExpr : SqlWriter.instance().format(parameter));
		this.parameter = parameter;
		this.whereExpr = whereExpr;
		this.allowAnother = allowAnother;
		this.catalog = catalog;
		this.scope = scope;
	}

	public ParameterExpr getParameter()
	{
		return parameter;
	}

	public Scope getScope()
	{
		return scope;
	}

	public SchemaCatalog getCatalog()
	{
		return catalog;
	}

	/**
	 * The rows of the subquery for the row.
	 */
	protected List<Object[]> rows(ExecutionContext context, RowContext row) throws Exception
	{
		return context.runSubquery(parameter.getSource(), row);
	}

	/**
	 * The only row of the subquery, or null when it has none; more rows raise an error.
	 */
	protected Object[] singleRow(ExecutionContext context, RowContext row) throws Exception
	{
		List<Object[]> rows = rows(context, row);
		// Two or more rows fail with error code 393217; zero rows give null rather than an error.
		if (rows.size() > 1)
		{
			throw ErrorFactory.create(new ErrorRecord(393217, "Subquery returned more than 1 value."));
		}
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * The value of the subquery for the row: the first values of its rows when it is the list of
	 * an IN or NOT IN, else the first value of its only row (NULL without rows).
	 */
	protected Object value(ExecutionContext context, RowContext row) throws Exception
	{
		// Only as the second operand of a comparison that accepts many values, such as the list of
		// IN, does the subquery yield a list. Each row's first value is taken, and a row with no
		// columns gives null.
		if (parent instanceof BinaryCondNode && !((BinaryCondNode) parent).expectsSingleValue() && parent.getChildren().indexOf(this) == 1)
		{
			List<Object> values = new java.util.ArrayList<Object>();
			for (Object[] r : rows(context, row))
			{
				values.add(r.length == 0 ? null : r[0]);
			}
			return values;
		}
		Object[] values = singleRow(context, row);
		// Otherwise the scalar is the first column of the single row, or null when there is no row
		// or no column.
		return values == null || values.length == 0 ? null : values[0];
	}

	/**
	 * The type is known only once the subquery runs.
	 */
	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		// Every subquery gets the same fixed type from TypeFactory, whatever its columns.
		return new TypeFactory().create(12, (Integer) null, null, null);
	}

	@Override
	public String getDisplayText()
	{
		return whereExpr != null ? whereExpr : SqlWriter.instance().format(parameter);
	}
}
