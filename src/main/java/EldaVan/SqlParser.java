package EldaVan;

import java.util.ArrayList;

/**
 * A parsed SQL statement: the text, its syntax tree and, when the text could not be parsed, the
 * error (code 393217) in place of the tree. parse never throws for bad SQL; getError tells.
 */
public class SqlParser implements Cloneable
{
	private String sql;
	private SqlDialect dialect;
	private SqlVisitor statement;
	private Exception error;
	private CrudAction action;

	/**
	 * Wraps a syntax tree built or rewritten in code.
	 */
	public SqlParser(SqlVisitor statement)
	{
		this.statement = statement;
		this.dialect = statement.getDialect() != null ? statement.getDialect() : SqlDialect.getDefault();
	}

	/**
	 * A statement whose text is taken as it is, with the tree the parsed query has (or none) and
	 * what it does.
	 */
	public SqlParser(String sql, ParsedQuery parsed, CrudAction action)
	{
		this.sql = sql;
		this.dialect = SqlDialect.getDefault();
		this.statement = parsed == null ? null : parsed.getStatement();
		this.action = action;
	}

	private SqlParser(String sql, SqlDialect dialect)
	{
		this.sql = sql;
		this.dialect = dialect;
	}

	public static SqlParser parse(String sql)
	{
		return parse(sql, SqlDialect.getDefault());
	}

	/**
	 * Parses one statement; a trailing semicolon is allowed.
	 */
	public static SqlParser parse(String sql, SqlDialect dialect)
	{
		SqlParser parser = new SqlParser(sql, dialect == null ? SqlDialect.getDefault() : dialect);
		try
		{
			SqlTokenizer tokens = new SqlTokenizer(sql);
			parser.statement = parseStatement(tokens, parser.dialect, sql);
			tokens.accept(";");
			if (!tokens.peek().isEnd())
			{
				ClauseParser.finishStatement(parser.statement, tokens);
				throw tokens.error("Only one statement is allowed here; found " + tokens.peek().describe() + ".");
			}
		}
		catch (Exception e)
		{
			parser.statement = null;
			parser.error = e;
		}
		return parser;
	}

	/**
	 * Parses the statements of a text separated by semicolons, each on its own.
	 */
	public static SqlParser[] parseAll(String sql, SqlDialect dialect)
	{
		ArrayList<SqlParser> result = new ArrayList<SqlParser>();
		SqlTokenizer tokens;
		try
		{
			tokens = new SqlTokenizer(sql);
		}
		catch (Exception e)
		{
			return new SqlParser[] { parse(sql, dialect) };
		}
		int start = 0;
		while (true)
		{
			Token t = tokens.next();
			if (t.is(";") || t.isEnd())
			{
				String part = sql.substring(start, t.getPosition()).trim();
				if (part.length() > 0)
				{
					result.add(parse(part, dialect));
				}
				start = t.getPosition() + 1;
				if (t.isEnd())
				{
					break;
				}
			}
		}
		if (result.isEmpty())
		{
			// A text with no statement in it gets one empty statement, which is answered.
			SqlParser empty = new SqlParser(sql, dialect);
			empty.statement = new EmptyStatement(dialect);
			result.add(empty);
		}
		return result.toArray(new SqlParser[0]);
	}

