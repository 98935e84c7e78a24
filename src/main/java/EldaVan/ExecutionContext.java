package EldaVan;

import java.util.List;

/**
 * What run-time expressions of a statement need beside the row: the connection, the value
 * converter, the metadata of columns and the running of subqueries.
 */
public class ExecutionContext
{
	/**
	 * Runs a subquery for the row of the outer query; the statement executor provides it.
	 */
	public interface SubqueryRunner
	{
		List<Object[]> run(RowSource query, RowContext outer) throws Exception;
	}

	private final DbContext db;
	private final TypeConverter converter = new TypeConverter();
	private SubqueryRunner subqueryRunner;

	public ExecutionContext(DbContext db)
	{
		this.db = db;
	}

	public DbContext getDbContext()
	{
		return db;
	}

	public TypeConverter getConverter()
	{
		return converter;
	}

	/**
	 * The metadata of a column of a catalog table, found through the connection's settings; null
	 * when the column or its table is not known.
	 */
	public ColumnMeta findColumn(ColumnExpr column) throws Exception
	{
		ColumnRef table = column == null ? null : column.getTableRef();
		if (table == null || !(db instanceof Settings))
		{
			return null;
		}
		ColumnMeta[] columns = ((Settings) db).getColumns(table.getCatalog(), table.getSchema(), table.getName());
		for (ColumnMeta meta : columns)
		{
			if (meta.getName().equalsIgnoreCase(column.getName()))
			{
				return meta;
			}
		}
		return null;
	}

	public void setSubqueryRunner(SubqueryRunner subqueryRunner)
	{
		this.subqueryRunner = subqueryRunner;
	}

	/**
	 * The rows of a subquery for the row of the outer query.
	 */
	public List<Object[]> runSubquery(RowSource query, RowContext outer) throws Exception
	{
		if (subqueryRunner == null)
		{
			throw ErrorFactory.create(new ErrorRecord(393220, "Subqueries are run by a statement."));
		}
		return subqueryRunner.run(query, outer);
	}
}
