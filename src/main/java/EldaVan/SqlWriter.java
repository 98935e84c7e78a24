/*
 * Turns parsed statements and expressions back into SQL text for one dialect, appending everything
 * to a single buffer per writer. write hands a statement to its own writeTo along with this
 * writer. Statements are written through writeStatement, which dispatches on statement type, and
 * queries descend through writeQuery, writeSelect, writeTableRef and writeExpression, each
 * appending in SQL order. The dialect chooses between TOP/OFFSET-FETCH and LIMIT/OFFSET, and it
 * quotes any name that appendName cannot leave bare. format, writeItems and writeColumn each build
 * their text in a fresh writer of the same dialect, so that text never reaches this writer's
 * buffer.
 */
package EldaVan;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes syntax trees back to SQL text for a dialect. write appends a statement, format gives
 * the text of one expression; names are quoted only where they need it.
 */
public class SqlWriter
{
	/**
	 * A name matching this pattern and not reserved is written bare; anything else goes through
	 * the dialect's quoter, so Order_Date stays as it is while "Order Date" is quoted.
	 */
	private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_#][A-Za-z0-9_#$]*");

	private final SqlDialect dialect;
	/**
	 * Only grows, so successive write calls concatenate their text with no separator between
	 * statements.
	 */
	private final StringBuilder sb = new StringBuilder();

	private SqlWriter(SqlDialect dialect)
	{
		// A null dialect falls back to the default, so every later dialect call has a value to
		// use.
		this.dialect = dialect == null ? SqlDialect.getDefault() : dialect;
	}

	/**
	 * A new writer for the default dialect.
	 */
	public static SqlWriter instance()
	{
		return new SqlWriter(null);
	}

	public static SqlWriter forDialect(SqlDialect dialect)
	{
		return new SqlWriter(dialect);
	}

	public static SqlWriter forDialectName(String name)
	{
		return new SqlWriter(SqlDialect.forName(name));
	}

	/**
	 * Appends the statement.
	 */
	public SqlWriter write(SqlVisitor statement) throws Exception
	{
		// The statement appends its own text into this writer, and returning this lets several
		// writes be chained onto one buffer.
		statement.writeTo(this);
		return this;
	}

	/**
	 * The text written so far.
	 */
	public String getSql()
	{
		return sb.toString();
	}

	public void append(String text)
	{
		sb.append(text);
	}

	public void appendExpression(Expression e)
	{
		writeExpression(e, 0);
	}

	/**
	 * The SQL text of an expression.
	 */
	public String format(Expression e)
	{
		SqlWriter w = new SqlWriter(dialect);
		w.appendExpression(e);
		return w.getSql();
	}

