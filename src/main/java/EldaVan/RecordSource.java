/*
 * Receives each record a script channel produces, one addRecord call per record; implementations
 * may throw.
 */
package EldaVan;

/**
 * An end of a script channel's pipeline: the records of the queries the channel runs are handed
 * to it.
 */
public interface RecordSource
{
	void addRecord(RecordStore record) throws Exception;
}
