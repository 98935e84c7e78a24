/*
 * Turns the driver's rows into one named profile, or null when no name is found.
 */
package EldaVan;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A profile of the data model as the driver returns it: its name and its settings.
 */
public class SavedProfile
{
	public final String name;
	public final Map<String, String> settings;

	private SavedProfile(String name, Map<String, String> settings)
	{
		this.name = name;
		this.settings = settings;
	}

	/**
	 * The profile of the driver's rows (setting name to value; "Name" names the profile), or null
	 * when no row names one.
	 */
	public static SavedProfile parse(HashMap[] rows)
	{
		// Insertion order is kept, and all rows merge into one map. A key in a later row
		// overwrites the same key from an earlier row but keeps the earlier position.
		Map<String, String> settings = new LinkedHashMap<String, String>();
		for (HashMap<?, ?> row : rows)
		{
			for (Map.Entry<?, ?> e : row.entrySet())
			{
				settings.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
			}
		}
		// Name is taken out, so settings hold only the other entries. A missing Name key, or a
		// Name with a null value, gives null.
		String name = settings.remove("Name");
		return name == null ? null : new SavedProfile(name, settings);
	}
}
