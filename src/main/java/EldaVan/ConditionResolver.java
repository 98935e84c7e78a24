/*
 * Gathers the comparison conditions that apply to each source column of one table, grouped by
 * clause. The constructor stores the ON condition of each join along the FROM chain and then the
 * WHERE condition. collect splits each chosen clause with JoinUtils.splitConditions and keeps the
 * binary comparisons that have a column of the requested table on one side. It then appends one
 * group per clause to that column's list in a ColumnConditionMap.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The comparisons of the columns of a query, by clause: the ON condition of each join of the FROM
 * chain, then the WHERE clause. Only comparisons the clause ANDs together count, as only those
 * hold for every row.
 */
class ConditionResolver
{
	/**
	 * A clause's position here is the index collect takes: joins in chain order and WHERE last, so
	 * the WHERE index equals the number of joins.
	 */
	private final List<Expression> clauses = new ArrayList<Expression>();

	ConditionResolver(SqlVisitor statement)
	{
		// Walks from the FROM table through each join's table until a table has no join; a null
		// FROM adds no join clauses.
		for (ColumnRef t = statement.from(); t != null && t.getJoin() != null; t = t.getJoin().getTable())
		{
			clauses.add(t.getJoin().getCondition());
		}
		// Added even when the statement has no WHERE condition, so the last slot always belongs to
		// WHERE.
		clauses.add(statement.getCondition());
	}

	/**
	 * The comparisons of each column of the table with another column or a value, a group per
	 * clause; clause picks one clause (in the order above), -1 all.
	 */
	ColumnConditionMap collect(ColumnRef table, int clause, ResolveMode mode, TableConverter tables)
	{
		ColumnConditionMap map = new ColumnConditionMap();
		for (int i = 0; i < clauses.size(); i++)
		{
			SyntaxItemList<Expression> conditions = new SyntaxItemList<Expression>();
			// Clauses that were not picked are passed as null instead of being skipped; the same
			// list is given for both outputs, so parts from either output end up together.
			JoinUtils.splitConditions(i == clause || clause < 0 ? clauses.get(i) : null, conditions, conditions);
			// LinkedHashMap keeps columns in the order first seen, which is the order they are
			// merged into the result map.
			Map<SourceColumn, ConditionGroup> groups = new LinkedHashMap<SourceColumn, ConditionGroup>();
			for (Expression e : conditions)
			{
				if (e instanceof BinaryCondition)
				{
					BinaryCondition c = (BinaryCondition) e;
					add(groups, table, tables, c.getLeft(), c.getOperator(), c.getRight());
					// Equality holds both ways, so it is also recorded from the right side: for
					// a.x = b.y, with b as the table, column b.y gets EQUAL a.x. Other operators
					// are recorded only with the column on the left, since reversing them would
					// need the operator reversed.
					if (c.getOperator() == Operator.EQUAL)
					{
						add(groups, table, tables, c.getRight(), c.getOperator(), c.getLeft());
					}
				}
			}
			// A column's list gains one group only for each clause in which it appears, so a list
			// index matches the clause index only when the column appears in every earlier clause.
			for (SourceColumn column : groups.keySet())
			{
				if (!map.containsKey(column))
				{
					map.put(column, new ConditionList());
				}
				map.get(column).add(groups.get(column));
			}
		}
		return map;
	}

	private static void add(Map<SourceColumn, ConditionGroup> groups, ColumnRef table, TableConverter tables, Expression column,
		Operator operator, Expression other)
	{
		// Only column expressions that tables maps to this very table (reference equality) are
		// kept, so literals, computed expressions and other tables' columns add nothing from this
		// side.
		if (column instanceof ColumnExpr && tables.tableOf((ColumnExpr) column) == table)
		{
			SourceColumn key = new SourceColumn(table, column);
			if (!groups.containsKey(key))
			{
				groups.put(key, new ConditionGroup());
			}
			// The other side's table is null when that side is not a column, as for the literal in
			// a.x = 5.
			ColumnRef otherTable = other instanceof ColumnExpr ? tables.tableOf((ColumnExpr) other) : null;
			groups.get(key).add(new ColumnCondition(operator, new SourceColumn(otherTable, other)));
		}
	}
}
