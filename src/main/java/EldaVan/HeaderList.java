/*
 * Ordered list of HTTP header name/value pairs; add appends a pair without merging repeated names.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The headers of an HTTP message, in their order; a name may come more than once.
 */
public class HeaderList
{
	private final List<NameValuePair> entries = new ArrayList<NameValuePair>();

	public void clear()
	{
		entries.clear();
	}

	public void add(String name, String value)
	{
		entries.add(new NameValuePair(name, value));
	}

	/**
	 * Returns the live list itself, so a caller's changes to it change the headers.
	 */
	public List<NameValuePair> getEntries()
	{
		return entries;
	}
}
