/*
 * Parses SQL by recursive descent over a SqlTokenizer. Each method consumes its construct with
 * accept or expect and calls lower levels for its parts. Precedence runs OR, AND, NOT, predicate,
 * additive, multiplicative, unary, primary. parseQuery reads a whole query and recurses for CTEs,
 * parenthesized terms, subqueries and IN lists. parseTableRef builds FROM entries and their joins.
 * The tokenizer is the only shared state: every method leaves it on the first token it did not
 * use, and errors come from tokens.error.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Reads the clauses of SQL statements from the token stream into the syntax tree: queries
 * (WITH, SELECT, UNION, ORDER BY, LIMIT), FROM tables and joins, and expressions.
 */
public class ClauseParser
{
	/**
	 * These words end an unquoted alias and cannot start a primary expression. For example, in
	 * "SELECT a FROM t", FROM is not taken as the alias of a.
	 */
	private static final HashSet<String> RESERVED = new HashSet<String>(Arrays.asList("SELECT", "FROM", "WHERE",
		"GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET", "FETCH", "UNION", "EXCEPT", "INTERSECT", "JOIN", "INNER",
		"LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "NATURAL", "APPLY", "ON", "AND", "OR", "NOT", "IN", "IS", "LIKE",
		"BETWEEN", "EXISTS", "CASE", "WHEN", "THEN", "ELSE", "END", "AS", "PIVOT", "UNPIVOT", "FOR", "OPTION",
		"WITH", "INTO", "VALUES", "SET", "ASC", "DESC", "DISTINCT", "TOP", "OVER", "NULL"));

	static boolean isReserved(String word)
	{
		// Matching ignores case because the word is upper-cased first.
		return RESERVED.contains(word.toUpperCase());
	}

	/**
	 * Reads ( query ) after WHERE EXISTS.
	 */
	public static RowSource parseExistsQuery(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		// The caller has already consumed EXISTS. The query may itself carry WITH, UNION, ORDER BY
		// and limits.
		tokens.expect("(");
		RowSource query = parseQuery(tokens, dialect);
		tokens.expect(")");
		return query;
	}

	/**
	 * Reads an optional WHERE condition; null when there is none.
	 */
	public static Expression parseWhere(SqlTokenizer tokens, SqlVisitor statement) throws XPathException
	{
		// A bare value after WHERE is turned into value = TRUE by condition.
		return tokens.accept("WHERE") ? condition(parseExpression(tokens, statement.getDialect())) : null;
	}

	/**
	 * Reads an optional LIMIT n [OFFSET m]; null when there is none.
	 */
	public static LimitClause parseLimit(SqlTokenizer tokens, SqlVisitor statement) throws XPathException
	{
		// Unlike parseRowLimit, this accepts only LIMIT n [OFFSET m], not the comma or FETCH
		// forms.
		if (!tokens.accept("LIMIT"))
		{
			return null;
		}
		Expression limit = parseExpression(tokens, statement.getDialect());
		Expression offset = tokens.accept("OFFSET") ? parseExpression(tokens, statement.getDialect()) : null;
		return new LimitClause(limit, offset);
	}

	/**
	 * Checks that the statement ends here: at the end of the text or at a semicolon.
	 */
	public static void finishStatement(SqlVisitor statement, SqlTokenizer tokens) throws XPathException
	{
		// The semicolon is only peeked, not consumed, so the caller can go on to a following
		// statement.
		Token t = tokens.peek();
		if (!t.isEnd() && !t.is(";"))
		{
			throw tokens.error("Unexpected " + t.describe() + " at position " + t.getPosition() + ".");
		}
	}

