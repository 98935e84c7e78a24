/*
 * Parses a SET statement from the tokens in its constructor, building a list of scope, name and
 * value triples that are read back by index. The SET TRANSACTION form is recognised first and
 * collapsed into a single item whose characteristics are skipped. Otherwise comma-separated
 * assignments are read: each name is normalized by its prefix and each value is simplified by
 * valueOf.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * SET of variables: SET [GLOBAL | SESSION] name = value, @@[global.]name = value, @name = value,
 * SET NAMES charset, SET CHARACTER SET charset, SET [GLOBAL | SESSION] TRANSACTION ..., each item with its scope
 * (GLOBAL, SESSION, "@" for user variables, null when none is named). A value is the text of a
 * literal, name or keyword ("NULL" for NULL), else the expression.
 */
public class SetStatement extends SqlVisitor
{
	/**
	 * Each entry is {scope, name, value}; getScope and getName cast the first two entries to
	 * String.
	 */
	private final List<Object[]> items = new ArrayList<Object[]>();

	public SetStatement(SqlTokenizer tokens, SqlDialect dialect) throws XPathException
	{
		super(dialect);
		tokens.expect("SET");
		Token first = tokens.peek();
		// Looks two tokens ahead for TRANSACTION itself, or for a scope keyword followed by
		// TRANSACTION. 'SET SESSION x = 1' fails the second test and goes on to the assignment
		// loop.
		if (first.is("TRANSACTION") || tokens.peek(1).is("TRANSACTION") && (first.is("GLOBAL") || first.is("SESSION") || first.is("LOCAL")))
		{
			// Consumes the scope token when there is one; LOCAL becomes SESSION here.
			String scope = first.is("TRANSACTION") ? null : tokens.next().is("GLOBAL") ? "GLOBAL" : "SESSION";
			// Consumes the TRANSACTION keyword.
			tokens.next();
			// Skips the isolation level and access mode text up to the end of the statement or a
			// semicolon; none of it is recorded in the item.
			while (!tokens.peek().isEnd() && !tokens.peek().is(";"))
			{
				tokens.next();
			}
			items.add(new Object[] { scope, "TRANSACTION", "" });
			return;
		}
		do
		{
			String scope = null;
			String name;
			if (tokens.peek().is("NAMES") || tokens.peek().is("CHARSET") || tokens.peek().is("CHARACTER"))
			{
				// CHARSET and CHARACTER both give the name CHARACTER SET. A following SET is
				// consumed when present, so 'CHARSET utf8' and 'CHARACTER SET utf8' parse alike,
				// and neither form expects '='.
				name = tokens.next().is("NAMES") ? "NAMES" : "CHARACTER SET";
				if (tokens.peek().is("SET"))
				{
					tokens.next();
				}
			}
			else
			{
				Token t = tokens.next();
				if (t.is("GLOBAL") || t.is("SESSION") || t.is("LOCAL"))
				{
					// LOCAL is recorded as SESSION, matching the TRANSACTION branch.
					scope = t.is("GLOBAL") ? "GLOBAL" : "SESSION";
					t = tokens.next();
				}
				name = t.getText();
				if (name.startsWith("@@"))
				{
					// '@@global.x' or a bare '@@global' gives GLOBAL; every other @@ name,
					// '@@local.x' included, gives SESSION.
					scope = name.toLowerCase().matches("@@global(\\..*)?") ? "GLOBAL" : "SESSION";
					// When the tokenizer returns the dot as its own token, the name is the token
					// after it. Otherwise the prefix is stripped from the single token:
					// '@@session.autocommit' becomes 'autocommit', and '@@autocommit' stays
					// 'autocommit'.
					if (tokens.peek().is("."))
					{
						tokens.next();
						name = tokens.next().getText();
					}
					else
					{
						name = name.substring(2).replaceFirst("(?i)^(global|session|local)\\.", "");
					}
				}
				else if (name.startsWith("@"))
				{
					// User variables get the scope "@" and lose their leading '@'.
					scope = "@";
					name = name.substring(1);
				}
				// Only plain assignments require '='; the NAMES and CHARACTER SET forms take their
				// value directly.
				tokens.expect("=");
			}
			items.add(new Object[] { scope, name, valueOf(ClauseParser.parseExpression(tokens, dialect)) });
			// A trailing COLLATE and the collation name after it are consumed and not kept.
			if (tokens.peek().is("COLLATE"))
			{
				tokens.next();
				tokens.next();
			}
		}
		while (tokens.accept(","));
	}

	/**
	 * A column with no table is a bare word such as ON or utf8 and is kept as its name. A literal
	 * that is not a parameter becomes its value, with NULL stored as the text 'NULL'. Anything
	 * else, parameters included, stays an Expression, so callers of getValue must handle both a
	 * plain value and an Expression.
	 */
	private static Object valueOf(Expression value)
	{
		if (value instanceof ColumnExpr && ((ColumnExpr) value).getTableRef() == null)
		{
			return ((ColumnExpr) value).getName();
		}
		if (value instanceof LiteralExpr && !((LiteralExpr) value).isParameter())
		{
			LiteralExpr literal = (LiteralExpr) value;
			return literal.isNull() ? "NULL" : literal.getValue();
		}
		return value;
	}

	public int size()
	{
		return items.size();
	}

	public String getScope(int i)
	{
		return (String) items.get(i)[0];
	}

	public String getName(int i)
	{
		return (String) items.get(i)[1];
	}

	public Object getValue(int i)
	{
		return items.get(i)[2];
	}

	/**
	 * The statement is not changed after it is parsed, so it is its own copy.
	 */
	@Override
	public Object clone()
	{
		return this;
	}
}
