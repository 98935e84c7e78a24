/*
 * Represents an INTERVAL literal in the syntax tree as a sign, a value expression and optional
 * start and end unit fields.
 */
package EldaVan;

/**
 * INTERVAL [-]value [start unit [TO end unit]]. Without units the value is free text such as
 * '1 day 02:30'.
 */
public class IntervalExpr extends Expression
{
	private final boolean positive;
	private Expression value;
	private final IntervalField startField;
	private final IntervalField endField;

	public IntervalExpr(boolean positive, Expression value, IntervalField startField, IntervalField endField)
	{
		this.positive = positive;
		this.value = value;
		this.startField = startField;
		this.endField = endField;
	}

	public boolean isPositive()
	{
		return positive;
	}

	public Expression getValue()
	{
		return value;
	}

	public IntervalField getStartField()
	{
		return startField;
	}

	public IntervalField getEndField()
	{
		return endField;
	}

	@Override
	public Object clone()
	{
		// super.clone makes the shallow copy, and only value is then copied. The sign and both
		// unit fields are final and are shared with the original.
		IntervalExpr c = (IntervalExpr) super.clone();
		c.value = copy(value);
		return c;
	}
}