	private static SqlVisitor parseStatement(SqlTokenizer tokens, SqlDialect dialect, String sql) throws Exception
	{
		Token t = tokens.peek();
		if (t.is("SELECT") || t.is("WITH") || t.is("("))
		{
			return ClauseParser.parseQuery(tokens, dialect);
		}
		if (t.is("DELETE"))
		{
			return new DeleteStatement(tokens, dialect);
		}
		if (t.is("CREATE"))
		{
			CreateTableStatement create = new CreateTableStatement(tokens, dialect);
			// Only the header is kept; the column list or view query after it is passed over.
			int depth = 0;
			while (!tokens.peek().isEnd() && !(depth == 0 && tokens.peek().is(";")))
			{
				Token body = tokens.next();
				depth += body.is("(") ? 1 : body.is(")") ? -1 : 0;
			}
			return create;
		}
		if (t.is("EXPLAIN"))
		{
			tokens.next();
			ExplainClause explain = new ExplainClause(dialect);
			if (tokens.accept("ANALYZE"))
			{
				explain.setOption("ANALYZE", "true");
			}
			if (tokens.accept("("))
			{
				do
				{
					String name = NameParser.parseIdentifier(tokens);
					tokens.expect("=");
					explain.setOption(name, tokens.next().getText());
				}
				while (tokens.accept(","));
				tokens.expect(")");
			}
			int start = tokens.peek().getPosition();
			SqlParser query = new SqlParser(null, dialect);
			query.statement = parseStatement(tokens, dialect, sql);
			query.sql = sql.substring(start, tokens.peek().getPosition()).trim();
			explain.setQuery(query);
			return explain;
		}
		if (t.is("ALTER"))
		{
			tokens.next();
			tokens.expect("TABLE");
			AlterStatement alter = new AlterStatement(dialect);
			alter.setTable(NameParser.parseName(tokens, dialect));
			do
			{
				tokens.expect("ADD");
				String name = tokens.accept("CONSTRAINT") ? NameParser.parseIdentifier(tokens) : null;
				String kind;
				if (tokens.accept("PRIMARY"))
				{
					tokens.expect("KEY");
					kind = "PRIMARY KEY";
				}
				else
				{
					tokens.expect("UNIQUE");
					kind = "UNIQUE";
				}
				tokens.expect("(");
				SyntaxItemList<String> columns = new SyntaxItemList<String>();
				do
				{
					columns.add(NameParser.parseIdentifier(tokens));
				}
				while (tokens.accept(","));
				tokens.expect(")");
				alter.getActions().add(new ConstraintAction(new TableConstraint(name, kind, columns)));
			}
			while (tokens.accept(","));
			return alter;
		}
		if (t.is("TRUNCATE"))
		{
			tokens.next();
			tokens.accept("TABLE");
			TruncateClause truncate = new TruncateClause(dialect);
			truncate.setTable(NameParser.parseName(tokens, dialect));
			return truncate;
		}
		if (t.is("INSERT"))
		{
			return parseInsert(tokens, dialect);
		}
		if (t.is("UPDATE"))
		{
			tokens.next();
			UpdateStatement update = new UpdateStatement(dialect);
			update.setTable(NameParser.parseName(tokens, dialect));
			tokens.expect("SET");
			do
			{
				String column = NameParser.parseIdentifier(tokens);
				tokens.expect("=");
				update.getValues().add(new ColumnExpr(column, ClauseParser.parseExpression(tokens, dialect)));
			}
			while (tokens.accept(","));
			update.setCondition(ClauseParser.parseWhere(tokens, update));
			return update;
		}
		if (t.is("SET"))
		{
			return new SetStatement(tokens, dialect);
		}
		if (t.is("USE"))
		{
			tokens.next();
			return new UseStatement(dialect, tokens.accept("NULL") ? "NULL" : NameParser.parseIdentifier(tokens));
		}
		if (t.is("DROP") || t.is("LOAD"))
		{
			// Kept as written: the data source takes neither, so they are refused before they run.
			while (!tokens.peek().isEnd() && !tokens.peek().is(";"))
			{
				tokens.next();
			}
			String text = sql.substring(t.getPosition(), tokens.peek().getPosition()).trim();
			return t.is("DROP") ? new DropStatement(dialect, text) : new LoadDataStatement(dialect, text);
		}
		if (t.is("COMMIT") || t.is("ROLLBACK"))
		{
			return new CommitStatement(dialect, tokens.next().getText());
		}
		if (t.is("SHOW"))
		{
			tokens.next();
			boolean full = tokens.accept("FULL");
			// GLOBAL and SESSION show the same variables: the sessions share the server's.
			if (!tokens.accept("GLOBAL"))
			{
				tokens.accept("SESSION");
			}
			int kind = tokens.accept("DATABASES") || tokens.accept("SCHEMAS") ? ShowClause.DATABASES
				: tokens.accept("COLUMNS") || tokens.accept("FIELDS") ? ShowClause.COLUMNS : tokens.accept("VARIABLES") ? ShowClause.VARIABLES
				: tokens.accept("STATUS") ? ShowClause.STATUS : tokens.accept("PROCESSLIST") ? ShowClause.PROCESSLIST
				: tokens.expect("TABLES") != null ? ShowClause.TABLES : 0;
			ColumnRef table = kind == ShowClause.COLUMNS && (tokens.accept("FROM") || tokens.expect("IN") != null) ? NameParser.parseName(tokens, dialect) : null;
			String database = (kind == ShowClause.TABLES || kind == ShowClause.COLUMNS) && (tokens.accept("FROM") || tokens.accept("IN"))
				? NameParser.parseIdentifier(tokens) : table != null ? table.getSchema() : null;
			ShowClause show = new ShowClause(dialect, kind, database, full, tokens.accept("LIKE") ? tokens.next().getText() : null);
			if (table != null)
			{
				// The table, qualified with its database, tells which database the statement is for.
				show.setTable(ColumnRef.of(null, database, table.getName()).build());
			}
			return show;
		}
		if (t.is("EXEC") || t.is("EXECUTE") || t.is("CALL"))
		{
			ExecClause exec = new ExecClause(dialect);
			exec.call = tokens.next().is("CALL");
			exec.setTable(NameParser.parseName(tokens, dialect));
			boolean parenthesized = tokens.accept("(");
			if (!tokens.peek().isEnd() && !tokens.peek().is(";") && !tokens.peek().is(")"))
			{
				do
				{
					Token name = tokens.peek();
					if (name.getKind() == Token.Kind.PARAMETER && tokens.peek(1).is("="))
					{
						tokens.next();
						tokens.next();
						exec.getArguments().add(new ColumnExpr(name.getText(), ClauseParser.parseExpression(tokens, dialect)));
					}
					else
					{
						exec.getArguments().add(ClauseParser.parseExpression(tokens, dialect));
					}
				}
				while (tokens.accept(","));
			}
			if (parenthesized)
			{
				tokens.expect(")");
			}
			return exec;
		}
		throw tokens.error(t.isEnd() ? "The statement is empty." : "Unexpected " + t.describe() + " at the start of the statement.");
	}

