/*
 * A callback given one row along with a ColumnRef for all columns. It may throw.
 */
package EldaVan;

public interface RowProcessor {
	
	void process(RowData row, ColumnRef allColumns) throws Exception;
	
}
