/*
 * Evaluates an UNPIVOT call for each row into a list of [name, value] pairs, skipping NULL
 * columns. Children 0 and 1 are the value-column and name-column arguments, and the listed columns
 * start at child 2.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * UNPIVOT(value column, name column, column, ...) in the select list: for a row, the (column name,
 * value) pairs of the listed columns that are not NULL; each pair becomes a row.
 */
public class UnpivotNode extends PlanNode
{
	private final FunctionItem function;

	public UnpivotNode(FunctionItem function, Node parent)
	{
		super(parent);
		this.function = function;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		List<Object[]> pairs = new ArrayList<Object[]>();
		// For UNPIVOT(v, n, a, b) with a = 5 and b NULL, the loop visits children 2 and 3 and
		// returns a single pair: a's display text and 5.
		for (int i = 2; i < children.size(); i++)
		{
			Object value = children.get(i).evaluate(context, row);
			if (value != null)
			{
				pairs.add(new Object[] { children.get(i).getDisplayText(), value });
			}
		}
		return pairs;
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		// The result type is built from the fixed code 2003, with no length, precision or scale.
		return new TypeFactory().create(2003, (Integer) null, null, null);
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(function);
	}
}