	private static InsertStatement parseInsert(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		tokens.expect("INSERT");
		tokens.expect("INTO");
		InsertStatement insert = new InsertStatement(dialect);
		insert.setTable(NameParser.parseName(tokens, dialect));
		SyntaxItemList<String> columns = new SyntaxItemList<String>();
		if (tokens.peek().is("(") && !tokens.peek(1).is("SELECT") && !tokens.peek(1).is("WITH"))
		{
			tokens.next();
			do
			{
				columns.add(NameParser.parseIdentifier(tokens));
			}
			while (tokens.accept(","));
			tokens.expect(")");
		}
		if (tokens.accept("VALUES"))
		{
			tokens.expect("(");
			int i = 0;
			do
			{
				// without a column list the values go to the table's columns in order, unnamed here
				if (i >= columns.size() && !columns.isEmpty())
				{
					throw tokens.error("There are more values than columns in the INSERT statement.");
				}
				insert.getValues().add(new ColumnExpr(columns.isEmpty() ? null : columns.get(i), ClauseParser.parseExpression(tokens, dialect)));
				i++;
			}
			while (tokens.accept(","));
			tokens.expect(")");
			if (i < columns.size())
			{
				throw tokens.error("There are fewer values than columns in the INSERT statement.");
			}
		}
		else
		{
			for (String column : columns)
			{
				insert.getValues().add(new ColumnExpr(column));
			}
			insert.setSource(ClauseParser.parseQuery(tokens, dialect));
		}
		return insert;
	}

