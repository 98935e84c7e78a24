/*
 * Holds one parsed PRIMARY KEY or UNIQUE constraint as immutable fields: an optional name, the
 * kind text and the listed column names.
 */
package EldaVan;

/**
 * [CONSTRAINT name] PRIMARY KEY (columns) or UNIQUE (columns).
 */
public class TableConstraint
{
	private final String name;
	private final String kind;
	/**
	 * Column names in the order they are written in the parenthesized list.
	 */
	private final SyntaxItemList<String> columns;

	/**
	 * @param kind "PRIMARY KEY" or "UNIQUE"
	 */
	public TableConstraint(String name, String kind, SyntaxItemList<String> columns)
	{
		this.name = name;
		this.kind = kind;
		this.columns = columns;
	}

	/**
	 * The constraint's name, or null when none is written.
	 */
	public String getName()
	{
		return name;
	}

	public String getKind()
	{
		return kind;
	}

	public SyntaxItemList<String> getColumns()
	{
		return columns;
	}
}
