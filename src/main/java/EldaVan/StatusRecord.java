/*
 * Holds one status row as parallel arrays of column metadata and values, and records the store and
 * job it was attached to.
 */
package EldaVan;

/**
 * One status row of a replication job: its values in the order of the store's columns, the store
 * it was read from and the job it belongs to.
 */
class StatusRecord
{
	private final ColumnMeta[] columns;
	public Object[] values;
	private StatusStore store;
	private ReplicationJob job;

	public StatusRecord(ColumnMeta[] columns, Object[] values)
	{
		this.columns = columns;
		this.values = values;
	}

	/**
	 * The value of the column of the name, or null for a name the record does not have.
	 */
	public Object get(String name)
	{
		// Linear search with exact, case-sensitive names; with duplicate names the first column
		// wins.
		for (int i = 0; i < columns.length; i++)
		{
			if (columns[i].getName().equals(name))
			{
				return values[i];
			}
		}
		return null;
	}

	public void setStore(StatusStore store)
	{
		this.store = store;
	}

	public void setJob(ReplicationJob job)
	{
		this.job = job;
	}
}
