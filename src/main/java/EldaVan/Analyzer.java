/*
 * Re-parses a statement's SQL text in another dialect and returns a new parser.
 */
package EldaVan;

/**
 * Reads a statement in the dialect of a data source.
 */
public class Analyzer
{
	/**
	 * The statement parsed again in the dialect.
	 */
	public static SqlParser analyze(SqlParser parser, SqlDialect dialect)
	{
		return SqlParser.parse(parser.getSql(), dialect);
	}
}
