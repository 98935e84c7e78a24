/*
 * Selects values from JSON text with a JsonPath expression and returns them as a list of strings
 * for the JSON SQL functions.
 */
package EldaVan;

import com.jayway.jsonpath.JsonPath;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * The values a JSON path ($.items[*].price) selects in a JSON text, for the JSON functions: the
 * arguments are the JSON text and the path.
 */
public class JsonValues
{
	/**
	 * The selected values as text; an array found at the path gives its elements.
	 */
	public static Vector<String> collect(Object[] args, String function) throws ConfigException
	{
		Object found;
		try
		{
			// args[0] is the JSON text and args[1] the path; String.valueOf turns a null argument
			// into "null". Bad JSON or a bad path fails with a RuntimeException, which is rethrown
			// naming the function.
			found = JsonPath.read(String.valueOf(args[0]), String.valueOf(args[1]));
		}
		catch (RuntimeException e)
		{
			throw ErrorFactory.create("Function", "Function '{0}': {1}", new Object[] { function, e.getMessage() });
		}
		Vector<String> values = new Vector<String>();
		// A list result gives one entry per element, e.g. two prices for $.items[*].price; a
		// single value gives a one-element list, and null elements stay null.
		for (Object value : found instanceof List ? (List<?>) found : Collections.singletonList(found))
		{
			values.add(value == null ? null : value.toString());
		}
		return values;
	}
}
