/*
 * Turns WHERE conditions into join chains. splitConditions sorts the ANDed terms into
 * table-to-table equalities and the rest, and join appends a table to the end of a chain with an
 * ON condition built by and.
 */
package EldaVan;

/**
 * Helpers for building join chains out of WHERE conditions.
 */
class JoinUtils
{
	/**
	 * Puts each condition the WHERE clause ANDs together into links (a column of one table equal to
	 * a column of another, both qualified) or others.
	 */
	@SuppressWarnings("unchecked")
	static void splitConditions(Expression where, SyntaxItemList links, SyntaxItemList others)
	{
		// Recurses through nested ANDs. Example: "a.x = b.x AND (c.y = 1 AND a.z = c.z)" gives the
		// links a.x = b.x and a.z = c.z, and the other term c.y = 1.
		if (where instanceof BinaryExpr && ((BinaryExpr) where).getOperator() == LogicalOperator.And)
		{
			splitConditions(((BinaryExpr) where).getLeft(), links, others);
			splitConditions(((BinaryExpr) where).getRight(), links, others);
		}
		else if (where != null)
		{
			boolean link = false;
			if (where instanceof BinaryCondition && ((BinaryCondition) where).getOperator() == Operator.EQUAL
				&& ((BinaryCondition) where).getLeft() instanceof ColumnExpr && ((BinaryCondition) where).getRight() instanceof ColumnExpr)
			{
				ColumnRef l = ((ColumnExpr) ((BinaryCondition) where).getLeft()).getTableRef();
				ColumnRef r = ((ColumnExpr) ((BinaryCondition) where).getRight()).getTableRef();
				// Two columns of the same alias, or a column with no table, keep the term among
				// the others.
				link = l != null && r != null && !l.getAlias().equalsIgnoreCase(r.getAlias());
			}
			(link ? links : others).add(where);
		}
	}

	/**
	 * on AND condition, either of which may be null.
	 */
	static Condition and(Expression on, Condition condition)
	{
		// Example: and(null, c) gives c, and(o, null) gives o, and and(o, c) gives "o AND c".
		return on == null ? condition : condition == null ? (Condition) on : new BinaryExpr(on, LogicalOperator.And, condition);
	}

	/**
	 * The chain of plain tables left with right joined to its last table.
	 */
	static ColumnRef join(ColumnRef left, ColumnRef right, JoinType type, Expression on)
	{
		JoinSpec join = left.getJoin();
		if (join != null)
		{
			// Walks to the last table of the chain and rewires its joined table in place; the
			// head, left, is returned.
			join.setTable(join(join.getTable(), right, type, on));
			return left;
		}
		// At the end of the chain, a new reference is built with left's catalog, schema, name,
		// alias and hints, carrying the new join. It takes the old last table's place through
		// setTable.
		return ColumnRef.of(left.getCatalog(), left.getSchema(), left.getName()).alias(left.getAlias()).hints(left.getHints()).bound()
			.join(new JoinSpec(type, right, (Condition) on)).build();
	}
}
