package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * What a statement is planned and run with: its options, its parameter values and the time frames
 * of its windows.
 */
public class QueryContext
{
	private final QueryOptions options;
	private final PropertyList parameters;
	private final List<FrameSpec> frames = new ArrayList<FrameSpec>();
	/**
	 * The object the statement's deferred actions report to, or null.
	 */
	Object callTarget;

	public QueryContext(QueryOptions options, PropertyList parameters)
	{
		this.options = options;
		this.parameters = parameters;
	}

	public QueryOptions getOptions()
	{
		return options;
	}

	public PropertyList getParameters()
	{
		return parameters;
	}

	/**
	 * The time frames of the statement's windows, whose bounds limit the rows read.
	 */
	public List<FrameSpec> getFrames()
	{
		return frames;
	}
}
