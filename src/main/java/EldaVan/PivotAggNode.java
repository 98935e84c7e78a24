/*
 * Evaluates its first child once for each row of the group. Each result is a two-element array
 * whose key and value go into an insertion-ordered map.
 */
package EldaVan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The aggregation of a PIVOT: over a group it collects PIVOT_PAIR(pivot value, aggregated value)
 * into a map from pivot value to value. The COUNT form reads a missing count as 0.
 */
public class PivotAggNode extends AggregateNode
{
	public PivotAggNode(FunctionItem function, Node parent)
	{
		super(function, parent);
	}

	private boolean isCount()
	{
		return "_@@@PIVOT_COUNT_AGGREGATION@@@_".equalsIgnoreCase(function.getAlias());
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		Map<Object, Object> values = new LinkedHashMap<Object, Object>();
		for (Object[] member : row.getGroup())
		{
			Object[] pair = (Object[]) children.get(0).evaluate(context, new RowContext(member));
			// A repeated pivot value overwrites the earlier value but keeps its first place; with
			// the count alias, a null count becomes 0.
			values.put(pair[0], pair[1] == null && isCount() ? Integer.valueOf(0) : pair[1]);
		}
		return values;
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		return new TypeFactory().create(2000, (Integer) null, null, null);
	}
}
