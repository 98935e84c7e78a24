package EldaVan;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the response-writer base of the rsb script engine, which can't be had here: only
 * the members its writers use. The column settings the engine reads from a script are plain
 * fields the host fills; a format is applied as a java.util.Formatter pattern.
 */
public abstract class ResponseHandler
{
	protected boolean useConfiguredColumns = false;
	protected boolean rawHeaders = false;
	/** Column names to keep ("*" for all); empty keeps every column. */
	protected Hashtable columnFilter = new Hashtable();
	protected Vector configuredColumns = new Vector();
	protected Hashtable columnTitles = new Hashtable();
	protected Hashtable columnFormats = new Hashtable();

	protected Vector getConfiguredColumns()
	{
		return configuredColumns;
	}

	protected String getColumnTitle(String name)
	{
		return (String) columnTitles.get(name);
	}

	protected String getColumnFormat(String name)
	{
		return (String) columnFormats.get(name);
	}

	protected String applyFormat(String value, String format) throws ConfigException
	{
		return String.format(format, value);
	}

	public void begin(HttpContext context) throws ConfigException
	{
	}

	public abstract void write(HttpContext context, ResultRow row) throws ConfigException;
}
