/*
 * Extends Channel with an ordered list of SourceBinding entries; callers add bindings directly to
 * the list that getPipeline returns.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel with a pipeline: the records of the queries it runs go to each record source bound
 * into the pipeline.
 */
public class ScriptChannel extends Channel
{
	private final List<SourceBinding> pipeline = new ArrayList<SourceBinding>();

	public ScriptChannel(ConnectionSettings connection)
	{
		super(connection);
	}

	public List<SourceBinding> getPipeline()
	{
		return pipeline;
	}
}
