/*
 * Gathers column metadata and rows into a ListResult. columns replaces the columns and appends the
 * rows, turning each Vector row into an array and casting any other row to Object[]. build returns
 * a result with status -2, meaning query rows, and the outputs given at construction.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Builds a result from columns and rows; each row is an Object[] or a Vector of the values in
 * column order.
 */
public class ResultBuilder
{
	private final Settings settings;
	private final Object[] outputs;
	private ColumnMeta[] columns = new ColumnMeta[0];
	private final List<Object[]> rows = new ArrayList<Object[]>();

	/**
	 * The outputs are the values of the output parameters, or null.
	 */
	public ResultBuilder(Settings settings, Object[] outputs)
	{
		this.settings = settings;
		this.outputs = outputs;
	}

	public ResultBuilder columns(ColumnMeta[] columns, Vector<?> rows)
	{
		this.columns = columns;
		for (Object row : rows)
		{
			this.rows.add(row instanceof Vector ? ((Vector<?>) row).toArray() : (Object[]) row);
		}
		return this;
	}

	public Result build()
	{
		return new ListResult(columns, rows, -2, outputs);
	}
}
