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
		for (int i = 1; i < children.size(); i++)
		{
			Object key = children.get(i).evaluate(context, row);
			result[i - 1] = values == null ? null : lookup(values, key, context);
		}
		return result;
	}

	private static Object lookup(Map<?, ?> values, Object key, ExecutionContext context) throws Exception
	{
		for (Map.Entry<?, ?> entry : values.entrySet())
		{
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
