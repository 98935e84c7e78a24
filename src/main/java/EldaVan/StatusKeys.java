/*
 * Builds the keys status rows are stored under: the job's id unchanged, and a hashed id per source
 * and destination.
 */
package EldaVan;

/**
 * The keys of status rows: the replicate id names the job, the record id one source and
 * destination of it.
 */
class StatusKeys
{
	public static String replicateId(ReplicationJob job)
	{
		return job.id;
	}

	/**
	 * The MD5 of the replicate id, source and destination, so that it fits the 255 characters of
	 * the _id column whatever their lengths.
	 */
	public static String recordId(String replicateId, String source, String destination)
	{
		// The newline separators keep the parts apart, so "j", "ab", "c" hashes differently from
		// "j", "a", "bc".
		return StringUtil.digest(replicateId + "\n" + source + "\n" + destination);
	}
}
