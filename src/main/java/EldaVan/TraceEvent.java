/*
 * Carries one immutable trace event: its text, a priority, and two flags a tracer can read to
 * decide whether to time the event and whether to leave it out of an EXPLAIN.
 */
package EldaVan;

/**
 * An event of an execution a tracer is told of: its text, whether it is timed, and whether it is
 * hidden from an EXPLAIN.
 */
public class TraceEvent
{
	private final String text;
	private final boolean hidden;
	private final boolean timed;
	private final TracePriority priority;

	public TraceEvent(String text, boolean hidden, boolean timed, TracePriority priority)
	{
		this.text = text;
		this.hidden = hidden;
		this.timed = timed;
		this.priority = priority;
	}

	public String getText()
	{
		return text;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public boolean isTimed()
	{
		return timed;
	}

	public TracePriority getPriority()
	{
		return priority;
	}
}
