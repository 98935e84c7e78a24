/*
 * Collects settings in a LinkedHashMap and writes them out on build. Putting a name again changes
 * its value but keeps its first position. A null value keeps the name but leaves it out of the
 * output.
 */
package EldaVan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a connection string of name=value settings separated by ';', in the order they were
 * first put; a later value of a name replaces the earlier one.
 */
public class ConnectionStringBuilder
{
	private final Map<String, String> settings = new LinkedHashMap<String, String>();

	public void put(String name, String value)
	{
		settings.put(name, value);
	}

	/**
	 * The settings as "name=value;name=value", values encoded by EscapeUtil; null values are left out.
	 */
	public String build()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> setting : settings.entrySet())
		{
			if (setting.getValue() != null)
			{
				// Example: put a=1, b=null, a=3 gives a=3 with 3 encoded; ';' is added only after
				// something was written.
				sb.append(sb.length() > 0 ? ";" : "").append(setting.getKey()).append('=').append(EscapeUtil.encode(setting.getValue()));
			}
		}
		return sb.toString();
	}
}
