/*
 * Keeps the text of a DROP statement and writes it back unchanged; clone builds a new statement
 * from the same dialect and text.
 */
package EldaVan;

/**
 * DROP of an object, kept as written. The data source takes no such statement.
 */
public class DropStatement extends SqlVisitor
{
	private final String text;

	public DropStatement(SqlDialect dialect, String text)
	{
		super(dialect);
		this.text = text;
	}

	@Override
	public void writeTo(SqlWriter writer)
	{
		writer.append(text);
	}

	@Override
	public Object clone()
	{
		return new DropStatement(dialect, text);
	}
}
