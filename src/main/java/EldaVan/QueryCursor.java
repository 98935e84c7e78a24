/*
 * Callers loop on next until it returns false, then call close to release what the cursor holds.
 */
package EldaVan;

/**
 * A cursor of a statement's execution: next moves to the next row (or, for a cursor of results,
 * to the next result); close frees what it holds.
 */
public interface QueryCursor
{
	boolean next() throws ConfigException;

	void close() throws ConfigException;
}