	/**
	 * Writes the statements that do not write themselves.
	 */
	void writeStatement(SqlVisitor s) throws Exception
	{
		// Each branch appends in statement order; a statement type not listed here ends in an
		// IllegalArgumentException that names its class.
		if (s instanceof RowSource)
		{
			writeQuery((RowSource) s);
		}
		else if (s instanceof CreateTableStatement)
		{
			CreateTableStatement c = (CreateTableStatement) s;
			sb.append("CREATE ").append(c.getTableType()).append(c.isIfNotExists() ? " IF NOT EXISTS " : " ");
			appendQualified(c.qualifiedTableName);
			// The opening parenthesis comes with the first column and the closing one with the
			// last, so two columns give " (a INT, b TEXT)"; with no columns nothing follows the
			// table name.
			for (int i = 0; i < c.getColumns().size(); i++)
			{
				sb.append(i > 0 ? ", " : " (");
				appendName(c.getColumns().get(i).getName());
				sb.append(' ').append(c.getColumns().get(i).type).append(i == c.getColumns().size() - 1 ? ")" : "");
			}
		}
		else if (s instanceof InsertStatement)
		{
			InsertStatement insert = (InsertStatement) s;
			sb.append("INSERT INTO ");
			appendQualified(insert.qualifiedTableName);
			// Whether a column list is written rests on the first value alone: when it has a name,
			// every value's name is listed.
			if (!insert.getValues().isEmpty() && insert.getValues().get(0).getName() != null)
			{
				sb.append(" (");
				for (int i = 0; i < insert.getValues().size(); i++)
				{
					sb.append(i > 0 ? ", " : "");
					appendName(insert.getValues().get(i).getName());
				}
				sb.append(')');
			}
			// A source query takes the place of the VALUES list; otherwise each value's default
			// expression is the inserted value, in column-list order.
			if (insert.getSource() != null)
			{
				sb.append(' ');
				writeQuery(insert.getSource());
			}
			else
			{
				sb.append(" VALUES (");
				for (int i = 0; i < insert.getValues().size(); i++)
				{
					sb.append(i > 0 ? ", " : "");
					writeExpression(insert.getValues().get(i).getDefaultValue(), 0);
				}
				sb.append(')');
			}
		}
		else if (s instanceof UpdateStatement)
		{
			UpdateStatement update = (UpdateStatement) s;
			sb.append("UPDATE ");
			appendQualified(update.qualifiedTableName);
			sb.append(" SET ");
			for (int i = 0; i < update.getValues().size(); i++)
			{
				sb.append(i > 0 ? ", " : "");
				appendName(update.getValues().get(i).getName());
				sb.append(" = ");
				writeExpression(update.getValues().get(i).getDefaultValue(), 0);
			}
			writeClause(" WHERE ", update.getCondition());
		}
		else if (s instanceof AlterStatement)
		{
			AlterStatement alter = (AlterStatement) s;
			sb.append("ALTER TABLE ");
			appendQualified(alter.qualifiedTableName);
			for (int i = 0; i < alter.getActions().size(); i++)
			{
				// Each action is cast to ConstraintAction, so only constraint additions are
				// written; the first gets " ADD " and later ones ", ADD ".
				TableConstraint c = ((ConstraintAction) alter.getActions().get(i)).getTarget();
				sb.append(i > 0 ? ", ADD " : " ADD ");
				if (c.getName() != null)
				{
					sb.append("CONSTRAINT ");
					appendName(c.getName());
					sb.append(' ');
				}
				sb.append(c.getKind()).append(" (");
				for (int j = 0; j < c.getColumns().size(); j++)
				{
					sb.append(j > 0 ? ", " : "");
					appendName(c.getColumns().get(j));
				}
				sb.append(')');
			}
		}
		else if (s instanceof TruncateClause)
		{
			sb.append("TRUNCATE TABLE ");
			appendQualified(s.qualifiedTableName);
		}
		else if (s instanceof ExecClause)
		{
			ExecClause exec = (ExecClause) s;
			// CALL wraps the arguments in parentheses, while EXEC puts one space before them or
			// nothing when there are none: "CALL p(1, 2)" versus "EXEC p 1, 2".
			sb.append(exec.call ? "CALL " : "EXEC ");
			appendQualified(exec.qualifiedTableName);
			sb.append(exec.call ? "(" : exec.getArguments().isEmpty() ? "" : " ");
			for (int i = 0; i < exec.getArguments().size(); i++)
			{
				sb.append(i > 0 ? ", " : "");
				Expression argument = exec.getArguments().get(i);
				// A column with a default value stands for a named argument and is written as
				// "name = value", with the name appended as stored, not through appendName.
				if (argument instanceof ColumnExpr && ((ColumnExpr) argument).getDefaultValue() != null)
				{
					sb.append(((ColumnExpr) argument).getName()).append(" = ");
					argument = ((ColumnExpr) argument).getDefaultValue();
				}
				writeExpression(argument, 0);
			}
			sb.append(exec.call ? ")" : "");
		}
		else if (s instanceof ExplainClause)
		{
			ExplainClause explain = (ExplainClause) s;
			// ANALYZE moves into the keyword only when its option is exactly "true" and is skipped
			// in the list; the other options follow in the map's iteration order, each as "KEY =
			// 'value'".
			sb.append("true".equals(explain.getOption("ANALYZE")) ? "EXPLAIN ANALYZE " : "EXPLAIN ");
			String separator = "(";
			for (Map.Entry<String, String> option : explain.getOptions().entrySet())
			{
				if (!option.getKey().equals("ANALYZE"))
				{
					sb.append(separator).append(option.getKey()).append(" = ");
					writeLiteral(new AggregateRef(ValueType.STRING, option.getValue()));
					separator = ", ";
				}
			}
			// The separator is still "(" only when no option was written, so ") " is appended
			// exactly when "(" was.
			sb.append(separator.equals("(") ? "" : ") ");
			// The explained statement writes itself into this same buffer, directly after the
			// EXPLAIN prefix.
			explain.getQuery().getStatement().writeTo(this);
		}
		else
		{
			throw new IllegalArgumentException("Statements of type " + s.getClass().getSimpleName() + " cannot be written.");
		}
	}

