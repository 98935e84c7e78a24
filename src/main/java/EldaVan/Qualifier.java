/*
 * Wraps a column reference's qualifier text in an immutable value; getText returns it exactly as
 * given.
 */
package EldaVan;

/**
 * The qualifier a column names its table with (t in t.a). A table reference built from one is
 * matched to a FROM table later; one built without is a FROM table itself.
 */
public class Qualifier
{
	private final String text;

	public Qualifier(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
