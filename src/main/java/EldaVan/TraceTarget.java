/*
 * Wraps any object as an operation's target; toString gives the object's text, or "null" when the
 * target is null.
 */
package EldaVan;

/**
 * What an operation works on: an expression, a table, a clause marker or a text.
 */
public class TraceTarget
{
	private final Object target;

	public TraceTarget(Object target)
	{
		this.target = target;
	}

	public Object getTarget()
	{
		return target;
	}

	@Override
	public String toString()
	{
		return String.valueOf(target);
	}
}