	private void writeQuery(RowSource query)
	{
		// TOP is used only for a plain SELECT that has a limit and no offset in a TOP dialect;
		// unions and queries with an offset fall back to OFFSET ... FETCH below.
		boolean top = dialect.usesTop() && query.getLimit() != null && query.getOffset() == null && query instanceof SelectStatement;
		// CTEs come first as "WITH name (cols) AS (query), ..." plus one space; each body is
		// written recursively, so its own CTEs, ORDER BY and limits stay inside its parentheses.
		if (!query.getCommonTableExpressions().isEmpty())
		{
			sb.append("WITH ");
			for (int i = 0; i < query.getCommonTableExpressions().size(); i++)
			{
				CommonTableExpression cte = query.getCommonTableExpressions().get(i);
				sb.append(i > 0 ? ", " : "");
				appendName(cte.getName());
				if (cte.getColumnNames() != null)
				{
					sb.append(" (");
					for (int j = 0; j < cte.getColumnNames().size(); j++)
					{
						sb.append(j > 0 ? ", " : "");
						appendName(cte.getColumnNames().get(j));
					}
					sb.append(')');
				}
				sb.append(" AS (");
				writeQuery(cte.getQuery());
				sb.append(')');
			}
			sb.append(' ');
		}
		// The left side is never bracketed for being a union, so a left-nested chain reads "a
		// UNION b UNION c"; writeUnionSide makes the choice for each side.
		if (query instanceof UnionSource)
		{
			UnionSource union = (UnionSource) query;
			writeUnionSide(union.getLeft(), false);
			sb.append(union.isAll() ? " UNION ALL " : " UNION ");
			writeUnionSide(union.getRight(), true);
		}
		else
		{
			writeSelect((SelectStatement) query, top);
		}
		// ORDER BY, limits and options come after the union or select body and so apply to the
		// whole query.
		if (!query.getOrderBy().isEmpty())
		{
			sb.append(" ORDER BY ");
			writeOrderItems(query.getOrderBy());
		}
		if (dialect.usesTop())
		{
			// With only a limit, OFFSET is given a literal 0 to precede FETCH: a union with LIMIT
			// 5 becomes " OFFSET 0 ROWS FETCH NEXT 5 ROWS ONLY", while an offset of 3 alone ends
			// at " OFFSET 3 ROWS".
			if (!top && (query.getOffset() != null || query.getLimit() != null))
			{
				writeClause(" OFFSET ", query.getOffset() != null ? query.getOffset() : new LiteralExpr(ValueType.NUMBER, "0"));
				sb.append(" ROWS");
				writeClause(" FETCH NEXT ", query.getLimit());
				sb.append(query.getLimit() != null ? " ROWS ONLY" : "");
			}
		}
		else
		{
			// Each clause appears only when its value is set, so limit 10 with offset 20 gives "
			// LIMIT 10 OFFSET 20".
			writeClause(" LIMIT ", query.getLimit());
			writeClause(" OFFSET ", query.getOffset());
		}
		if (!query.getOptions().isEmpty())
		{
			sb.append(" OPTION (");
			for (int i = 0; i < query.getOptions().size(); i++)
			{
				sb.append(i > 0 ? ", " : "").append(query.getOptions().get(i));
			}
			sb.append(')');
		}
	}

