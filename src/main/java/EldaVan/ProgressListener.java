package EldaVan;

/**
 * Receives the progress of a long-running writer.
 */
public interface ProgressListener
{
	/** Progress made since the last call, in percent of the whole job. */
	void reportProgress(int delta);

	/** Progress of a component: the current step and what it does. */
	default void onProgress(int current, String description) { }

	/** A message of a component. */
	default void onMessage(String message) { }

	/** Data handled by a component: bytes, rows, columns and which values are null. */
	default void onData(long bytes, int rows, int columns, boolean[] nullFlags) { }
}
