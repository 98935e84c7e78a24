/*
 * Holds the text of a FROM table's WITH (...) hints unchanged.
 */
package EldaVan;

/**
 * The table hints of a FROM table, WITH (...), as written.
 */
public class TableHint
{
	private final String text;

	public TableHint(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
