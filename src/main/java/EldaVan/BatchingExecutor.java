/*
 * A single switch that turns on or off sending a batch segment's rows to the data source together.
 */
package EldaVan;

/**
 * A batch executor that can send the rows of a batch segment to the data source together.
 */
public interface BatchingExecutor
{
	void setBatching(boolean batching);
}
