/*
 * Stores server variables as text under a normalized key, so 'VERSION', '@@version' and
 * '@@session.version' all reach one entry. defaults seeds the values a MySQL client queries after
 * connecting. set adds or replaces a value, and isSettable only reports whether the name already
 * exists.
 */
package EldaVan;

import java.util.Hashtable;

/**
 * Variables of the MySQL server by name ignoring case (a leading @@ and a scope such as session. are
 * passed over); only variables it holds can be set.
 */
public class SessionVariables
{
	public static final String VERSION = "version";
	public static final String CHARACTER_SET_CLIENT = "character_set_client";
	public static final String CHARACTER_SET_RESULTS = "character_set_results";
	public static final String CHARACTER_SET_CONNECTION = "character_set_connection";
	/**
	 * A Hashtable rejects null keys and values, so set with a null value throws
	 * NullPointerException.
	 */
	private final Hashtable<String, String> values = new Hashtable<String, String>();

	/**
	 * The server's variables as a MySQL client expects to find them.
	 */
	static SessionVariables defaults()
	{
		SessionVariables v = new SessionVariables();
		// Names and values alternate in this array, so its length must stay even or pairs[i + 1]
		// runs past the end.
		String[] pairs = { VERSION, "5.7.0-EldaVan", "version_comment", "Talkdesk MySQL remoting", CHARACTER_SET_CLIENT, "utf8",
			CHARACTER_SET_RESULTS, "utf8", CHARACTER_SET_CONNECTION, "utf8", "autocommit", "1", "max_allowed_packet", "16777216",
			"sql_mode", "", "time_zone", "SYSTEM", "tx_isolation", "READ-COMMITTED", "transaction_isolation", "READ-COMMITTED" };
		for (int i = 0; i < pairs.length; i += 2)
		{
			v.set(pairs[i], pairs[i + 1]);
		}
		return v;
	}

	private static String key(String name)
	{
		// The name is lower-cased first so that matching ignores case. Then one leading @@ is
		// stripped, and then one scope prefix: '@@GLOBAL.Time_Zone' becomes '@@global.time_zone',
		// then 'global.time_zone', then 'time_zone'.
		String key = name.toLowerCase().replaceFirst("^@@", "");
		return key.replaceFirst("^(session|global|local)\\.", "");
	}

	/**
	 * The value of a variable, or null.
	 */
	public String get(String name)
	{
		// Null is handled here only; set and isSettable pass the name straight to key, which
		// throws on null.
		return name == null ? null : values.get(key(name));
	}

	public void set(String name, String value)
	{
		values.put(key(name), value);
	}

	/**
	 * The names of the variables, sorted.
	 */
	public java.util.List<String> names()
	{
		java.util.List<String> names = new java.util.ArrayList<String>(values.keySet());
		// Returns a sorted copy of the names in natural String order, so changing the list does
		// not touch the variables.
		java.util.Collections.sort(names);
		return names;
	}

	public boolean isSettable(String name)
	{
		return values.containsKey(key(name));
	}
}
