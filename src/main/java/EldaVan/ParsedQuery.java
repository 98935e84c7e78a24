/*
 * Pairs the query text with its statement tree. Both are fixed at construction and either may be
 * null; nothing here checks that they match.
 */
package EldaVan;

/**
 * A query's text with its syntax tree; the tree is null for text sent as it is.
 */
public class ParsedQuery
{
	private final QueryText text;
	private final SqlVisitor statement;

	public ParsedQuery(QueryText text, SqlVisitor statement)
	{
		this.text = text;
		this.statement = statement;
	}

	public QueryText getText()
	{
		return text;
	}

	public SqlVisitor getStatement()
	{
		return statement;
	}
}
