/*
 * Holds the parts of a PIVOT or UNPIVOT clause in final fields that only the constructor sets.
 * clone builds a new spec with the same type, over Expression.copy of the aggregate, of the pivot
 * column and of each IN value.
 */
package EldaVan;

/**
 * PIVOT (aggregate FOR column IN (values)) or UNPIVOT (value column FOR column IN (columns))
 * after a table of the FROM clause.
 */
public class PivotSpec implements Cloneable
{
	private final PivotType type;
	private final SelectItem aggregate;
	private final ColumnExpr pivotColumn;
	/**
	 * The IN list: for a PIVOT the values that become columns, for an UNPIVOT the columns that are
	 * turned into rows.
	 */
	private final Expression[] values;

	public PivotSpec(PivotType type, SelectItem aggregate, ColumnExpr pivotColumn, Expression[] values)
	{
		this.type = type;
		this.aggregate = aggregate;
		this.pivotColumn = pivotColumn;
		this.values = values;
	}

	public PivotType getType()
	{
		return type;
	}

	/**
	 * The aggregate call of a PIVOT, or the value column of an UNPIVOT.
	 */
	public SelectItem getAggregate()
	{
		return aggregate;
	}

	public ColumnExpr getPivotColumn()
	{
		return pivotColumn;
	}

	public Expression[] getValues()
	{
		return values;
	}

	@Override
	public Object clone()
	{
		Expression[] v = new Expression[values.length];
		for (int i = 0; i < v.length; i++)
		{
			v[i] = Expression.copy(values[i]);
		}
		return new PivotSpec(type, (SelectItem) Expression.copy(aggregate), (ColumnExpr) Expression.copy(pivotColumn), v);
	}
}
