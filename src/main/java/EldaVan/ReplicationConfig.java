package EldaVan;

/**
 * The settings of a replication's status table.
 */
class ReplicationConfig
{
	/**
	 * The column status rows are looked up and updated by: _id (job, source and destination) or
	 * ReplicateId (the job alone).
	 */
	public String keyColumn;
}
