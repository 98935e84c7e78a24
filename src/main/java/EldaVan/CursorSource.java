/*
 * Generated-key rows of an insert or update, available either as a ready Result or as lists of
 * rows, together with the table and column they belong to.
 */
package EldaVan;

import java.util.List;

/**
 * The rows an insert or update gave back (generated keys), and the table they belong to.
 */
public interface CursorSource
{
	/**
	 * The keys as a result already made, or null.
	 */
	Result getCachedResult() throws Exception;

	List<RecordStore> getRows() throws Exception;

	/**
	 * The rows of the last statement only.
	 */
	List<RecordStore> getTailRows() throws Exception;

	/**
	 * True when only the rows of the last statement count.
	 */
	boolean isTailBased();

	String getTableName();

	ColumnRef getColumnRef();
}
