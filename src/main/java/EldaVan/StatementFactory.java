/*
 * Turns SQL text into a runnable Statement. The text is split and parsed first. With several
 * statements, every part is checked for errors before a MultiStatement is built, initialised with
 * the first part. A single statement is parsed again on its own and mapped to a Statement class by
 * the type of its tree. Every path calls init before returning, so callers always receive a ready
 * statement.
 */
package EldaVan;

/**
 * Makes the statement of a SQL text: EXPLAIN, TRUNCATE and EXEC have statements of their own, every
 * other statement goes to the executor as it is; a text of several statements runs them in turn
 * (MultiStatement). A text that does not parse fails here.
 */
public class StatementFactory
{
	public Statement create(ConnectionSettings connection, int parsingMode, String sql) throws Exception
	{
		SqlParser[] parts = SqlParser.parseAll(sql, connection.getDialect());
		if (parts.length > 1)
		{
			// All parts are checked before any statement is built, so an error anywhere stops the
			// whole text from running.
			for (SqlParser part : parts)
			{
				if (part.getError() != null)
				{
					throw part.getError();
				}
			}
			Statement statement = new MultiStatement(parts);
			// The first part's parser drives init, so the table and execution handle come from the
			// first statement.
			statement.init(connection, parts[0], parsingMode);
			return statement;
		}
		SqlParser parser = SqlParser.parse(sql, connection.getDialect());
		if (parser.getError() != null)
		{
			throw parser.getError();
		}
		SqlVisitor tree = parser.getStatement();
		// Only EXPLAIN, TRUNCATE and EXEC trees get their own class; every other tree goes to
		// QueryStatement.
		Statement statement = tree instanceof ExplainClause ? new ExplainStatement()
			: tree instanceof TruncateClause ? new TruncateStatement() : tree instanceof ExecClause ? new ProcedureStatement() : new QueryStatement();
		statement.init(connection, parser, parsingMode);
		return statement;
	}
}