	/**
	 * Reads [WITH ...] query [UNION [ALL] query ...] [ORDER BY ...] [LIMIT/OFFSET/FETCH] [OPTION (...)].
	 */
	public static RowSource parseQuery(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		SyntaxItemList<CommonTableExpression> ctes = new SyntaxItemList<CommonTableExpression>();
		// CTEs are collected first but attached only at the end, once the final query object,
		// possibly a UnionSource, is known.
		if (tokens.accept("WITH"))
		{
			do
			{
				String name = NameParser.parseIdentifier(tokens);
				ArrayList<String> columns = null;
				if (tokens.accept("("))
				{
					// parseNames also consumes the closing parenthesis of the column list.
					columns = new ArrayList<String>(parseNames(tokens));
				}
				tokens.expect("AS");
				tokens.expect("(");
				// Each CTE body is a full query, so it may have its own WITH, UNION and ORDER BY.
				RowSource query = parseQuery(tokens, dialect);
				tokens.expect(")");
				ctes.add(new CommonTableExpression(name, columns, query));
			}
			while (tokens.accept(","));
		}
		RowSource query = parseQueryTerm(tokens, dialect);
		// Unions nest to the left. For example, A UNION B UNION ALL C becomes
		// UnionSource(UnionSource(A, B, false), C, true). UNION DISTINCT is read the same as plain
		// UNION.
		while (tokens.accept("UNION"))
		{
			boolean all = tokens.accept("ALL");
			if (!all)
			{
				tokens.accept("DISTINCT");
			}
			query = new UnionSource(query, parseQueryTerm(tokens, dialect), all);
		}
		// ORDER BY and the row limits attach to the outermost query, which is the whole union when
		// there is one.
		if (tokens.accept("ORDER"))
		{
			tokens.expect("BY");
			query.setOrderBy(parseOrderItems(tokens, dialect));
		}
		parseRowLimit(tokens, dialect, query);
		if (tokens.accept("OPTION"))
		{
			tokens.expect("(");
			// Each hint is its tokens joined with single spaces up to a comma or ")". For example,
			// OPTION (MAXDOP 1, RECOMPILE) adds "MAXDOP 1" and "RECOMPILE".
			do
			{
				StringBuilder hint = new StringBuilder();
				while (!tokens.peek().is(",") && !tokens.peek().is(")") && !tokens.peek().isEnd())
				{
					hint.append(hint.length() > 0 ? " " : "").append(tokens.next().getText());
				}
				query.getOptions().add(hint.toString());
			}
			while (tokens.accept(","));
			tokens.expect(")");
		}
		query.getCommonTableExpressions().addAll(ctes);
		return query;
	}

	private static RowSource parseQueryTerm(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		// A parenthesized term goes back to parseQuery, so (SELECT ... ORDER BY ... LIMIT n) keeps
		// its own order and limit inside a union.
		if (tokens.accept("("))
		{
			RowSource query = parseQuery(tokens, dialect);
			tokens.expect(")");
			return query;
		}
		return parseSelect(tokens, dialect);
	}

	private static void parseRowLimit(SqlTokenizer tokens, SqlDialect dialect, RowSource query) throws XPathException
	{
		if (tokens.accept("LIMIT"))
		{
			Expression first = parseExpression(tokens, dialect);
			// In the comma form, the offset comes first. For example, LIMIT 10, 5 sets offset 10
			// and limit 5.
			if (tokens.accept(","))
			{
				query.setOffset(first);
				query.setLimit(parseExpression(tokens, dialect));
			}
			else
			{
				query.setLimit(first);
				if (tokens.accept("OFFSET"))
				{
					query.setOffset(parseExpression(tokens, dialect));
				}
			}
		}
		else if (tokens.accept("OFFSET"))
		{
			query.setOffset(parseExpression(tokens, dialect));
			// ROW or ROWS after the OFFSET count is optional. Inside FETCH, FIRST or NEXT and ROW
			// or ROWS are required, followed by ONLY.
			if (!tokens.accept("ROWS"))
			{
				tokens.accept("ROW");
			}
			if (tokens.accept("FETCH"))
			{
				if (!tokens.accept("FIRST"))
				{
					tokens.expect("NEXT");
				}
				query.setLimit(parseExpression(tokens, dialect));
				if (!tokens.accept("ROWS"))
				{
					tokens.expect("ROW");
				}
				tokens.expect("ONLY");
			}
		}
	}

	private static SelectStatement parseSelect(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		tokens.expect("SELECT");
		SelectStatement select = new SelectStatement(dialect);
		if (tokens.accept("DISTINCT"))
		{
			select.setDistinct(true);
		}
		else
		{
			tokens.accept("ALL");
		}
		if (tokens.accept("TOP"))
		{
			// Only a unary is read, so in SELECT TOP 10 * FROM t the star is not taken as
			// multiplication and is left as the first select item.
			select.setLimit(parseUnary(tokens, dialect));
		}
		do
		{
			select.items().add(parseSelectItem(tokens, dialect));
		}
		while (tokens.accept(","));
		// Each comma-separated FROM entry is a separate parseTableRef, which may itself be a join
		// chain.
		if (tokens.accept("FROM"))
		{
			do
			{
				select.getTables().add(parseTableRef(tokens, dialect));
			}
			while (tokens.accept(","));
		}
		if (tokens.accept("WHERE"))
		{
			// WHERE, GROUP BY and HAVING are recognised only in this order.
			select.setCondition(condition(parseExpression(tokens, dialect)));
		}
		if (tokens.accept("GROUP"))
		{
			tokens.expect("BY");
			SyntaxItemList<Expression> groupBy = new SyntaxItemList<Expression>();
			do
			{
				groupBy.add(parseExpression(tokens, dialect));
			}
			while (tokens.accept(","));
			select.setGroupBy(groupBy);
		}
		if (tokens.accept("HAVING"))
		{
			select.setHaving(condition(parseExpression(tokens, dialect)));
		}
		return select;
	}

