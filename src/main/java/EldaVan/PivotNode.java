/*
 * Child 0 yields the map the pivot aggregation built, and children 1 onward are the IN-list
 * values. evaluate looks each value up and fills one array slot for it, so three IN values give
 * three slots.
 */
package EldaVan;

import java.util.Map;

/**
 * PIVOT(aggregation, value, ...) in the select list: the values the pivot aggregation collected for
 * each pivot value, in the order of the IN list. Its value is an array of one value per pivot
 * value, which becomes as many columns.
 */
public class PivotNode extends PlanNode
{
	private final FunctionItem function;

	public PivotNode(FunctionItem function, Node parent)
	{
		super(parent);
		this.function = function;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		Map<?, ?> values = (Map<?, ?>) children.get(0).evaluate(context, row);
		Object[] result = new Object[children.size() - 1];
		// a value the COUNT form of the pivot aggregation did not see counts 0
		Expression aggregation = function.getArguments().get(0);
		// Here the count marker is checked on the name of the PIVOT call's first argument.
		Object missing = aggregation instanceof SelectItem
			&& "_@@@PIVOT_COUNT_AGGREGATION@@@_".equalsIgnoreCase(((SelectItem) aggregation).getName()) ? Integer.valueOf(0) : null;
		for (int i = 1; i < children.size(); i++)
		{
			Object key = children.get(i).evaluate(context, row);
			// A null map leaves every slot at the missing value.
			Object value = values == null ? null : lookup(values, key, context);
			result[i - 1] = value == null ? missing : value;
		}
		return result;
	}

	/**
	 * The name of the column of a value: its alias, else the text of the literal or expression.
	 */
	static String columnName(Expression value)
	{
		// A NegatedExpr is unwrapped only for the literal or formatted text; the alias check looks
		// at the value as given.
		Expression e = value instanceof NegatedExpr ? ((NegatedExpr) value).getExpression() : value;
		if (value instanceof SelectItem && ((SelectItem) value).getAlias() != null)
		{
			return ((SelectItem) value).getAlias();
		}
		return e.getLiteral() != null ? e.getLiteral().getString("") : SqlWriter.instance().format(e);
	}

	private static Object lookup(Map<?, ?> values, Object key, ExecutionContext context) throws Exception
	{
		for (Map.Entry<?, ?> entry : values.entrySet())
		{
			// Keys match when AggregateNode.compare returns 0 under the context's converter, not
			// by equals; null keys never match, so their slots take the missing value.
			if (entry.getKey() != null && key != null && AggregateNode.compare(entry.getKey(), key, context.getConverter()) == 0)
			{
				return entry.getValue();
			}
		}
		return null;
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		return new TypeFactory().create(2003, (Integer) null, null, null);
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(function);
	}
}
