/*
 * Holds a query's text unchanged in one immutable field, returned by getText.
 */
package EldaVan;

/**
 * The text of a query as the data source gets it.
 */
public class QueryText
{
	private final String text;

	public QueryText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