	private static SelectItem parseSelectItem(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		Expression e = parseExpression(tokens, dialect);
		String alias = parseAlias(tokens, true);
		// A column or function without its own alias takes the alias directly. An unaliased star
		// stays as it is. Anything else, including an aliased star or an expression, is wrapped in
		// a NegatedExpr that carries the alias.
		if (e instanceof SelectItem && !(e instanceof StarItem) && ((SelectItem) e).getAlias() == null)
		{
			((SelectItem) e).setAlias(alias);
			return (SelectItem) e;
		}
		if (e instanceof StarItem && alias == null)
		{
			return (SelectItem) e;
		}
		return new NegatedExpr(e, alias);
	}

	/**
	 * Reads [AS] alias; a word counts as an alias only when it is no reserved word.
	 */
	private static String parseAlias(SqlTokenizer tokens, boolean allowString) throws XPathException
	{
		if (tokens.accept("AS"))
		{
			// Only after AS may a select item's alias be a string literal, as in AS 'Total'. Table
			// aliases pass allowString false.
			if (allowString && tokens.peek().getKind() == Token.Kind.STRING)
			{
				return tokens.next().getText();
			}
			return NameParser.parseIdentifier(tokens);
		}
		Token t = tokens.peek();
		// Without AS, a quoted name or an unreserved word is taken as the alias. For example,
		// "SELECT a b" aliases a as b.
		if (t.getKind() == Token.Kind.QUOTED || (t.getKind() == Token.Kind.WORD && !isReserved(t.getText())))
		{
			return tokens.next().getText();
		}
		return null;
	}

	/**
	 * The caller has already consumed "("; this method consumes the ")".
	 */
	private static SyntaxItemList<String> parseNames(SqlTokenizer tokens) throws XPathException
	{
		SyntaxItemList<String> names = new SyntaxItemList<String>();
		do
		{
			names.add(NameParser.parseIdentifier(tokens));
		}
		while (tokens.accept(","));
		tokens.expect(")");
		return names;
	}

	static SyntaxItemList<OrderItem> parseOrderItems(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		SyntaxItemList<OrderItem> items = new SyntaxItemList<OrderItem>();
		do
		{
			Expression e = parseExpression(tokens, dialect);
			SortDirection direction = SortDirection.Asc;
			if (tokens.accept("DESC"))
			{
				direction = SortDirection.Desc;
			}
			else
			{
				tokens.accept("ASC");
			}
			// Without NULLS FIRST or LAST, nulls sort first for ASC and last for DESC.
			// defaultNullOrder records whether that default was used. For example, x DESC NULLS
			// FIRST gives Desc, nullsFirst true, defaultNullOrder false.
			boolean nullsFirst = direction == SortDirection.Asc;
			boolean defaultNullOrder = true;
			if (tokens.peek().is("NULLS"))
			{
				tokens.next();
				nullsFirst = tokens.accept("FIRST");
				if (!nullsFirst)
				{
					tokens.expect("LAST");
				}
				defaultNullOrder = false;
			}
			items.add(new OrderItem(e, direction, nullsFirst, defaultNullOrder));
		}
		while (tokens.accept(","));
		return items;
	}

	/**
	 * Reads one comma-separated entry of FROM: a table and the tables joined to it.
	 */
	static ColumnRef parseTableRef(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		ArrayList<ColumnRef.Builder> tables = new ArrayList<ColumnRef.Builder>();
		ArrayList<JoinType> types = new ArrayList<JoinType>();
		ArrayList<Condition> conditions = new ArrayList<Condition>();
		tables.add(parseTablePrimary(tokens, dialect));
		JoinType type;
		while ((type = parseJoinType(tokens)) != null)
		{
			tables.add(parseTablePrimary(tokens, dialect));
			types.add(type);
			// Only INNER, LEFT, RIGHT and FULL require ON. CROSS, CROSS APPLY and NATURAL store a
			// null condition.
			boolean needsOn = type == JoinType.INNER || type == JoinType.LEFT || type == JoinType.RIGHT || type == JoinType.FULL;
			Condition condition = null;
			if (needsOn)
			{
				tokens.expect("ON");
				condition = parseCondition(tokens, dialect);
			}
			conditions.add(condition);
		}
		// The chain is built from the right, so each table holds the join to everything after it.
		// For example, t1 JOIN t2 ON c1 JOIN t3 ON c2 becomes t1.join(INNER, t2.join(INNER, t3,
		// c2), c1).
		ColumnRef result = tables.get(tables.size() - 1).build();
		for (int i = tables.size() - 2; i >= 0; i--)
		{
			result = tables.get(i).join(new JoinSpec(types.get(i), result, conditions.get(i))).build();
		}
		return result;
	}