	/**
	 * The SQL text: as parsed, or written from the tree for a tree built in code.
	 */
	public String getSql()
	{
		if (sql == null && statement != null)
		{
			try
			{
				sql = dialect.toSql(statement);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return sql;
	}

	/**
	 * The syntax tree, or null when the text could not be parsed.
	 */
	public SqlVisitor getStatement()
	{
		return statement;
	}

	/**
	 * The error that stopped the parse, or null.
	 */
	public Exception getError()
	{
		return error;
	}

	/**
	 * The tree when it is a plain SELECT, else null.
	 */
	public SelectStatement getSelect()
	{
		return statement instanceof SelectStatement ? (SelectStatement) statement : null;
	}

	/**
	 * The tree when it is an EXPLAIN, else null.
	 */
	public ExplainClause getExplain()
	{
		return statement instanceof ExplainClause ? (ExplainClause) statement : null;
	}

	/**
	 * What the statement does to a table: SELECT for queries (and EXPLAIN, which returns rows),
	 * INSERT, UPDATE or DELETE; null for other statements.
	 */
	public CrudAction getAction()
	{
		if (action != null)
		{
			return action;
		}
		if (statement instanceof RowSource || statement instanceof ExplainClause)
		{
			return CrudAction.SELECT;
		}
		if (statement instanceof InsertStatement)
		{
			return CrudAction.INSERT;
		}
		if (statement instanceof UpdateStatement)
		{
			return CrudAction.UPDATE;
		}
		return statement instanceof DeleteStatement ? CrudAction.DELETE : null;
	}

	/**
	 * True for EXEC and CALL of a stored procedure.
	 */
	public boolean isProcedure()
	{
		return statement instanceof ExecClause;
	}

	/**
	 * A fresh copy of the syntax tree, for a caller that changes it.
	 */
	public SqlVisitor newVisitor()
	{
		return statement == null ? null : (SqlVisitor) statement.clone();
	}

	public SyntaxItemList<SelectItem> getSelectList()
	{
		return statement == null ? null : statement.items();
	}

	public Expression getWhere()
	{
		return statement == null ? null : statement.getCondition();
	}

	public SyntaxItemList<Expression> getGroupBy()
	{
		SelectStatement select = getSelect();
		return select == null || select.getGroupBy().isEmpty() ? null : select.getGroupBy();
	}

	public Expression getHaving()
	{
		SelectStatement select = getSelect();
		return select == null ? null : select.getHaving();
	}

	public SyntaxItemList<OrderItem> getOrderBy()
	{
		return statement instanceof RowSource && !((RowSource) statement).getOrderBy().isEmpty()
			? ((RowSource) statement).getOrderBy() : null;
	}

	@Override
	public Object clone()
	{
		SqlParser c = new SqlParser(sql, dialect);
		c.statement = newVisitor();
		c.error = error;
		c.action = action;
		return c;
	}

	/**
	 * Renames the columns of the select list that the mapping gives other names for, keeping the
	 * name each had in the result.
	 */
	public static void renameColumns(SqlParser parser, Settings settings, java.util.Map<String, String> mapping)
	{
		SyntaxItemList<SelectItem> items = parser.statement == null ? null : parser.statement.items();
		if (items == null || mapping == null || mapping.isEmpty())
		{
			return;
		}
		for (int i = 0; i < items.size(); i++)
		{
			SelectItem item = items.get(i);
			String name = item instanceof ColumnExpr && !(item instanceof StarItem) ? mapping.get(item.getName()) : null;
			if (name != null)
			{
				items.set(i, new ColumnExpr(item.getTableRef(), name, item.getOutputName()));
			}
		}
	}

	/**
	 * Applies the rewrites the options turn on to a SELECT: a name in GROUP BY, ORDER BY or HAVING
	 * that is an alias of the select list is replaced by the item it names.
	 */
	public void rewrite(RewriteOptions options, QueryContext context) throws Exception
	{
		if (!(statement instanceof SelectStatement))
		{
			return;
		}
		final SelectStatement select = (SelectStatement) statement;
		SqlRewriter aliases = new SqlRewriter()
		{
			@Override
			protected Expression rewriteExpression(Expression e) throws Exception
			{
				for (SelectItem target : select.items())
				{
					if (e instanceof ColumnExpr && ((ColumnExpr) e).getTableRef() == null && target.hasAlias()
						&& target.getAlias().equalsIgnoreCase(((ColumnExpr) e).getName()))
					{
						return target instanceof NegatedExpr ? (Expression) target.getExpression().clone() : target.withAlias(null);
					}
				}
				return super.rewriteExpression(e);
			}
		};
		for (int i = 0; options.isEnabled(RewriteOption.ReplaceAliasInGroupBy) && i < select.getGroupBy().size(); i++)
		{
			select.getGroupBy().set(i, aliases.rewriteExpression(select.getGroupBy().get(i)));
		}
		for (int i = 0; options.isEnabled(RewriteOption.ReplaceAliasInOrderBy) && i < select.getOrderBy().size(); i++)
		{
			OrderItem o = select.getOrderBy().get(i);
			select.getOrderBy().set(i, new OrderItem(aliases.rewriteExpression(o.getExpression()), o.getDirection(), o.isNullsFirst(),
				o.isDefaultNullOrder()));
		}
		if (options.isEnabled(RewriteOption.ReplaceAliasInHaving))
		{
			select.setHaving(aliases.rewriteExpression(select.getHaving()));
		}
	}

	/**
	 * Applies the rewrites the options turn on to the statement of the parser (see rewrite).
	 */
	public static void applyRewrite(SqlParser parser, Settings settings, RewriteOptions options) throws Exception
	{
		parser.rewrite(options, new QueryContext(new QueryOptions(settings), null));
	}
}
