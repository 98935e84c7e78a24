/*
 * Table-specific constants of the web API, looked up by normalized table name.
 */
package EldaVan;

import java.util.Hashtable;

/**
 * Constants of the Talkdesk API that differ between tables.
 */
public class ApiConstants
{
	/**
	 * The media type a table's replies come in, by normalized table name, where it is not
	 * application/json: the SCIM tables answer in application/scim+json.
	 */
	public static final Hashtable<String, String> CONTENT_TYPES = new Hashtable<String, String>();

	/**
	 * The tables whose single-record lookup still answers with the list (rows at the table's
	 * repeatxpath). Every item route of the Talkdesk API answers with the record itself.
	 */
	public static final String[] REPEAT_PATH_TABLES = new String[0];

	static
	{
		// Keys are lower-case table names; any table not listed here is read as application/json.
		CONTENT_TYPES.put("scimusers", "application/scim+json");
		CONTENT_TYPES.put("resourcetypes", "application/scim+json");
	}
}
