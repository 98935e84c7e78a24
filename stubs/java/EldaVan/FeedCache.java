package EldaVan;

import java.util.Vector;

/**
 * Stand-in for the disk feed cache of the rsb feed engine, which can't be had here: nothing in
 * this program saves feeds to disk, so a cache never finds saved rows (getRows gives null).
 */
public class FeedCache
{
	public static final int UTF8 = 1;
	public static final int PERSISTENT = 1;

	public String cacheName;
	public int encoding;
	public int storage;

	public FeedCache(String path, String name)
	{
		this.cacheName = name;
	}

	public void load(HttpContext context) throws ConfigException
	{
	}

	public Vector getRows()
	{
		return null;
	}
}
