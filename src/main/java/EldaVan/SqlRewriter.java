package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the syntax tree of a query and lets subclasses replace its parts: the WITH definitions,
 * the select items, the FROM tables with their joins and derived tables, the conditions, GROUP BY
 * and ORDER BY, and the subqueries in them. Each hook returns the part to use instead (the same
 * one when nothing changes); visitNode and visitChildren tell whether anything changed. cteScope
 * holds the WITH definitions visible where the walk is.
 */
class SqlRewriter
{
	protected CteScope cteScope;

	protected void visit(SqlParser parser) throws Exception
	{
		visitNode(parser.getStatement());
	}

	/**
	 * Walks a statement of the tree: the one walked, a union side, a derived table or a subquery.
	 */
	protected boolean visitNode(SqlVisitor node) throws Exception
	{
		return visitNode(node, false);
	}

	protected boolean visitNode(SqlVisitor node, boolean changed) throws Exception
	{
		return visitChildren(node) || changed;
	}

	protected boolean rewriteSource(RowSource source) throws Exception
	{
		return visitNode(source);
	}

	/**
	 * Walks the parts of a query with its WITH definitions in scope.
	 */
	protected boolean visitChildren(SqlVisitor node) throws Exception
	{
		if (!(node instanceof RowSource))
		{
			return false;
		}
		RowSource query = (RowSource) node;
		CteScope outer = cteScope;
		cteScope = query.getCommonTableExpressions().isEmpty() ? outer : new CteScope(outer, query.getCommonTableExpressions());
		try
		{
			boolean changed = false;
			for (int i = 0; i < query.getCommonTableExpressions().size(); i++)
			{
				changed |= set(query.getCommonTableExpressions(), i, visitCte(query.getCommonTableExpressions().get(i)));
			}
			if (query instanceof UnionSource)
			{
				changed |= visitNode(((UnionSource) query).getLeft()) | visitNode(((UnionSource) query).getRight());
			}
			else if (query instanceof SelectStatement)
			{
				SelectStatement select = (SelectStatement) query;
				for (int i = 0; i < select.items().size(); i++)
				{
					changed |= set(select.items(), i, rewrite(select.items().get(i)));
				}
				for (int i = 0; i < select.getTables().size(); i++)
				{
					changed |= set(select.getTables(), i, visitTable(select.getTables().get(i)));
				}
				Expression where = rewriteExpression(select.getCondition());
				Expression having = rewriteExpression(select.getHaving());
				changed |= where != select.getCondition() || having != select.getHaving();
				select.setCondition(where);
				select.setHaving(having);
				for (int i = 0; i < select.getGroupBy().size(); i++)
				{
					changed |= set(select.getGroupBy(), i, rewriteExpression(select.getGroupBy().get(i)));
				}
			}
			for (int i = 0; i < query.getOrderBy().size(); i++)
			{
				OrderItem o = query.getOrderBy().get(i);
				Expression e = rewriteExpression(o.getExpression());
				changed |= set(query.getOrderBy(), i, e == o.getExpression() ? o
					: new OrderItem(e, o.getDirection(), o.isNullsFirst(), o.isDefaultNullOrder()));
			}
			return changed;
		}
		finally
		{
			cteScope = outer;
		}
	}

	private static <T> boolean set(List<T> list, int i, T value)
	{
		if (list.get(i) == value)
		{
			return false;
		}
		list.set(i, value);
		return true;
	}

	/**
	 * A FROM table with the tables joined to it: the table through visitColumn, the query of a
	 * derived table, the joined tables and the ON conditions.
	 */
	private ColumnRef visitTable(ColumnRef table) throws Exception
	{
		if (table.isSubquery())
		{
			visitNode(table.getSource());
		}
		if (table.isNestedJoin())
		{
			table.setNested(visitTable(table.getNested()));
		}
		ColumnRef result = visitColumn(table);
		JoinSpec join = result.getJoin();
		if (join != null)
		{
			join.setTable(visitTable(join.getTable()));
			join.setCondition((Condition) rewriteExpression(join.getCondition()));
		}
		return result;
	}

	protected CommonTableExpression visitCte(CommonTableExpression cte) throws Exception
	{
		visitNode(cte.getQuery());
		return cte;
	}

