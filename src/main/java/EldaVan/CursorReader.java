/*
 * Walks a fixed list of results forward and keeps the index of the one returned last, so that
 * index can be saved and sought back to.
 */
package EldaVan;

import java.util.List;

/**
 * Reads the results of a ResultCursor in turn; a saved position leads back to a result.
 */
public class CursorReader
{
	private final List<QueryCursor> results;
	private int position = -1;

	public CursorReader(List<QueryCursor> results)
	{
		this.results = results;
	}

	/**
	 * The next result, or null after the last.
	 */
	public QueryCursor next()
	{
		// Clamped at the list size, so calls past the end keep returning null and never overflow
		// the index.
		position = Math.min(position + 1, results.size());
		return position < results.size() ? results.get(position) : null;
	}

	/**
	 * The position of the result read last.
	 */
	public RowPosition savePosition()
	{
		return new RowPosition(position);
	}

	/**
	 * Goes back to a saved position: the result there is the one read last.
	 */
	public void seek(int offset)
	{
		// The offset is not checked against the list: after seek(1), the next call returns result
		// 2.
		position = offset;
	}
}