	/**
	 * Returns null when the next tokens start no join, which ends the loop in parseTableRef. A
	 * bare JOIN means INNER.
	 */
	private static JoinType parseJoinType(SqlTokenizer tokens) throws XPathException
	{
		if (tokens.accept("JOIN"))
		{
			return JoinType.INNER;
		}
		if (tokens.accept("INNER"))
		{
			tokens.expect("JOIN");
			return JoinType.INNER;
		}
		for (JoinType outer : new JoinType[] { JoinType.LEFT, JoinType.RIGHT, JoinType.FULL })
		{
			// The enum names double as keywords, and OUTER is optional, so LEFT JOIN and LEFT
			// OUTER JOIN read the same.
			if (tokens.accept(outer.name()))
			{
				tokens.accept("OUTER");
				tokens.expect("JOIN");
				return outer;
			}
		}
		if (tokens.accept("CROSS"))
		{
			if (tokens.accept("APPLY"))
			{
				return JoinType.CROSS_APPLY;
			}
			tokens.expect("JOIN");
			return JoinType.CROSS;
		}
		if (tokens.accept("NATURAL"))
		{
			tokens.accept("INNER");
			tokens.expect("JOIN");
			return JoinType.NATURAL;
		}
		return null;
	}

	private static ColumnRef.Builder parseTablePrimary(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		ColumnRef.Builder table;
		if (tokens.accept("("))
		{
			// After "(", a query start makes a derived table. Anything else is a parenthesized
			// join group, read by recursing into parseTableRef.
			if (startsQuery(tokens))
			{
				table = ColumnRef.ofSource(parseQuery(tokens, dialect));
			}
			else
			{
				table = ColumnRef.named(null).nested(parseTableRef(tokens, dialect));
			}
			tokens.expect(")");
		}
		else
		{
			ColumnRef name = NameParser.parseName(tokens, dialect);
			if (name.getName() == null)
			{
				throw tokens.error("Expected a table name but the statement ended prematurely.");
			}
			table = ColumnRef.of(name.getCatalog(), name.getSchema(), name.getName());
			// A name followed by "(" is a table-valued function call, kept with its qualified
			// name.
			if (tokens.peek().is("("))
			{
				table.function(parseFunction(tokens, dialect, name.getQualifiedName()));
			}
		}
		table.alias(parseAlias(tokens, false));
		if (tokens.peek().is("PIVOT") || tokens.peek().is("UNPIVOT"))
		{
			// next() consumes PIVOT or UNPIVOT while testing which it is.
			PivotType type = tokens.next().is("PIVOT") ? PivotType.PIVOT : PivotType.UNPIVOT;
			tokens.expect("(");
			Expression aggregate = parseExpression(tokens, dialect);
			// PIVOT needs an aggregate FunctionItem, as in PIVOT (SUM(x) FOR k IN (a, b)). UNPIVOT
			// needs a plain value column, so a function there is rejected as well.
			if (!(aggregate instanceof SelectItem) || (type == PivotType.PIVOT) != (aggregate instanceof FunctionItem))
			{
				throw tokens.error(type == PivotType.PIVOT ? "PIVOT requires an aggregate function call." : "UNPIVOT requires a value column.");
			}
			tokens.expect("FOR");
			Expression column = parsePrimary(tokens, dialect);
			if (!(column instanceof ColumnExpr))
			{
				throw tokens.error("Expected a column after FOR.");
			}
			tokens.expect("IN");
			tokens.expect("(");
			// the values are items: a PIVOT names its columns by their aliases
			SyntaxItemList<Expression> values = new SyntaxItemList<Expression>();
			do
			{
				values.add(parseSelectItem(tokens, dialect));
			}
			while (tokens.accept(","));
			tokens.expect(")");
			tokens.expect(")");
			table.pivot(new PivotSpec(type, (SelectItem) aggregate, (ColumnExpr) column, values.toArray(new Expression[0])));
			// An alias after the PIVOT clause replaces the one read before it.
			String alias = parseAlias(tokens, false);
			if (alias != null)
			{
				table.alias(alias);
			}
		}
		return table.bound();
	}

	private static boolean startsQuery(SqlTokenizer tokens)
	{
		int i = 0;
		// Looks past any number of extra "(" without consuming them. For example, ((SELECT ...))
		// counts as a query, and the inner parentheses are then read by parseQueryTerm.
		while (tokens.peek(i).is("("))
		{
			i++;
		}
		return tokens.peek(i).is("SELECT") || tokens.peek(i).is("WITH");
	}

	/**
	 * Reads an expression that must be a condition.
	 */
	static Condition parseCondition(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		// The start position is taken before parsing so the error points at the expression's first
		// token. Unlike condition, a bare value is rejected here; this is used for JOIN ON.
		int position = tokens.peek().getPosition();
		Expression e = parseExpression(tokens, dialect);
		if (!(e instanceof Condition))
		{
			throw tokens.error("An expression of non-boolean type is used at position " + position + " where a condition is expected.");
		}
		return (Condition) e;
	}

