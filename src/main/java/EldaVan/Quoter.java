/*
 * Wraps a name in fixed open and close marks. Only close marks inside the name are doubled, so
 * with [ and ] the name a]b becomes [a]]b].
 */
package EldaVan;

/**
 * Quotes identifiers: puts the open and close marks around a name and doubles close marks in it.
 */
public class Quoter
{
	/** Standard SQL double quotes. */
	public static final Quoter DEFAULT = new Quoter("\"", "\"");

	private final String open;
	private final String close;

	public Quoter(String open, String close)
	{
		this.open = open;
		this.close = close;
	}

	public Quoter copy()
	{
		return new Quoter(open, close);
	}

	public String quote(String name)
	{
		return open + name.replace(close, close + close) + close;
	}
}
