/*
 * Collects typed values into one flat JSON object and renders it as text. set converts each text
 * by its JsonValueType code and adds it under the path's last segment, in call order. toString
 * prints the whole object, indented unless setPretty(false) was called.
 */
package EldaVan;

import java.math.BigDecimal;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Builds a JSON object member by member, in the order set. Paths name the member under the root
 * "/json", e.g. "/json/iss".
 */
class JsonBuilder
{
	private final JsonObject root = new JsonObject();
	private boolean pretty = true;

	public void setPretty(boolean pretty)
	{
		this.pretty = pretty;
	}

	/**
	 * Sets a member from its text; type is a JsonValueType constant, OBJECT taking the text as
	 * JSON.
	 */
	public void set(String path, String value, int type)
	{
		JsonElement element;
		if (type == JsonValueType.STRING)
		{
			element = new JsonPrimitive(value);
		}
		else if (type == JsonValueType.BOOLEAN)
		{
			// Boolean.valueOf gives true only for "true" in any letter case, so any other text,
			// such as "yes", is written as false.
			element = new JsonPrimitive(Boolean.valueOf(value));
		}
		else if (type == JsonValueType.NUMBER)
		{
			// BigDecimal keeps the number as written, so "1.50" is output as 1.50. Text that is
			// not a number throws NumberFormatException out of set.
			element = new JsonPrimitive(new BigDecimal(value));
		}
		else
		{
			element = JsonParser.parseString(value);
		}
		// Only the text after the last '/' names the member, so "/json/iss" gives "iss" and
		// "/json/a/b" still lands at top level as "b".
		root.add(path.substring(path.lastIndexOf('/') + 1), element);
	}

	@Override
	public String toString()
	{
		GsonBuilder gson = new GsonBuilder().disableHtmlEscaping();
		return (pretty ? gson.setPrettyPrinting() : gson).create().toJson(root);
	}
}
