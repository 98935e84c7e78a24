/*
 * Holds a single RecordSource for a channel's pipeline; it only stores the source and returns it.
 */
package EldaVan;

/**
 * Binds a record source into a channel's pipeline.
 */
public class SourceBinding
{
	private final RecordSource source;

	public SourceBinding(RecordSource source)
	{
		this.source = source;
	}

	public RecordSource getSource()
	{
		return source;
	}
}
