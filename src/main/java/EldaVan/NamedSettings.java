/*
 * A HashMap of settings, loaded beforehand, that is read and written through query strings.
 */
package EldaVan;

import java.util.HashMap;

/**
 * Settings kept by name, as the socket, session and logging engines keep them: query("Name=Value")
 * sets one and gives "", query("Name") gives its value, an unknown name fails with code 201.
 */
public class NamedSettings extends HashMap<String, String>
{
	public String query(String setting)
	{
		int eq = setting.indexOf('=');
		// The name ends at the first '=' and the value is the rest, so "A=b=c" sets A to "b=c" and
		// "A=" sets it to the empty string.
		String name = eq < 0 ? setting : setting.substring(0, eq);
		// Unknown names fail for writes too, so query never adds a key; only keys put in
		// beforehand can be set.
		if (!containsKey(name))
		{
			throw new ApiException(201, "Unknown setting: " + name);
		}
		if (eq < 0)
		{
			return get(name);
		}
		put(name, setting.substring(eq + 1));
		return "";
	}
}