	/**
	 * Reads a condition or value: OR, AND, NOT, predicates, arithmetic.
	 */
	public static Expression parseExpression(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		Expression left = parseAnd(tokens, dialect);
		while (tokens.accept("OR"))
		{
			// Both operands pass through condition, so a OR b AND c becomes Or(a = TRUE, And(b =
			// TRUE, c = TRUE)) when a, b and c are plain values.
			left = new BinaryExpr(condition(left), LogicalOperator.Or, condition(parseAnd(tokens, dialect)));
		}
		return left;
	}

	/**
	 * A value where a condition stands (WHERE Active, CONTAINS(Email, 'x') AND ...) as the
	 * condition value = TRUE; a condition as it is.
	 */
	private static Expression condition(Expression e)
	{
		// For example, WHERE Active becomes Active = TRUE.
		return e instanceof Condition ? e : new BinaryCondition(e, Operator.EQUAL, new LiteralExpr(ValueType.BOOLEAN, "true"));
	}

	private static Expression parseAnd(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		Expression left = parseNot(tokens, dialect);
		while (tokens.accept("AND"))
		{
			left = new BinaryExpr(condition(left), LogicalOperator.And, condition(parseNot(tokens, dialect)));
		}
		return left;
	}

	private static Expression parseNot(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		if (tokens.accept("NOT"))
		{
			// Reads NOT recursively, so NOT NOT x nests two UnaryExprs. The operand is not passed
			// through condition.
			return new UnaryExpr(parseNot(tokens, dialect));
		}
		return parsePredicate(tokens, dialect);
	}

	private static Expression parsePredicate(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		if (tokens.accept("EXISTS"))
		{
			return new SubqueryCondition(parseExistsQuery(tokens, dialect));
		}
		Expression left = parseAdditive(tokens, dialect);
		Token t = tokens.peek();
		Operator comparison = null;
		// Only symbol tokens can be comparisons, and one comparison is read with an additive on
		// each side.
		if (t.getKind() == Token.Kind.SYMBOL)
		{
			String s = t.getText();
			comparison = s.equals("=") ? Operator.EQUAL : s.equals("<>") || s.equals("!=") ? Operator.NOT_EQUAL
				: s.equals(">") ? Operator.BIGGER : s.equals(">=") ? Operator.BIGGER_EQUAL : s.equals("<") ? Operator.SMALLER
				: s.equals("<=") ? Operator.SMALLER_EQUAL : null;
		}
		if (comparison != null)
		{
			tokens.next();
			return new BinaryCondition(left, comparison, parseAdditive(tokens, dialect));
		}
		// NOT is taken here only when IN, LIKE or BETWEEN follows. A leading NOT has already been
		// handled by parseNot.
		boolean not = t.is("NOT") && (tokens.peek(1).is("IN") || tokens.peek(1).is("LIKE") || tokens.peek(1).is("BETWEEN"));
		if (not)
		{
			tokens.next();
		}
		if (tokens.accept("IN"))
		{
			tokens.expect("(");
			Expression right;
			if (startsQuery(tokens))
			{
				// A subquery becomes a ParameterExpr, and a value list becomes an ArrayExpr. For
				// example, x NOT IN (1, 2) gives NOT_IN with ArrayExpr[1, 2].
				right = new ParameterExpr(parseQuery(tokens, dialect));
			}
			else
			{
				right = new ArrayExpr(parseExpressions(tokens, dialect).toArray(new Expression[0]));
			}
			tokens.expect(")");
			return new BinaryCondition(left, not ? Operator.NOT_IN : Operator.IN, right);
		}
		Expression result = null;
		if (tokens.accept("LIKE"))
		{
			result = new BinaryCondition(left, Operator.LIKE, parseAdditive(tokens, dialect));
		}
		else if (tokens.accept("BETWEEN"))
		{
			// The bounds are additives, so the AND between them is not read as a logical AND. For
			// example, x BETWEEN 1 AND 5 becomes x >= 1 AND x <= 5, with the second comparison
			// built on Expression.copy(left).
			Expression low = parseAdditive(tokens, dialect);
			tokens.expect("AND");
			Expression high = parseAdditive(tokens, dialect);
			result = new BinaryExpr(new BinaryCondition(left, Operator.BIGGER_EQUAL, low), LogicalOperator.And,
				new BinaryCondition(Expression.copy(left), Operator.SMALLER_EQUAL, high));
		}
		else if (tokens.accept("IS"))
		{
			boolean isNot = tokens.accept("NOT");
			if (tokens.accept("NULL"))
			{
				// IS [NOT] NULL, IS [NOT] TRUE/FALSE and IS [NOT] DISTINCT FROM each return at
				// once. Any other word after IS fails at the DISTINCT expect.
				return new BinaryCondition(left, isNot ? Operator.IS_NOT : Operator.IS, new LiteralExpr(AggregateRef.nullValue()));
			}
			if (tokens.peek().is("TRUE") || tokens.peek().is("FALSE"))
			{
				return new BinaryCondition(left, isNot ? Operator.IS_NOT : Operator.IS, new LiteralExpr(ValueType.BOOLEAN, tokens.next().getText().toLowerCase()));
			}
			tokens.expect("DISTINCT");
			tokens.expect("FROM");
			return new BinaryCondition(left, isNot ? Operator.NOT_DISTINCT_FROM : Operator.DISTINCT_FROM, parseAdditive(tokens, dialect));
		}
		if (result == null)
		{
			// With no predicate, the plain value is returned, and callers that need a condition
			// wrap it.
			return left;
		}
		return not ? new UnaryExpr(result) : result;
	}

