/*
 * Extends a function call item with an aggregate's FILTER condition, fixed at construction; every
 * other part is passed unchanged to FunctionItem.
 */
package EldaVan;

/**
 * An aggregate call with a FILTER (WHERE ...) condition on the rows it takes.
 */
public class AggregateFunction extends FunctionItem
{
	private final Expression filter;

	public AggregateFunction(String name, String alias, SyntaxItemList<? extends Expression> arguments, boolean distinct, OverClause over,
		Expression filter)
	{
		super(name, alias, arguments, distinct, over);
		this.filter = filter;
	}

	/**
	 * The FILTER condition, or null.
	 */
	public Expression getFilter()
	{
		return filter;
	}
}
