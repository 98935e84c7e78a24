/*
 * Callers check hasNext before each nextPage, and getCursor gives that page's token. getTypeMap
 * describes the rows, and close ends the reading.
 */
package EldaVan;

import java.util.List;

/**
 * Rows read a page at a time. The writer of a page asks for the next one with applyPageToken;
 * nextPage reads it while hasNext.
 */
public interface PagedSource
{
	void applyPageToken(String token);

	boolean hasNext() throws Exception;

	/**
	 * The token of the page nextPage reads, or null.
	 */
	String getCursor() throws Exception;

	List<RecordStore> nextPage() throws Exception;

	List<RecordStore> getCurrentRows() throws Exception;

	TypeMap getTypeMap() throws Exception;

	/**
	 * The error a page ended with when the reading went on without it, or null.
	 */
	Exception getLastException();

	void close() throws Exception;
}