	private static Expression parseAdditive(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		Expression left = parseMultiplicative(tokens, dialect);
		while (true)
		{
			// +, -, || and & share one level and group to the left. For example, a - b - c is (a -
			// b) - c.
			ArithmeticOperator op = tokens.peek().is("+") ? ArithmeticOperator.PLUS : tokens.peek().is("-") ? ArithmeticOperator.MINUS
				: tokens.peek().is("||") ? ArithmeticOperator.CONCAT : tokens.peek().is("&") ? ArithmeticOperator.BitwiseAND : null;
			if (op == null)
			{
				return left;
			}
			tokens.next();
			left = new BinaryExpression(op, left, parseMultiplicative(tokens, dialect));
		}
	}

	private static Expression parseMultiplicative(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		Expression left = parseUnary(tokens, dialect);
		while (true)
		{
			// *, / and % bind tighter than the additive operators. For example, a + b * c is a +
			// (b * c).
			ArithmeticOperator op = tokens.peek().is("*") ? ArithmeticOperator.MULTIPLY : tokens.peek().is("/") ? ArithmeticOperator.DIVIDE
				: tokens.peek().is("%") ? ArithmeticOperator.MODULUS : null;
			if (op == null)
			{
				return left;
			}
			tokens.next();
			left = new BinaryExpression(op, left, parseUnary(tokens, dialect));
		}
	}

	private static Expression parseUnary(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		if (tokens.accept("-"))
		{
			Expression operand = parseUnary(tokens, dialect);
			AggregateRef value = operand.getLiteral();
			// A minus before a numeric literal is folded into the literal's text. For example, -5
			// gives "-5", and - -5 gives "5". Any other operand becomes 0 - operand.
			if (value != null && value.getType() == ValueType.NUMBER)
			{
				String text = value.getString("");
				return new LiteralExpr(ValueType.NUMBER, text.startsWith("-") ? text.substring(1) : "-" + text);
			}
			return new BinaryExpression(ArithmeticOperator.MINUS, new LiteralExpr(ValueType.NUMBER, "0"), operand);
		}
		if (tokens.accept("+"))
		{
			return parseUnary(tokens, dialect);
		}
		return parsePrimary(tokens, dialect);
	}

	private static Expression parsePrimary(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		Token t = tokens.peek();
		switch (t.getKind())
		{
			case NUMBER:
				return new LiteralExpr(ValueType.NUMBER, tokens.next().getText());
			case STRING:
				return new LiteralExpr(ValueType.STRING, tokens.next().getText());
			case PARAMETER:
				LiteralExpr parameter = new LiteralExpr(tokens.next().getText());
				// A positional "?" gets the next index from the tokenizer, while named parameters
				// keep only their name.
				if (parameter.getName().equals("?"))
				{
					parameter.position = tokens.nextParameter();
				}
				return parameter;
			case SYMBOL:
				if (tokens.accept("*"))
				{
					return new StarItem();
				}
				if (tokens.accept("("))
				{
					if (startsQuery(tokens))
					{
						RowSource query = parseQuery(tokens, dialect);
						tokens.expect(")");
						return new ParameterExpr(query);
					}
					SyntaxItemList<Expression> list = parseExpressions(tokens, dialect);
					tokens.expect(")");
					// A single expression in parentheses is just grouping. Several make a row
					// value ArrayExpr, and a query makes a ParameterExpr.
					return list.size() == 1 ? list.get(0) : new ArrayExpr(list.toArray(new Expression[0]));
				}
				break;
			case WORD:
				String word = t.getText().toUpperCase();
				if (word.equals("NULL"))
				{
					tokens.next();
					return new LiteralExpr(AggregateRef.nullValue());
				}
				if (word.equals("TRUE") || word.equals("FALSE"))
				{
					return new LiteralExpr(ValueType.BOOLEAN, tokens.next().getText().toLowerCase());
				}
				if (word.equals("CASE"))
				{
					return parseCase(tokens, dialect);
				}
				// CAST is treated as a cast only when "(" follows, so it can still be a column
				// name.
				if (word.equals("CAST") && tokens.peek(1).is("("))
				{
					return parseCast(tokens, dialect);
				}
				if (word.equals("INTERVAL"))
				{
					return parseInterval(tokens, dialect);
				}
				// Reserved words stop here with an error, except LEFT( and RIGHT(, which are read
				// as function calls.
				if (isReserved(word) && !((word.equals("LEFT") || word.equals("RIGHT")) && tokens.peek(1).is("(")))
				{
					break;
				}
				return parseNamed(tokens, dialect);
			case QUOTED:
				return parseNamed(tokens, dialect);
			default:
				break;
		}
		// Reached for a symbol other than * or (, a reserved word, or the end of the text.
		throw tokens.error(t.isEnd() ? "The statement ended prematurely." : "Unexpected " + t.describe() + " at position " + t.getPosition() + ".");
	}

