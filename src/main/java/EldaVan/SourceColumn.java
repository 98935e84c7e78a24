/*
 * Wraps one operand of a comparison together with the FROM table it belongs to, if any. Equality
 * and hashing both use a text key, so two operands match when they name the same table alias and
 * column ignoring case, or when their expressions print the same.
 */
package EldaVan;

/**
 * One side of a comparison: a column of a FROM table, or anything else (a value, an expression, a
 * column of no known table), which isExpression tells.
 */
class SourceColumn
{
	private final ColumnRef table;
	private final Expression expression;

	SourceColumn(ColumnRef table, Expression expression)
	{
		this.table = table;
		this.expression = expression;
	}

	boolean isExpression()
	{
		// Counts as an expression when there is no table, or when there is a table but the operand
		// is not a column.
		return table == null || !(expression instanceof ColumnExpr);
	}

	ColumnExpr getColumn()
	{
		// The cast fails for an operand that is not a column, so check isExpression first.
		return (ColumnExpr) expression;
	}

	/**
	 * The alias the query gives the column's table.
	 */
	String getTableName()
	{
		return table.getAlias();
	}

	/**
	 * 0 for the same column of the same table (names ignoring case).
	 */
	int compareColumn(SourceColumn other)
	{
		return key().compareTo(other.key());
	}

	private String key()
	{
		// Example: alias O and column Id give 'o.id'. An expression gives its text in parentheses
		// and is not lower-cased, so expression keys match only with the same case.
		return isExpression() ? "(" + expression + ")" : (getTableName() + "." + getColumn().getName()).toLowerCase();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SourceColumn && compareColumn((SourceColumn) o) == 0;
	}

	@Override
	public int hashCode()
	{
		return key().hashCode();
	}
}
