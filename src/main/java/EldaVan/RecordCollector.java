/*
 * Collects records from addRecord calls; takeRecords swaps in a new list under the same lock, so
 * each record is handed out by one take only.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the records handed to it until they are taken.
 */
public class RecordCollector implements RecordSource
{
	private List<RecordStore> records = new ArrayList<RecordStore>();

	@Override
	public synchronized void addRecord(RecordStore record)
	{
		records.add(record);
	}

	/**
	 * The records kept since the last call, or null when there are none.
	 */
	public synchronized List<RecordStore> takeRecords()
	{
		// Swapping rather than copying gives the caller the old list while later adds go to the
		// new one.
		List<RecordStore> taken = records;
		records = new ArrayList<RecordStore>();
		return taken.isEmpty() ? null : taken;
	}
}
