/*
 * Pairs a parsed script query with its parser, which getParser returns unchanged.
 */
package EldaVan;

/**
 * A query of a script, parsed.
 */
public class Query
{
	private final SqlParser parser;

	public Query(SqlParser parser)
	{
		this.parser = parser;
	}

	public SqlParser getParser()
	{
		return parser;
	}
}