	/**
	 * Hook for a table of a FROM clause.
	 */
	protected ColumnRef visitColumn(ColumnRef table) throws Exception
	{
		return table;
	}

	/**
	 * The WITH definition a FROM table names, or null.
	 */
	protected CteEntry findCte(ColumnRef table)
	{
		return cteScope == null || !table.isTable() || table.getSchema() != null ? null : cteScope.lookup(table.getName());
	}

	/**
	 * Hook for an item of the select list, or a function or column anywhere; walks the arguments
	 * of a function and the expression of a computed item.
	 */
	protected SelectItem rewrite(SelectItem item) throws Exception
	{
		if (item instanceof FunctionItem)
		{
			SyntaxItemList<Expression> arguments = ((FunctionItem) item).getArguments();
			for (int i = 0; i < arguments.size(); i++)
			{
				arguments.set(i, rewriteExpression(arguments.get(i)));
			}
		}
		else if (item instanceof NegatedExpr)
		{
			Expression e = rewriteExpression(item.getExpression());
			return e == item.getExpression() ? item : new NegatedExpr(e, item.getAlias());
		}
		return item;
	}

	/**
	 * Hook for an expression (null stays null): rebuilds a node whose operands changed, walks
	 * lists in place and subqueries.
	 */
	protected Expression rewriteExpression(Expression e) throws Exception
	{
		if (e instanceof SelectItem)
		{
			return rewrite((SelectItem) e);
		}
		if (e instanceof ParameterExpr || e instanceof SubqueryCondition)
		{
			rewriteSource(e instanceof ParameterExpr ? ((ParameterExpr) e).getSource() : ((SubqueryCondition) e).getSource());
		}
		else if (e instanceof ArrayExpr)
		{
			Expression[] elements = ((ArrayExpr) e).getElements();
			for (int i = 0; i < elements.length; i++)
			{
				elements[i] = rewriteExpression(elements[i]);
			}
		}
		else if (e instanceof UnaryExpr)
		{
			Expression operand = rewriteExpression(((UnaryExpr) e).getOperand());
			return operand == ((UnaryExpr) e).getOperand() ? e : new UnaryExpr(operand);
		}
		else if (e instanceof BinaryExpr)
		{
			BinaryExpr b = (BinaryExpr) e;
			Expression l = rewriteExpression(b.getLeft()), r = rewriteExpression(b.getRight());
			return l == b.getLeft() && r == b.getRight() ? e : new BinaryExpr(l, b.getOperator(), r);
		}
		else if (e instanceof BinaryCondition)
		{
			BinaryCondition b = (BinaryCondition) e;
			Expression l = rewriteExpression(b.getLeft()), r = rewriteExpression(b.getRight());
			return l == b.getLeft() && r == b.getRight() ? e
				: e instanceof SubqueryExpr ? new SubqueryExpr(l, b.getOperator(), r) : new BinaryCondition(l, b.getOperator(), r);
		}
		else if (e instanceof BinaryExpression)
		{
			BinaryExpression b = (BinaryExpression) e;
			Expression l = rewriteExpression(b.getLeft()), r = rewriteExpression(b.getRight());
			return l == b.getLeft() && r == b.getRight() ? e : new BinaryExpression(b.getOperator(), l, r);
		}
		return e;
	}

	/**
	 * The WITH definitions of a query, with those of the queries around it behind.
	 */
	static class CteScope
	{
		private final CteScope parent;
		private final List<CteEntry> entries = new ArrayList<CteEntry>();

		CteScope(CteScope parent, List<CommonTableExpression> definitions)
		{
			this.parent = parent;
			for (CommonTableExpression definition : definitions)
			{
				entries.add(new CteEntry(definition, this));
			}
		}

		CteEntry lookup(String name)
		{
			for (CteEntry entry : entries)
			{
				if (entry.definition.getName().equalsIgnoreCase(name))
				{
					return entry;
				}
			}
			return parent == null ? null : parent.lookup(name);
		}
	}

	/**
	 * A WITH definition and the scope it is defined in; expanding and used are kept while a
	 * CteColumnRewriter inlines it.
	 */
	static class CteEntry
	{
		final CommonTableExpression definition;
		final CteScope scope;
		boolean expanding;
		boolean used;

		CteEntry(CommonTableExpression definition, CteScope scope)
		{
			this.definition = definition;
			this.scope = scope;
		}
	}
}
