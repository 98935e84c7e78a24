/*
 * Flattens a PropertySource into alternating names and values in the order getPropertyNames gives,
 * so a=1 and b=2 become [a, 1, b, 2].
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for column metadata.
 */
public class MetaUtil
{
	/**
	 * The options as one list of name, value, name, value, ...
	 */
	public static List<String> toPropertyList(PropertySource source)
	{
		List<String> list = new ArrayList<String>();
		for (String name : source.getPropertyNames())
		{
			list.add(name);
			list.add(source.getProperty(name));
		}
		return list;
	}
}
