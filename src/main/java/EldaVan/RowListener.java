/*
 * Callback for each row read into a ResultBuffer, which it receives with that row as the current
 * record.
 */
package EldaVan;

/**
 * Told of each row read into a result buffer, as the buffer's current record; it commits the row.
 */
public interface RowListener
{
	void onRow(ResultBuffer row) throws ConfigException;
}