	private void writeUnionSide(RowSource side, boolean right)
	{
		// A side is bracketed when its own ORDER BY, limit, offset, CTEs or options would
		// otherwise attach to the whole union, and a union on the right is bracketed so that "a
		// UNION (b UNION c)" keeps its grouping.
		boolean parentheses = (right && side instanceof UnionSource) || !side.getOrderBy().isEmpty() || side.getLimit() != null
			|| side.getOffset() != null || !side.getCommonTableExpressions().isEmpty() || !side.getOptions().isEmpty();
		sb.append(parentheses ? "(" : "");
		writeQuery(side);
		sb.append(parentheses ? ")" : "");
	}

	private void writeSelect(SelectStatement select, boolean top)
	{
		sb.append("SELECT ");
		if (select.isDistinct())
		{
			sb.append("DISTINCT ");
		}
		if (top)
		{
			sb.append("TOP ");
			// Context 6 leaves a plain number bare but brackets a sum, giving "TOP (1 + 1)".
			writeExpression(select.getLimit(), 6);
			sb.append(' ');
		}
		for (int i = 0; i < select.items().size(); i++)
		{
			sb.append(i > 0 ? ", " : "");
			SelectItem item = select.items().get(i);
			writeExpression(item, 0);
			if (item.getAlias() != null)
			{
				sb.append(" AS ");
				appendName(item.getAlias());
			}
		}
		if (!select.getTables().isEmpty())
		{
			sb.append(" FROM ");
			for (int i = 0; i < select.getTables().size(); i++)
			{
				sb.append(i > 0 ? ", " : "");
				writeTableRef(select.getTables().get(i));
			}
		}
		writeClause(" WHERE ", select.getCondition());
		if (!select.getGroupBy().isEmpty())
		{
			sb.append(" GROUP BY ");
			writeList(select.getGroupBy());
		}
		writeClause(" HAVING ", select.getHaving());
	}

	/**
	 * Writes nothing for a null expression, which is how each optional clause is left out.
	 */
	private void writeClause(String keyword, Expression e)
	{
		if (e != null)
		{
			sb.append(keyword);
			writeExpression(e, 0);
		}
	}

