package EldaVan;

/**
 * A row of a result with the name of what it belongs to (empty when it needs none).
 */
public class ResultRow
{
	private final String name;
	private final RowData data;

	public ResultRow(String name, RowData data)
	{
		this.name = name;
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public RowData getData()
	{
		return data;
	}
}
