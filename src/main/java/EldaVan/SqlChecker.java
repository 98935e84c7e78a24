/*
 * Visits a parsed statement through SqlRewriter before it is planned and rejects a NOT whose
 * operand is not boolean. Every expression that passes the check goes on to the base rewrite.
 */
package EldaVan;

/**
 * Checks the criteria of a statement before it is planned: a NOT must stand before a condition,
 * not before a value that cannot be true or false (a number or text literal, arithmetic).
 */
class SqlChecker extends SqlRewriter
{
	public void check(SqlParser parser) throws Exception
	{
		visit(parser);
	}

	@Override
	protected Expression rewriteExpression(Expression e) throws Exception
	{
		if (e instanceof UnaryExpr)
		{
			Expression operand = ((UnaryExpr) e).getOperand();
			ValueType type = operand.isLiteral() ? operand.getLiteral().getType() : null;
			// Any BinaryExpression operand is rejected, whatever its operator. A literal operand
			// is rejected unless its type is BOOLEAN or NULL, so 'NOT 5' fails while 'NOT TRUE'
			// and a non-literal column pass.
			if (operand instanceof BinaryExpression || type != null && type != ValueType.BOOLEAN && type != ValueType.NULL)
			{
				throw ErrorFactory.create("An expression of non-boolean type is used after NOT where a condition is expected: {0}.", operand);
			}
		}
		// Hands every expression on to the base rewrite, so the base behavior is kept for the
		// expressions that pass the check.
		return super.rewriteExpression(e);
	}
}
