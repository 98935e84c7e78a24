/*
 * Binary condition whose right operand is the subquery; it adds only its type to BinaryCondition.
 */
package EldaVan;

/**
 * A comparison of a column with the rows of a subquery (column IN (SELECT ...)), the subquery on
 * the right.
 */
public class SubqueryExpr extends BinaryCondition
{
	public SubqueryExpr(Expression left, Operator operator, Expression subquery)
	{
		super(left, operator, subquery);
	}
}
