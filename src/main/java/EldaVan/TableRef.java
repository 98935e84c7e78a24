/*
 * Carries one listed table's identity and description, plus its columns or an error that setters
 * fill in later; toString gives the label shown for it.
 */
package EldaVan;

import java.util.List;

/**
 * A table the Data Model tab lists, with its columns or the error of reading them once fetched.
 */
public class TableRef
{
	private final String catalog;
	private final String schema;
	private final String table;
	private final String type;
	private final String description;
	/**
	 * Null until setColumns is called; error likewise stays null until setError.
	 */
	private List<ColumnInfo> columns;
	private String error;

	public TableRef(String catalog, String schema, String table, String type, String description)
	{
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.type = type;
		this.description = description;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	public String getTable()
	{
		return table;
	}

	public String getDescription()
	{
		return description;
	}

	public List<ColumnInfo> getColumns()
	{
		return columns;
	}

	public void setColumns(List<ColumnInfo> columns)
	{
		this.columns = columns;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	@Override
	public String toString()
	{
		// Example: table Orders with type VIEW shows as "Orders (VIEW)"; with no type it shows as
		// just "Orders".
		return type == null ? table : table + " (" + type + ")";
	}
}
