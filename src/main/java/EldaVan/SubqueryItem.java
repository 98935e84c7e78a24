/*
 * Named select item wrapping a function call that one table's data source computes. It is flagged
 * as aggregate or per-row and may be marked constant. Its name is the function's alias or, lacking
 * one, its SQL text, and it prints as that text plus AS alias.
 */
package EldaVan;

/**
 * A function call the data source of one table computes: the planner writes it into that table's
 * SELECT as a column. An aggregate handed to the source stands for its whole expression.
 */
public class SubqueryItem extends NamedItem
{
	private final boolean aggregate;
	private final boolean constant;

	public SubqueryItem(boolean aggregate, FunctionItem function, Node parent, ColumnRef table)
	{
		this(aggregate, function, parent, table, false);
	}

	public SubqueryItem(boolean aggregate, FunctionItem function, Node parent, ColumnRef table, boolean constant)
	{
		// Without an alias, the name is the function's SQL text as SqlWriter formats it, and the
		// alias argument stays null.
		super(function, parent, function.getAlias() != null ? function.getAlias() : SqlWriter.instance().format(function),
			function.getAlias(), table);
		this.aggregate = aggregate;
		this.constant = constant;
	}

	/**
	 * True for a function the source computes per row.
	 */
	public boolean isSubqueryColumn()
	{
		// Exactly one of isSubqueryColumn and isSubqueryNode is true for any item.
		return !aggregate;
	}

	/**
	 * True for an aggregate the source computes.
	 */
	public boolean isSubqueryNode()
	{
		return aggregate;
	}

	@Override
	public boolean isAliasRef()
	{
		return true;
	}

	@Override
	public boolean isComputed()
	{
		return true;
	}

	@Override
	public boolean isAggregate()
	{
		// Also true when NamedItem reports the wrapped expression as aggregate, even for a per-row
		// item.
		return aggregate || super.isAggregate();
	}

	@Override
	public boolean isConstant()
	{
		return constant;
	}

	@Override
	public boolean hasAlias()
	{
		return alias != null;
	}

	@Override
	public void resolve(Scope scope) throws Exception
	{
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(getExpression());
	}

	@Override
	public StringBuilder appendTo(StringBuilder buffer)
	{
		// Prints the expression, not the name, so an item without an alias prints no AS clause.
		buffer.append(SqlWriter.instance().format(getExpression()));
		if (alias != null)
		{
			buffer.append(" AS ");
			TableNode.appendIdentifier(buffer, alias);
		}
		return buffer;
	}
}
