package EldaVan;

import java.util.List;

/**
 * What a step of the execution produced: rows of values for its columns.
 */
public class EvaluationState
{
	private final ColumnMeta[] columns;
	private final List<Object[]> rows;

	public EvaluationState(ColumnMeta[] columns, List<Object[]> rows)
	{
		this.columns = columns;
		this.rows = rows;
	}

	public ColumnMeta[] getColumns()
	{
		return columns;
	}

	public List<Object[]> getRows()
	{
		return rows;
	}
}
