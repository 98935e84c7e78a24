package EldaVan;

/**
 * A replication job (a REPLICATE run), as far as its status rows need it.
 */
class ReplicationJob
{
	/**
	 * The name the job's status rows carry as ReplicateId.
	 */
	public String id;
}
