/*
 * Rewrites a statement's text by splicing a SQL literal over each parameter token, then parses the
 * result again in the original dialect. bind walks the tokens once, using positional and named to
 * find each value and literal to format it; count tallies the ? markers alone.
 */
package EldaVan;

import java.math.BigDecimal;

/**
 * Binds parameter values to a statement: each ? (by position) and @name (by name) takes the value
 * of its parameter as a literal of the statement, which is parsed again.
 */
public class ParameterBinder
{
	/**
	 * The statement with its parameters bound; the statement itself when it has no text or no
	 * parameter list is given. A parameter with no value in the list fails.
	 */
	public static SqlParser bind(SqlParser parser, PropertyList parameters) throws Exception
	{
		String sql = parser.getSql();
		if (parameters == null || sql == null || parser.getStatement() == null)
		{
			return parser;
		}
		SqlTokenizer tokens = new SqlTokenizer(sql);
		StringBuilder bound = new StringBuilder();
		int copied = 0;
		int position = 0;
		boolean found = false;
		for (Token t = tokens.next(); !t.isEnd(); t = tokens.next())
		{
			// In EXEC, @name = value names the procedure's parameter.
			if (t.getKind() != Token.Kind.PARAMETER || parser.isProcedure() && tokens.peek().is("="))
			{
				continue;
			}
			// Only ? advances position. In "a = ? AND b = @b AND c = ?", the two ? take list
			// entries 0 and 1, while @b is found by name anywhere in the list.
			PropertyEntry value = "?".equals(t.getText()) ? positional(parameters, position++) : named(parameters, t.getText());
			if (value == null)
			{
				throw SqlException.create(ErrorCategory.STMT, "The value of the parameter {0} is not set.",
					"?".equals(t.getText()) ? String.valueOf(position) : t.getText());
			}
			bound.append(sql, copied, t.getPosition()).append(literal(value.getValue()));
			copied = t.getPosition() + t.getText().length();
			found = true;
		}
		// When no parameter was bound, the original parser is returned and nothing is parsed
		// again.
		if (!found)
		{
			return parser;
		}
		bound.append(sql.substring(copied));
		SqlParser result = SqlParser.parse(bound.toString(), parser.getStatement().getDialect());
		if (result.getError() != null)
		{
			throw result.getError();
		}
		return result;
	}

	/**
	 * The number of ? of the statement, each taking the next positional value.
	 */
	static int count(SqlParser parser) throws Exception
	{
		SqlTokenizer tokens = new SqlTokenizer(parser.getSql());
		int count = 0;
		for (Token t = tokens.next(); !t.isEnd(); t = tokens.next())
		{
			count += t.getKind() == Token.Kind.PARAMETER && "?".equals(t.getText()) ? 1 : 0;
		}
		return count;
	}

	private static PropertyEntry positional(PropertyList parameters, int index)
	{
		return index < parameters.size() ? parameters.get(index) : null;
	}

	static PropertyEntry named(PropertyList parameters, String name)
	{
		for (PropertyEntry entry : parameters)
		{
			// Entries that are null or have no name are skipped. The token matches a name with or
			// without its @, ignoring case, and the first match wins.
			if (entry != null && entry.getName() != null
				&& (entry.getName().equalsIgnoreCase(name) || ("@" + entry.getName()).equalsIgnoreCase(name)))
			{
				return entry;
			}
		}
		return null;
	}

	/**
	 * The SQL literal of a value.
	 */
	static String literal(Object value)
	{
		LiteralExpr literal;
		if (value == null)
		{
			literal = new LiteralExpr(AggregateRef.nullValue());
		}
		else if (value instanceof Boolean)
		{
			literal = new LiteralExpr(ValueType.BOOLEAN, value.toString());
		}
		else if (value instanceof Number)
		{
			// toPlainString avoids exponents: a Double 1.0E10 goes through its text into
			// BigDecimal and is written 10000000000.
			literal = new LiteralExpr(ValueType.NUMBER, value instanceof BigDecimal ? ((BigDecimal) value).toPlainString()
				: value instanceof Double || value instanceof Float ? new BigDecimal(value.toString()).toPlainString() : value.toString());
		}
		else
		{
			// Any other type becomes a string literal of its toString text.
			literal = new LiteralExpr(ValueType.STRING, value.toString());
		}
		return SqlWriter.instance().format(literal);
	}
}
