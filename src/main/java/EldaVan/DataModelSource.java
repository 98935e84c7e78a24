/*
 * What the connection dialog calls to list tables and schemas, load their columns, open profile
 * editors, build a table's SELECT and run a query.
 */
package EldaVan;

/**
 * What the connection dialog's property tables and Data Model tab ask of it: the tables, procedures
 * and columns of the connection, profiles, the SELECT of a table and the running of a query, and
 * the status line the selected property is shown in.
 */
public interface DataModelSource extends ConnectionStatusListener
{
	void fetchTables(ListCallback callback);

	/**
	 * Returns nothing; DataModelPanel reads the columns and the error from the table afterwards.
	 */
	void fetchColumnsOfTable(TableRef table);

	void fetchSchemas(ListCallback callback);

	void fetchColumnsOfSchema(SchemaRef schema);

	void showProfileEditor(ProfileCallback callback);

	void showNewProfile(ProfileCallback callback);

	String buildSelectQuery(TableRef table);

	/**
	 * Runs the query; its columns and rows, or its error, are set on the request.
	 */
	void executeQuery(DataModelQuery request);
}
