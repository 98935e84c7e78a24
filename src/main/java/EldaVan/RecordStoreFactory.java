/*
 * Returns a new BasicRecordStore on every call, typed as RecordStore.
 */
package EldaVan;

/**
 * Makes the records the engine fills with named values.
 */
public class RecordStoreFactory
{
	public static RecordStore create()
	{
		return new BasicRecordStore();
	}
}