	/**
	 * Reads a column (a.b.c), a qualified star (t.*) or a function call (name(...)).
	 */
	private static Expression parseNamed(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		ArrayList<String> parts = new ArrayList<String>();
		parts.add(tokens.next().getText());
		while (tokens.accept("."))
		{
			// t.* becomes a StarItem qualified by every part before the star.
			if (tokens.accept("*"))
			{
				return new StarItem(qualifier(parts, parts.size()));
			}
			parts.add(NameParser.parseIdentifier(tokens));
		}
		if (tokens.peek().is("("))
		{
			// The parts are joined with dots into the function name. For example, dbo.fn(x) is
			// called "dbo.fn".
			StringBuilder name = new StringBuilder();
			for (String part : parts)
			{
				name.append(name.length() > 0 ? "." : "").append(part);
			}
			return parseFunction(tokens, dialect, name.toString());
		}
		// The last part is the column, and the parts before it form its table qualifier. For
		// example, s.t.c gives column c of table t in schema s.
		return new ColumnExpr(parts.size() > 1 ? qualifier(parts, parts.size() - 1) : null, parts.get(parts.size() - 1));
	}

	private static ColumnRef qualifier(ArrayList<String> parts, int count)
	{
		if (count > 3)
		{
			count = 3;
		}
		// Counting back from the last used part, the parts give table, schema and catalog, and at
		// most three are used. For example, [db, s, t] gives catalog db, schema s, name t, while
		// [s, t] gives schema s, name t.
		return ColumnRef.of(count == 3 ? parts.get(0) : null, count >= 2 ? parts.get(count - 2) : null, parts.get(count - 1)).build();
	}

	private static FunctionItem parseFunction(SqlTokenizer tokens, SqlDialect dialect, String name) throws XPathException
	{
		tokens.expect("(");
		boolean distinct = tokens.accept("DISTINCT");
		if (!distinct)
		{
			tokens.accept("ALL");
		}
		// An empty argument list is allowed, as in NOW(). COUNT(*) reaches parsePrimary and gets a
		// StarItem argument.
		SyntaxItemList<Expression> arguments = tokens.peek().is(")") ? new SyntaxItemList<Expression>() : parseExpressions(tokens, dialect);
		tokens.expect(")");
		OverClause over = null;
		if (tokens.accept("OVER"))
		{
			tokens.expect("(");
			SyntaxItemList<Expression> partitionBy = null;
			SyntaxItemList<OrderItem> orderBy = null;
			if (tokens.accept("PARTITION"))
			{
				tokens.expect("BY");
				partitionBy = parseExpressions(tokens, dialect);
			}
			if (tokens.accept("ORDER"))
			{
				tokens.expect("BY");
				orderBy = parseOrderItems(tokens, dialect);
			}
			// RANGE is read only after an ORDER BY. Without an ORDER BY, the next expect(")")
			// rejects it.
			FrameSpec frame = orderBy != null && tokens.accept("RANGE") ? parseFrame(tokens, orderBy) : null;
			tokens.expect(")");
			over = new OverClause(partitionBy, orderBy, frame);
		}
		return new FunctionItem(name, null, arguments, distinct, over);
	}

	/**
	 * Reads BETWEEN bound AND bound after RANGE: the time frame over the ORDER BY columns, the first
	 * the column of a row's start, the last that of its end. A bound is a date or date and time in
	 * quotes, or UNBOUNDED PRECEDING / FOLLOWING for a frame open on that side.
	 */
	private static FrameSpec parseFrame(SqlTokenizer tokens, SyntaxItemList<OrderItem> orderBy) throws XPathException
	{
		// With a single ORDER BY item, first and last are the same column. The frame's table comes
		// from the first item.
		Expression first = orderBy.get(0).getExpression();
		Expression last = orderBy.get(orderBy.size() - 1).getExpression();
		if (!(first instanceof ColumnExpr) || !(last instanceof ColumnExpr))
		{
			throw tokens.error("A RANGE frame requires the ORDER BY to name the columns of the time frame.");
		}
		tokens.expect("BETWEEN");
		DateValue start = parseFrameBound(tokens, "PRECEDING");
		tokens.expect("AND");
		DateValue end = parseFrameBound(tokens, "FOLLOWING");
		return new FrameSpec(((ColumnExpr) first).getTableRef(), ((ColumnExpr) first).getName(), ((ColumnExpr) last).getName(), start, end);
	}

