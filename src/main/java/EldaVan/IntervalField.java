/*
 * Wraps one IntervalUnit as an unchangeable unit field of an INTERVAL literal.
 */
package EldaVan;

/**
 * A unit field of an INTERVAL literal (DAY in INTERVAL '1' DAY).
 */
public class IntervalField
{
	private final IntervalUnit unit;

	public IntervalField(IntervalUnit unit)
	{
		this.unit = unit;
	}

	public IntervalUnit getUnit()
	{
		return unit;
	}
}
