/*
 * Rewriter that removes repeated literals from the value list of a condition whose right side is
 * an array expression, and then passes the result on to the base rewriter.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Leaves the repeated values out of IN (...) and NOT IN (...) lists: a literal equal (same kind,
 * same text) to one before it in the list.
 */
class InListDeduplicator extends SqlRewriter
{
	@Override
	protected Expression rewriteExpression(Expression e) throws Exception
	{
		if (e instanceof BinaryCondition && ((BinaryCondition) e).getRight() instanceof ArrayExpr)
		{
			BinaryCondition in = (BinaryCondition) e;
			List<Expression> kept = new ArrayList<Expression>();
			Set<AggregateRef> seen = new HashSet<AggregateRef>();
			for (Expression value : ((ArrayExpr) in.getRight()).getElements())
			{
				// Null entries and non-literals are always kept; a literal is kept only when
				// seen.add reports that its value is new, so IN (1, 2, 1, x) becomes IN (1, 2, x).
				if (value == null || !value.isLiteral() || seen.add(value.getLiteral()))
				{
					kept.add(value);
				}
			}
			// A new condition is built only when something was dropped; otherwise the original
			// expression object goes on unchanged.
			if (kept.size() < ((ArrayExpr) in.getRight()).getElements().length)
			{
				e = new BinaryCondition(in.getLeft(), in.getOperator(), new ArrayExpr(kept.toArray(new Expression[0])));
			}
		}
		return super.rewriteExpression(e);
	}
}
