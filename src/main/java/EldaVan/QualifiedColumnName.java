/*
 * Holds the two parts of a result column's name in immutable fields, set once by the constructor.
 */
package EldaVan;

/**
 * A column name of a result row split into its namespace (null when it has none) and its name.
 */
public class QualifiedColumnName
{
	public final String namespace;
	public final String name;

	public QualifiedColumnName(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}
}
