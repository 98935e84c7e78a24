/*
 * Pairs an item's name with the text that computes it, both fixed at construction, so they can be
 * handed to a tracer.
 */
package EldaVan;

/**
 * An item of a clause, as a tracer is told of it: its name and what computes it.
 */
public class TraceEntry
{
	private final String name;
	private final String text;

	public TraceEntry(String name, String text)
	{
		this.name = name;
		this.text = text;
	}

	public String getName()
	{
		return name;
	}

	public String getText()
	{
		return text;
	}
}