	private static DateValue parseFrameBound(SqlTokenizer tokens, String open) throws XPathException
	{
		if (tokens.accept("UNBOUNDED"))
		{
			// An open start must say PRECEDING, and an open end must say FOLLOWING.
			tokens.expect(open);
			return null;
		}
		// The token is consumed before it is checked. A non-string token and a string that
		// DateValue.parse rejects give the same error.
		Token t = tokens.next();
		try
		{
			if (t.getKind() == Token.Kind.STRING)
			{
				return DateValue.parse(t.getText(), false, true);
			}
		}
		catch (ConfigException e)
		{
			// not a date: the error below
		}
		throw tokens.error("Expected a date in quotes or UNBOUNDED " + open + " in the RANGE frame.");
	}

	private static SyntaxItemList<Expression> parseExpressions(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		SyntaxItemList<Expression> list = new SyntaxItemList<Expression>();
		do
		{
			list.add(parseExpression(tokens, dialect));
		}
		while (tokens.accept(","));
		return list;
	}

	private static Expression parseCase(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		tokens.expect("CASE");
		SyntaxItemList<Expression> arguments = new SyntaxItemList<Expression>();
		// The arguments are laid out as [operand or null, when1, then1, ..., else or null]. For
		// example, CASE x WHEN 1 THEN 'a' END gives [x, 1, 'a', null], and a searched CASE starts
		// with null.
		arguments.add(tokens.peek().is("WHEN") ? null : parseExpression(tokens, dialect));
		tokens.expect("WHEN");
		do
		{
			arguments.add(parseExpression(tokens, dialect));
			tokens.expect("THEN");
			arguments.add(parseExpression(tokens, dialect));
		}
		while (tokens.accept("WHEN"));
		arguments.add(tokens.accept("ELSE") ? parseExpression(tokens, dialect) : null);
		tokens.expect("END");
		return new FunctionItem("CASE", arguments);
	}

	private static Expression parseCast(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		tokens.expect("CAST");
		tokens.expect("(");
		SyntaxItemList<Expression> arguments = new SyntaxItemList<Expression>();
		arguments.add(parseExpression(tokens, dialect));
		tokens.expect("AS");
		StringBuilder type = new StringBuilder(NameParser.parseIdentifier(tokens));
		if (tokens.accept("("))
		{
			type.append('(');
			while (true)
			{
				Token size = tokens.next();
				if (size.getKind() != Token.Kind.NUMBER && !size.is("MAX"))
				{
					throw tokens.error("Expected a size but found " + size.describe() + ".");
				}
				type.append(size.getText());
				if (!tokens.accept(","))
				{
					break;
				}
				type.append(", ");
			}
			tokens.expect(")");
			type.append(')');
		}
		tokens.expect(")");
		arguments.add(new LiteralExpr(ValueType.STRING, type.toString()));
		return new FunctionItem("CAST", arguments);
	}

	private static Expression parseInterval(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		tokens.expect("INTERVAL");
		// The sign is read before the value, so INTERVAL -'1' DAY gives positive false with the
		// value '1'.
		boolean positive = !tokens.accept("-");
		if (positive)
		{
			tokens.accept("+");
		}
		Expression value = parsePrimary(tokens, dialect);
		IntervalField start = parseIntervalField(tokens);
		IntervalField end = null;
		// TO is read only after a start unit, and a unit must follow it.
		if (start != null && tokens.accept("TO"))
		{
			end = parseIntervalField(tokens);
			if (end == null)
			{
				throw tokens.error("Expected an interval unit but found " + tokens.peek().describe() + ".");
			}
		}
		return new IntervalExpr(positive, value, start, end);
	}

	private static IntervalField parseIntervalField(SqlTokenizer tokens)
	{
		Token t = tokens.peek();
		if (t.getKind() != Token.Kind.WORD)
		{
			return null;
		}
		String word = t.getText().toUpperCase();
		for (IntervalUnit unit : IntervalUnit.values())
		{
			// Matching ignores case and accepts the plural. For example, "days" matches DAY. A
			// word that is no unit is left unconsumed, and null is returned.
			if (word.equals(unit.name()) || word.equals(unit.name() + "S"))
			{
				tokens.next();
				return new IntervalField(unit);
			}
		}
		return null;
	}
}
