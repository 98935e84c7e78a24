/*
 * Shared base of the select-list items: either a named column or function with an optional
 * qualifier, or a computed item that wraps an expression. Aliases decide the output name.
 * withAlias works on a deep clone, so giving an alias never changes the item it was called on.
 * Constant folding and evaluation go to the wrapped expression; named items are never constant.
 */
package EldaVan;

/**
 * An item of a select list, or a column or function wherever it stands: a ColumnExpr, a
 * FunctionItem, or a NegatedExpr holding a computed expression.
 */
public abstract class SelectItem extends Expression implements NamedExpression
{
	protected String name;
	protected String alias;
	protected ColumnRef tableRef;
	/**
	 * Only the computed-item constructor sets this; such an item has a null name.
	 */
	private Expression expression;

	protected SelectItem(String name, String alias, ColumnRef tableRef)
	{
		this.name = name;
		this.alias = alias;
		this.tableRef = tableRef;
	}

	protected SelectItem(Expression expression, String alias)
	{
		this.expression = expression;
		this.alias = alias;
	}

	/**
	 * The column or function name; null for a computed item.
	 */
	public String getName()
	{
		return name;
	}

	public String getAlias()
	{
		return alias;
	}

	public boolean hasAlias()
	{
		return alias != null;
	}

	void setAlias(String alias)
	{
		this.alias = alias;
	}

	/**
	 * The name the item has in the result: its alias, else its name.
	 */
	public String getOutputName()
	{
		// A computed item without an alias has no output name: both fields are null.
		return alias != null ? alias : name;
	}

	/**
	 * The table the item is qualified with (t in t.a), or null.
	 */
	public ColumnRef getTableRef()
	{
		return tableRef;
	}

	/**
	 * The qualifier as written (t in t.a, s.t in s.t.a), or null.
	 */
	public String getQualifier()
	{
		return tableRef == null ? null : tableRef.getQualifiedName();
	}

	/**
	 * The expression of a computed item; null for columns and functions.
	 */
	public Expression getExpression()
	{
		return expression;
	}

	/**
	 * The item's SQL text, without its alias.
	 */
	public String getText()
	{
		return SqlWriter.instance().format(this);
	}

	@Override
	public boolean isConstant()
	{
		// Columns and functions are never treated as constant here.
		return expression != null && expression.isConstant();
	}

	@Override
	public AggregateRef evaluate()
	{
		return expression == null ? AggregateRef.nullValue() : expression.evaluate();
	}

	@Override
	public Object clone()
	{
		// The expression and the table reference are copied, so changing the clone leaves the
		// original as it was.
		SelectItem c = (SelectItem) super.clone();
		c.expression = copy(expression);
		c.tableRef = tableRef == null ? null : (ColumnRef) tableRef.clone();
		return c;
	}

	/**
	 * The value of the item when it is a constant, else null.
	 */
	public Object getValue()
	{
		// Evaluates again on every call; nothing is cached.
		return isConstant() ? evaluate().getValue() : null;
	}

	/**
	 * A copy of the item under the alias (null for none); a star, which takes no alias, comes
	 * back as it is.
	 */
	public SelectItem withAlias(String alias)
	{
		// The same instance comes back, whatever alias is asked for.
		if (this instanceof StarItem)
		{
			return this;
		}
		SelectItem c = (SelectItem) clone();
		c.alias = alias;
		return c;
	}
}
