package EldaVan;

/**
 * A column name of a result row split into its namespace (null when it has none) and its name.
 */
public class ColumnInfo2
{
	public final String namespace;
	public final String name;

	public ColumnInfo2(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}
}
