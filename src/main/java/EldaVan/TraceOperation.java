/*
 * Holds the text of one row operation and whether it is hidden, both fixed when it is made, for a
 * tracer to read.
 */
package EldaVan;

/**
 * An operation on the rows of a query (a join, a filter, a sort, ...), as a tracer is told of it.
 */
public class TraceOperation
{
	private final String text;
	private final boolean hidden;

	public TraceOperation(String text, boolean hidden)
	{
		this.text = text;
		this.hidden = hidden;
	}

	public String getText()
	{
		return text;
	}

	public boolean isHidden()
	{
		return hidden;
	}
}
