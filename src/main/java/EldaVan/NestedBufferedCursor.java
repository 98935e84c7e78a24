/*
 * Advances by asking the source cursor directly; with no source, next gives false at once.
 */
package EldaVan;

/**
 * A BufferedCursor over a NestedCursor: it moves through the nested results as the nested cursor
 * gives them.
 */
class NestedBufferedCursor extends BufferedCursor
{
	NestedBufferedCursor(QueryCursor source)
	{
		super(source);
	}

	@Override
	public boolean next() throws ConfigException
	{
		return source != null && source.next();
	}
}
