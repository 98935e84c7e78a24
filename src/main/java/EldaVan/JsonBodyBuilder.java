/*
 * Collects typed values into one nested JSON object and writes it out as text.
 */
package EldaVan;

import com.google.gson.JsonObject;

/**
 * Builds the JSON body of a request from values at paths ("json/name", "json/a/b"), each written
 * as its JsonTypes type.
 */
public class JsonBodyBuilder
{
	private final JsonObject root = new JsonObject();

	public void add(String path, String value, int type)
	{
		String[] steps = path.split("/");
		JsonObject parent = root;
		// The first step is skipped and the last one is the field name. Example: "json/a/b"
		// creates or reuses object a and sets b inside it.
		for (int i = 1; i < steps.length - 1; i++)
		{
			// An existing value at a middle step that is not an object is replaced by an empty
			// object.
			if (!parent.has(steps[i]) || !parent.get(steps[i]).isJsonObject())
			{
				parent.add(steps[i], new JsonObject());
			}
			parent = parent.getAsJsonObject(steps[i]);
		}
		String name = steps[steps.length - 1];
		if (value == null)
		{
			parent.add(name, com.google.gson.JsonNull.INSTANCE);
		}
		else if (type == JsonTypes.NUMBER)
		{
			// BigDecimal keeps the decimal text exactly. Text that is not a number throws
			// NumberFormatException.
			parent.addProperty(name, new java.math.BigDecimal(value.trim()));
		}
		else if (type == JsonTypes.BOOLEAN)
		{
			// Boolean.valueOf gives true only for "true" in any letter case; any other text gives
			// false.
			parent.addProperty(name, Boolean.valueOf(value.trim()));
		}
		else
		{
			parent.addProperty(name, value);
		}
	}

	/**
	 * The body as JSON text.
	 */
	@Override
	public String toString()
	{
		return root.toString();
	}
}
