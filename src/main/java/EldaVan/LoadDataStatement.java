/*
 * Keeps a LOAD DATA statement as its raw text: writeTo appends that text unchanged, and clone
 * copies it with the same dialect.
 */
package EldaVan;

/**
 * LOAD DATA, kept as written. The data source takes no such statement.
 */
public class LoadDataStatement extends SqlVisitor
{
	private final String text;

	public LoadDataStatement(SqlDialect dialect, String text)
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
		return new LoadDataStatement(dialect, text);
	}
}