	private void writeList(SyntaxItemList<Expression> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			sb.append(i > 0 ? ", " : "");
			writeExpression(list.get(i), 0);
		}
	}

	private void writeOrderItems(SyntaxItemList<OrderItem> items)
	{
		for (int i = 0; i < items.size(); i++)
		{
			OrderItem item = items.get(i);
			sb.append(i > 0 ? ", " : "");
			writeExpression(item.getExpression(), 0);
			// Ascending order is never written; a nulls order is written only when the item says
			// it is not the default.
			if (item.getDirection() == SortDirection.Desc)
			{
				sb.append(" DESC");
			}
			if (!item.isDefaultNullOrder())
			{
				sb.append(item.isNullsFirst() ? " NULLS FIRST" : " NULLS LAST");
			}
		}
	}

	private void writeTableRef(ColumnRef table)
	{
		writeTable(table);
		// Joins form a chain in which each table's JoinSpec names the next table; the loop stops
		// at the first table with no join, writing " type table ON condition" for each link.
		for (ColumnRef current = table; current.getJoin() != null; current = current.getJoin().getTable())
		{
			JoinSpec join = current.getJoin();
			sb.append(' ').append(join.getType()).append(' ');
			writeTable(join.getTable());
			writeClause(" ON ", join.getCondition());
		}
	}

	private void writeTable(ColumnRef table)
	{
		// A nested join group, a subquery and a table function are checked before a plain name,
		// and only a plain name goes through appendQualified.
		if (table.getNested() != null)
		{
			sb.append('(');
			writeTableRef(table.getNested());
			sb.append(')');
		}
		else if (table.getSource() != null)
		{
			sb.append('(');
			writeQuery(table.getSource());
			sb.append(')');
		}
		else if (table.getFunction() != null)
		{
			writeExpression(table.getFunction(), 0);
		}
		else
		{
			appendQualified(table.getCatalog(), table.getSchema(), table.getName());
		}
		PivotSpec pivot = table.getPivot();
		if (pivot != null)
		{
			// Writes " PIVOT (" or " UNPIVOT (", then "aggregate FOR column IN (v1, v2))", where
			// the two closing parentheses end the value list and the clause.
			sb.append(pivot.getType() == PivotType.PIVOT ? " PIVOT (" : " UNPIVOT (");
			writeExpression(pivot.getAggregate(), 0);
			sb.append(" FOR ");
			writeExpression(pivot.getPivotColumn(), 0);
			sb.append(" IN (");
			for (int i = 0; i < pivot.getValues().length; i++)
			{
				sb.append(i > 0 ? ", " : "");
				writeExpression(pivot.getValues()[i], 0);
			}
			sb.append("))");
		}
		String alias = table.getAlias();
		// An alias equal to the table name, compared case-sensitively, is dropped, so "Users AS
		// Users" is written as "Users".
		if (alias != null && !alias.equals(table.getName()))
		{
			sb.append(" AS ");
			appendName(alias);
		}
	}

	/**
	 * Writes an expression; it is put in parentheses when it binds less tightly than the place it
	 * stands in (precedence: OR 1, AND 2, NOT 3, comparisons 4, + - || &amp; 5, * / % 6).
	 */
	private void writeExpression(Expression e, int context)
	{
		int precedence = precedenceOf(e);
		// In "a * (b + c)" the sum has precedence 5 and stands in context 6, so it is bracketed;
		// in "a + b * c" no parentheses are needed because 6 is not below 5. A null expression
		// counts as 7.
		boolean parentheses = precedence < context;
		sb.append(parentheses ? "(" : "");
		if (e == null)
		{
			sb.append("NULL");
		}
		else if (e instanceof LiteralExpr)
		{
			LiteralExpr literal = (LiteralExpr) e;
			if (literal.isParameter())
			{
				sb.append(literal.getName());
			}
			else
			{
				writeLiteral(literal.getLiteral());
			}
		}
		else if (e instanceof ColumnExpr)
		{
			ColumnExpr column = (ColumnExpr) e;
			ColumnRef table = column.getTableRef();
			// A bound table is referenced by its alias and an unbound one by its
			// catalog.schema.name; a column with no table reference is written unqualified.
			if (table != null && table.isBound())
			{
				appendName(table.getAlias());
				sb.append('.');
			}
			else if (table != null)
			{
				appendQualified(table.getCatalog(), table.getSchema(), table.getName());
				sb.append('.');
			}
			if (column instanceof StarItem)
			{
				sb.append('*');
			}
			else
			{
				appendName(column.getName());
			}
		}
		else if (e instanceof FunctionItem)
		{
			writeFunction((FunctionItem) e);
		}
		else if (e instanceof SelectItem)
		{
			// The wrapper passes its context straight through; ColumnExpr and FunctionItem match
			// earlier branches of this chain and never arrive here.
			writeExpression(((SelectItem) e).getExpression(), context);
		}
		else if (e instanceof BinaryExpression)
		{
			BinaryExpression b = (BinaryExpression) e;
			// The left operand may share the operator's precedence, but the right one must bind
			// tighter, which keeps left-to-right grouping: "a - (b - c)" keeps its parentheses,
			// while "(a - b) - c" is written as "a - b - c".
			writeExpression(b.getLeft(), precedence);
			sb.append(' ').append(b.getOperatorSymbol()).append(' ');
			writeExpression(b.getRight(), precedence + 1);
		}
		else if (e instanceof BinaryCondition)
		{
			BinaryCondition c = (BinaryCondition) e;
			// Both sides stand in context 5, so arithmetic stays bare while a nested comparison,
			// NOT, AND or OR is bracketed, as in "(a = b) = c".
			writeExpression(c.getLeft(), 5);
			sb.append(' ').append(c.getOperator()).append(' ');
			writeExpression(c.getRight(), 5);
		}
		else if (e instanceof BinaryExpr)
		{
			BinaryExpr b = (BinaryExpr) e;
			// Uses the same rule as arithmetic: "a OR (b OR c)" keeps its parentheses, and an OR
			// inside an AND is always bracketed because 1 is below 2.
			writeExpression(b.getLeft(), precedence);
			sb.append(b.getOperator() == LogicalOperator.And ? " AND " : " OR ");
			writeExpression(b.getRight(), precedence + 1);
		}
		else if (e instanceof UnaryExpr)
		{
			sb.append("NOT ");
			// Context 3 brackets AND and OR under NOT, as in "NOT (a AND b)", but leaves "NOT a =
			// b" bare.
			writeExpression(((UnaryExpr) e).getOperand(), 3);
		}
		else if (e instanceof SubqueryCondition)
		{
			sb.append("EXISTS ");
			writeSubquery(((SubqueryCondition) e).getSource());
		}
		else if (e instanceof ParameterExpr)
		{
			writeSubquery(((ParameterExpr) e).getSource());
		}
		else if (e instanceof ArrayExpr)
		{
			sb.append('(');
			Expression[] elements = ((ArrayExpr) e).getElements();
			for (int i = 0; i < elements.length; i++)
			{
				sb.append(i > 0 ? ", " : "");
				writeExpression(elements[i], 0);
			}
			sb.append(')');
		}
		else if (e instanceof IntervalExpr)
		{
			IntervalExpr interval = (IntervalExpr) e;
			sb.append(interval.isPositive() ? "INTERVAL " : "INTERVAL -");
			// Context 7 brackets anything other than a plain operand, so "INTERVAL (n + 1) DAY"
			// keeps its parentheses and "INTERVAL '1' DAY" has none.
			writeExpression(interval.getValue(), 7);
			if (interval.getStartField() != null)
			{
				sb.append(' ').append(interval.getStartField().getUnit());
			}
			if (interval.getEndField() != null)
			{
				sb.append(" TO ").append(interval.getEndField().getUnit());
			}
		}
		else
		{
			throw new IllegalArgumentException("Expressions of type " + e.getClass().getSimpleName() + " cannot be written.");
		}
		sb.append(parentheses ? ")" : "");
	}

	/**
	 * Higher numbers bind tighter; anything not listed here, such as a literal, column or
	 * function, gets 7 and is never bracketed.
	 */
	private static int precedenceOf(Expression e)
	{
		if (e instanceof BinaryExpr)
		{
			return ((BinaryExpr) e).getOperator() == LogicalOperator.Or ? 1 : 2;
		}
		if (e instanceof UnaryExpr)
		{
			return 3;
		}
		if (e instanceof BinaryCondition)
		{
			return 4;
		}
		if (e instanceof BinaryExpression)
		{
			ArithmeticOperator op = ((BinaryExpression) e).getOperator();
			return op == ArithmeticOperator.MULTIPLY || op == ArithmeticOperator.DIVIDE || op == ArithmeticOperator.MODULUS ? 6 : 5;
		}
		// A plain select item takes the precedence of the expression it wraps, so an item "x + 1"
		// still counts as 5.
		if (e instanceof SelectItem && !(e instanceof ColumnExpr) && !(e instanceof FunctionItem))
		{
			return precedenceOf(((SelectItem) e).getExpression());
		}
		return 7;
	}

	private void writeSubquery(RowSource query)
	{
		sb.append('(');
		writeQuery(query);
		sb.append(')');
	}

	private void writeLiteral(AggregateRef value)
	{
		if (value == null || value.isNull())
		{
			sb.append("NULL");
		}
		else if (value.isQuoted())
		{
			// Embedded single quotes are doubled, so O'Brien is written as 'O''Brien'.
			sb.append('\'').append(value.getString("").replace("'", "''")).append('\'');
		}
		else
		{
			sb.append(value.getString(""));
		}
	}

	private void writeFunction(FunctionItem f)
	{
		SyntaxItemList<Expression> args = f.getArguments();
		// Arguments are laid out as [operand or null, when, then, ..., else]. With [x, c1, r1, e],
		// the loop writes one WHEN/THEN pair and, because the size is even, e becomes the ELSE.
		// With [null, c1, r1], there is no operand and no ELSE.
		if (f.getName().equalsIgnoreCase("CASE"))
		{
			sb.append("CASE");
			if (args.get(0) != null)
			{
				sb.append(' ');
				writeExpression(args.get(0), 0);
			}
			for (int i = 1; i + 1 < args.size(); i += 2)
			{
				sb.append(" WHEN ");
				writeExpression(args.get(i), 0);
				sb.append(" THEN ");
				writeExpression(args.get(i + 1), 0);
			}
			if (args.size() % 2 == 0 && args.get(args.size() - 1) != null)
			{
				sb.append(" ELSE ");
				writeExpression(args.get(args.size() - 1), 0);
			}
			sb.append(" END");
			return;
		}
		// Only a two-argument CAST whose second argument is a literal takes the "CAST(x AS type)"
		// form, with that literal's text as the type; any other CAST is written as an ordinary
		// call.
		if (f.getName().equalsIgnoreCase("CAST") && args.size() == 2 && args.get(1) instanceof LiteralExpr)
		{
			sb.append("CAST(");
			writeExpression(args.get(0), 0);
			sb.append(" AS ").append(args.get(1).getLiteral().getString("")).append(')');
			return;
		}
		sb.append(f.getName()).append('(');
		sb.append(f.isDistinct() ? "DISTINCT " : "");
		writeList(args);
		sb.append(')');
		OverClause over = f.getOver();
		if (over != null)
		{
			sb.append(" OVER (");
			if (!over.getPartitionBy().isEmpty())
			{
				sb.append("PARTITION BY ");
				writeList(over.getPartitionBy());
				sb.append(over.getOrderBy().isEmpty() ? "" : " ");
			}
			if (!over.getOrderBy().isEmpty())
			{
				sb.append("ORDER BY ");
				writeOrderItems(over.getOrderBy());
			}
			FrameSpec frame = over.getFrame();
			if (frame != null)
			{
				// A frame is always written as RANGE; a missing start becomes UNBOUNDED PRECEDING
				// and a missing end UNBOUNDED FOLLOWING.
				sb.append(" RANGE BETWEEN ").append(frameBound(frame.getStart(), "PRECEDING"));
				sb.append(" AND ").append(frameBound(frame.getEnd(), "FOLLOWING"));
			}
			sb.append(')');
		}
	}

	/**
	 * A bound of a time frame as the parser reads it (in UTC), UNBOUNDED when open.
	 */
	private static String frameBound(DateValue bound, String open)
	{
		// A unit of 1 selects the date-only pattern; any other unit writes the date, the time and
		// fractions of a second.
		return bound == null ? "UNBOUNDED " + open : "'" + bound.format(bound.getUnit() == 1 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss.fff") + "'";
	}

	/**
	 * Appends a name, quoted when it is no plain word or is a reserved word.
	 */
	private void appendName(String name)
	{
		sb.append(PLAIN_NAME.matcher(name).matches() && !ClauseParser.isReserved(name) ? name : dialect.getQuoter().quote(name));
	}

	private void appendQualified(String... parts)
	{
		boolean first = true;
		for (String part : parts)
		{
			if (part != null)
			{
				// Null parts are skipped without leaving a dot, so (null, "dbo", "T") gives
				// "dbo.T".
				sb.append(first ? "" : ".");
				appendName(part);
				first = false;
			}
		}
	}

	/**
	 * Appends a catalog.schema.name text part by part.
	 */
	private void appendQualified(String qualifiedName)
	{
		// The text is split at every dot, and each piece is checked and quoted on its own.
		appendQualified(qualifiedName.split("\\."));
	}

	/**
	 * The text of select items, each with its alias, separated by commas. A column qualified with
	 * a FROM table is written with the table's alias.
	 */
	public String writeItems(SyntaxItemList<SelectItem> items)
	{
		// Writes the items as writeSelect does, but in a separate writer, so this writer's buffer
		// is left untouched.
		SqlWriter w = new SqlWriter(dialect);
		for (int i = 0; i < items.size(); i++)
		{
			w.sb.append(i > 0 ? ", " : "");
			w.writeExpression(items.get(i), 0);
			if (items.get(i).getAlias() != null)
			{
				w.sb.append(" AS ");
				w.appendName(items.get(i).getAlias());
			}
		}
		return w.getSql();
	}

	/**
	 * The text of table hints as they follow a table: " WITH (hints)".
	 */
	public String writeHint(TableHint hint)
	{
		return " WITH (" + hint.getText() + ")";
	}

	/**
	 * The text of a FROM table with its joins.
	 */
	public String writeColumn(ColumnRef table)
	{
		SqlWriter w = new SqlWriter(dialect);
		w.writeTableRef(table);
		return w.getSql();
	}
}
