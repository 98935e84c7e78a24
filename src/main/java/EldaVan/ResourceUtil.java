/*
 * Closes every resource of a list, swallowing each close failure so the rest still close, then
 * clears the list so nothing is closed twice.
 */
package EldaVan;

import java.io.Closeable;
import java.util.List;

/**
 * Releases the resources a command holds.
 */
public class ResourceUtil
{
	/** Closes each resource, ignoring failures, and empties the list. */
	public static void release(List<? extends Closeable> resources)
	{
		for (Closeable resource : resources)
		{
			try
			{
				resource.close();
			}
			catch (Exception ignored)
			{
			}
		}
		resources.clear();
	}
}
