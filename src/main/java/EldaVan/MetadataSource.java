/*
 * Lets the engine read a table's column metadata, list stored procedures that match schema and
 * name patterns, and list a procedure's parameters.
 */
package EldaVan;

/**
 * Where the metadata of tables and stored procedures is read from. A null pattern matches all.
 */
public interface MetadataSource
{
	ColumnMeta[] getColumns(String catalog, String schema, String table) throws Exception;

	ProcedureInfo[] listProcedures(String schemaPattern, String procedurePattern) throws Exception;

	/**
	 * The parameters of a stored procedure, in call order.
	 */
	ParamInfo[] listParameters(String catalog, String schema, String procedure) throws Exception;
}
