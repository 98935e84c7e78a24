/*
 * Lets a batch executor hand over, or discard, the rows its statements returned, such as generated
 * keys.
 */
package EldaVan;

import java.util.List;

/**
 * A batch executor that collects the rows its statements return (generated keys).
 */
public interface ResultCollector
{
	void clearResults();

	/**
	 * The rows collected since the last call, or null.
	 */
	List<RecordStore> takeResults();
}
