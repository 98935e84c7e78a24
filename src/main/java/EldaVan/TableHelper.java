/*
 * Static helpers that build DDL for cache tables: one turns column metadata into a CREATE TABLE
 * column definition, the other parses and runs a DROP TABLE statement through an Executor.
 */
package EldaVan;

/**
 * DDL for tables of the cache database.
 */
class TableHelper
{
	/**
	 * The definition of the column as written in CREATE TABLE: its name and its type with its size.
	 */
	public static ColumnInfo toColumnDefinition(ColumnMeta column)
	{
		// The type text comes from TypeFormatter, given the column's type, length, precision and
		// scale.
		return new ColumnInfo(column.getName(), TypeFormatter.format(column.getType(), column.getLength(), column.getPrecision(), column.getScale(), true),
			null, null, null, null);
	}

	/**
	 * Runs DROP TABLE on the executor; with ifExists a missing table is no error.
	 */
	public static void dropTable(Executor executor, ColumnRef table, boolean ifExists) throws Exception
	{
		// The statement text is built from the table's qualified name and parsed before it is
		// prepared.
		SqlParser parser = new SqlParser("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + table.getQualifiedName(), null, CrudAction.UNPARSED);
		QueryCommand query = executor.prepare(new ExecutionParams(parser, 1, null, null));
		try
		{
			// The result of the DROP is closed at once, since no rows are read from it.
			executor.execute(query, (PropertyList) null, 0).close();
		}
		finally
		{
			// The prepared query is closed even when execute throws.
			query.close();
		}
	}
}
