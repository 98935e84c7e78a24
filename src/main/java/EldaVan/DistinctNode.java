/*
 * Plan node for a DISTINCT(...) item. Its value is that of its single child, or an array of all
 * the children's values when there are several. Its type follows the same rule, and its display
 * text is the function formatted as SQL.
 */
package EldaVan;

/**
 * DISTINCT(x) in a select list: the value of x, in a result whose rows are made distinct.
 */
public class DistinctNode extends PlanNode
{
	private final FunctionItem function;

	public DistinctNode(FunctionItem function, Node parent)
	{
		super(parent);
		this.function = function;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		Object[] values = evaluateChildren(context, row);
		// With one child the plain value is returned; with two children, as in DISTINCT(a, b), the
		// value is the two-element array holding a and b.
		return values.length == 1 ? values[0] : values;
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		return children.size() == 1 ? children.get(0).getType(context) : super.getType(context);
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(function);
	}
}
