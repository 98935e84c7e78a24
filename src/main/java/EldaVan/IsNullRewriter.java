/*
 * Simplifies the WHERE condition of a statement over one table by treating null tests on its key
 * columns as known constants.
 */
package EldaVan;

import java.util.HashSet;
import java.util.Set;

/**
 * Works out the IS NULL and IS NOT NULL tests on the key columns of a query over one table: a key
 * column always has a value, so "key IS NULL" is never true and "key IS NOT NULL" always is. AND,
 * OR and NOT over such tests are simplified; a WHERE clause that is always true is left out, one
 * that is never true becomes NOT true.
 */
class IsNullRewriter
{
	private final QueryContext context;

	IsNullRewriter(QueryContext context)
	{
		this.context = context;
	}

	public void rewrite(SqlParser parser) throws Exception
	{
		SqlVisitor statement = parser.getStatement();
		ColumnRef table = statement.from();
		Set<String> keys = new HashSet<String>();
		// Key names are lowercased here and again at the lookup, so "ID" and "id" match.
		for (ColumnMeta column : context.getOptions().getSettings().getColumns(null, table.getSchema(), table.getName()))
		{
			if (column.isKey())
			{
				keys.add(column.getName().toLowerCase());
			}
		}
		Object condition = minimize(statement.getCondition(), table, keys);
		// The identity tests work because minimize returns Booleans only through Boolean.valueOf,
		// which gives the shared TRUE and FALSE instances.
		statement.setCondition(condition == Boolean.TRUE ? null
			: condition == Boolean.FALSE ? new UnaryExpr(new LiteralExpr(ValueType.BOOLEAN, "true")) : (Expression) condition);
	}

	/**
	 * TRUE or FALSE when the truth of the condition is known, else the condition (rebuilt where a
	 * part of it was worked out).
	 */
	private static Object minimize(Expression e, ColumnRef table, Set<String> keys)
	{
		// Only a test with a column on its left is worked out. A column of another alias, or a
		// column that is not a key, falls through and the test comes back unchanged.
		if (e instanceof BinaryCondition && ((BinaryCondition) e).getLeft() instanceof ColumnExpr)
		{
			BinaryCondition test = (BinaryCondition) e;
			ColumnExpr column = (ColumnExpr) test.getLeft();
			// A column with no table qualifier is counted as belonging to the table. A qualifier
			// must equal the table's alias, ignoring case.
			boolean ofTable = column.getTableRef() == null || column.getTableRef().getName().equalsIgnoreCase(table.getAlias());
			if (test.isNullComparison() && ofTable && keys.contains(column.getName().toLowerCase()))
			{
				// IS NOT on a key gives TRUE; IS on a key gives FALSE.
				return Boolean.valueOf(test.getOperator() == Operator.IS_NOT);
			}
		}
		else if (e instanceof UnaryExpr)
		{
			Object operand = minimize(((UnaryExpr) e).getOperand(), table, keys);
			// The same node is returned when nothing below it changed, so callers can detect that
			// nothing was rewritten by comparing references.
			return operand instanceof Boolean ? Boolean.valueOf(!(Boolean) operand)
				: operand == ((UnaryExpr) e).getOperand() ? e : new UnaryExpr((Expression) operand);
		}
		else if (e instanceof BinaryExpr)
		{
			BinaryExpr b = (BinaryExpr) e;
			Object l = minimize(b.getLeft(), table, keys), r = minimize(b.getRight(), table, keys);
			// Every operator other than And is folded as OR below.
			boolean and = b.getOperator() == LogicalOperator.And;
			if (l instanceof Boolean || r instanceof Boolean)
			{
				// TRUE AND x and FALSE OR x are x; FALSE AND x and TRUE OR x are the known side.
				Object known = l instanceof Boolean ? l : r;
				// Example: "key IS NULL AND x" gives l = FALSE and and = true; FALSE differs from
				// true, so FALSE is returned. "key IS NOT NULL AND x" gives l = TRUE, which equals
				// and, so r (x) is returned.
				return (Boolean) known == and ? (known == l ? r : l) : known;
			}
			return l == b.getLeft() && r == b.getRight() ? e : new BinaryExpr((Expression) l, b.getOperator(), (Expression) r);
		}
		return e;
	}
}
