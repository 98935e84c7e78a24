/*
 * A ParameterNode that evaluates to the value array of a subquery's single row, with schemaSize
 * recording the column count.
 */
package EldaVan;

/**
 * A subquery of several columns on the side of a comparison: the values of its only row.
 */
public class MultiRowNode extends ParameterNode
{
	private final SingleRowNode.Context context;
	private final int schemaSize;

	public MultiRowNode(ParameterExpr parameter, String whereExpr, BinaryCondNode parent, boolean allowAnother,
		SchemaCatalog catalog, Scope scope, SingleRowNode.Context context, int schemaSize)
	{
		super(parameter, whereExpr, parent, allowAnother, catalog, scope);
		this.context = context;
		this.schemaSize = schemaSize;
	}

	public int getSchemaSize()
	{
		return schemaSize;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		Object[] values = singleRow(context, row);
		// No row gives an array of schemaSize nulls, such as [null, null] for two columns, so a
		// missing row still yields an array.
		return values == null ? new Object[schemaSize] : values;
	}
}
