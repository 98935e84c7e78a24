/*
 * Condition node holding the row source of an EXISTS subquery.
 */
package EldaVan;

/**
 * EXISTS (subquery).
 */
public class SubqueryCondition extends Condition
{
	private RowSource source;

	public SubqueryCondition(RowSource source)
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
		SubqueryCondition c = (SubqueryCondition) super.clone();
		// The subquery is cloned too, so the copy and the original never share a row source; a
		// null source stays null.
		c.source = source == null ? null : (RowSource) source.clone();
		return c;
	}
}
