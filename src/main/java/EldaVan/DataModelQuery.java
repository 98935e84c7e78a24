/*
 * Carries a Data Model query: its text and row limit are fixed, while its columns, rows and error
 * stay null until the source that runs it sets them.
 */
package EldaVan;

import java.util.List;

/**
 * A query the user runs in the Data Model tab, with at most maxRows rows wanted; the source it
 * runs on sets its columns and rows, or its error.
 */
public class DataModelQuery
{
	private final String query;
	private final int maxRows;
	/**
	 * Null until the source sets it.
	 */
	private List<ColumnInfo> columns;
	private List<RowData> rows;
	private String error;

	public DataModelQuery(String query, int maxRows)
	{
		this.query = query;
		this.maxRows = maxRows;
	}

	public String getQuery()
	{
		return query;
	}

	public int getMaxRows()
	{
		return maxRows;
	}

	public List<ColumnInfo> getColumns()
	{
		return columns;
	}

	public void setColumns(List<ColumnInfo> columns)
	{
		this.columns = columns;
	}

	public List<RowData> getRows()
	{
		return rows;
	}

	public void setRows(List<RowData> rows)
	{
		this.rows = rows;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}
}
