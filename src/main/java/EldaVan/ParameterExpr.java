/*
 * Wraps a RowSource. clone also clones the source, so a copied expression does not share the
 * subquery object with the original.
 */
package EldaVan;

/**
 * A subquery used as a value, as in x = (SELECT ...) or x IN (SELECT ...).
 */
public class ParameterExpr extends Expression
{
	private RowSource source;

	public ParameterExpr(RowSource source)
	{
		this.source = source;
	}

	public RowSource getSource()
	{
		return source;
	}

	@Override
	public Object clone()
	{
		ParameterExpr c = (ParameterExpr) super.clone();
		c.source = source == null ? null : (RowSource) source.clone();
		return c;
	}
}
