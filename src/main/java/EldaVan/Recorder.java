/*
 * Callback that receives a request's target string, such as a database name; it may throw.
 */
package EldaVan;

/**
 * Takes the target of a request (the database of COM_INIT_DB, ...).
 */
public interface Recorder
{
	void record(String target) throws Exception;
}
