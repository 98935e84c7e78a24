/*
 * Evaluates column IN (correlated subquery) by looking, in each subquery row, for a pair of values
 * that compare equal. It follows SQL three-valued logic: TRUE on a match, NULL when no match was
 * found but a null was seen, and FALSE otherwise.
 */
package EldaVan;

import java.util.List;

/**
 * column IN (correlated subquery). The planner wraps the subquery so each of its rows carries the
 * subquery's value and the outer column's value; the condition holds when a row has them equal.
 */
public class InSubqueryNode extends InListNode
{
	public InSubqueryNode(List<MatchedItem> items, ParameterExpr parameter, String whereExpr, Node parent,
		boolean allowAnother, SchemaCatalog catalog, Scope scope)
	{
		// An IN condition never belongs to an ON clause's join, so null is passed for it.
		super(items, parameter, whereExpr, parent, null, allowAnother, catalog, scope);
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		boolean unknown = false;
		for (Object[] values : rows(context, row))
		{
			// A null on either side makes the result unknown but does not stop the search, because
			// a later row may still match.
			if (values[0] == null || values[1] == null)
			{
				unknown = true;
			}
			else if (BinaryCondNode.compare(values[0], values[1], context.getConverter()) == 0)
			{
				return Boolean.TRUE;
			}
		}
		// For example, rows (1, null) and (2, 3) give null, rows (2, 2) give TRUE, and no rows at
		// all give FALSE.
		return unknown ? null : Boolean.FALSE;
	}

	@Override
	public String getDisplayText()
	{
		return "IN " + SqlWriter.instance().format(getParameter());
	}
}
