/*
 * Plan node for a value list. Its value is what evaluateChildren gives for the row, its type is
 * the first child's type or the base type when it has no children, and its display text is written
 * from the ArrayExpr.
 */
package EldaVan;

/**
 * A parenthesized list of values, as on the right of IN; its value is the array of the values.
 */
public class ArrayNode extends PlanNode
{
	private final ArrayExpr array;

	public ArrayNode(Node parent, ArrayExpr array)
	{
		super(parent);
		this.array = array;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		return evaluateChildren(context, row);
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		return children.isEmpty() ? super.getType(context) : children.get(0).getType(context);
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(array);
	}
}
