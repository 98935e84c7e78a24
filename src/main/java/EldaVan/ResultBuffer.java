package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a result as they are read: the current record is filled, then committed to the rows.
 */
public class ResultBuffer
{
	private RecordStore current = RecordStoreFactory.create();
	private final List<RecordStore> rows = new ArrayList<RecordStore>();

	public RecordStore getCurrentRecord()
	{
		return current;
	}

	/**
	 * Adds the current record to the rows and starts a new one.
	 */
	public void commitRow()
	{
		rows.add(current);
		current = RecordStoreFactory.create();
	}

	public List<RecordStore> getRows()
	{
		return rows;
	}
}
