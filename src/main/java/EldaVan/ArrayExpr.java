/*
 * Holds the elements of a value list. isConstant is true only when no element is null and every
 * element is constant, and an empty list counts as constant.
 */
package EldaVan;

/**
 * A parenthesized list of values, as on the right of IN.
 */
public class ArrayExpr extends Expression
{
	private Expression[] elements;

	public ArrayExpr(Expression[] elements)
	{
		this.elements = elements;
	}

	public Expression[] getElements()
	{
		return elements;
	}

	@Override
	public boolean isConstant()
	{
		for (Expression e : elements)
		{
			if (e == null || !e.isConstant())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public Object clone()
	{
		ArrayExpr c = (ArrayExpr) super.clone();
		// The clone gets its own array, filled through copy, so replacing an element in the clone
		// leaves the original's array untouched.
		c.elements = new Expression[elements.length];
		for (int i = 0; i < elements.length; i++)
		{
			c.elements[i] = copy(elements[i]);
		}
		return c;
	}
}
