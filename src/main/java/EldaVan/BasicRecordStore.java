/*
 * Keeps values per name, matching names without regard to case, and returns names in the order
 * they were first set, spelled as they were then. When the flag is on and both map and list are
 * set, every read answers from the list instead, with one value per name. Every write still goes
 * to the store's own maps, so writes made in that mode show up only once it is off.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A record of named values; a name may hold several values. With the flag set and a list and map
 * given, the record reads its values from the list instead, at the index the map gives for the
 * lower-case name (a row of a result).
 */
public class BasicRecordStore implements RecordStore
{
	/**
	 * Keyed by the lower-case name and kept in insertion order, so listNames returns names in the
	 * order they were first set.
	 */
	private final LinkedHashMap<String, List<String>> values = new LinkedHashMap<String, List<String>>();
	/**
	 * Maps a lower-case name to the spelling it had when create first saw it; later writes with
	 * other casing keep that spelling.
	 */
	private final HashMap<String, String> names = new HashMap<String, String>();
	private boolean flag;
	private HashMap map;
	private Vector list;

	private boolean isListed()
	{
		// All three must be present; if any is missing, reads fall back to the store's own values.
		return flag && map != null && list != null;
	}

	private Integer indexOf(String key)
	{
		// The exact key is tried before its lower-case form, so the map may hold either spelling;
		// an index that is not an Integer counts as absent.
		Object index = map.get(key);
		if (index == null && key != null)
		{
			index = map.get(key.toLowerCase());
		}
		return index instanceof Integer ? (Integer) index : null;
	}

	private List<String> valuesOf(String key)
	{
		return key == null ? null : values.get(key.toLowerCase());
	}

	private List<String> create(String key)
	{
		String lower = key.toLowerCase();
		List<String> list = values.get(lower);
		if (list == null)
		{
			list = new ArrayList<String>();
			values.put(lower, list);
			names.put(lower, key);
		}
		return list;
	}

	@Override
	public String getValue(String key) throws ConfigException
	{
		return getValueAt(key, 0);
	}

	@Override
	public String getValueAt(String key, int pos) throws ConfigException
	{
		if (isListed())
		{
			Integer index = indexOf(key);
			// In this mode a name has only one value, so any pos other than 0 gives null, as does
			// an index past the end of the list.
			Object value = index == null || pos != 0 || index.intValue() >= list.size() ? null : list.get(index.intValue());
			return value == null ? null : value.toString();
		}
		List<String> list = valuesOf(key);
		return list == null || pos < 0 || pos >= list.size() ? null : list.get(pos);
	}

	@Override
	public int getCount(String key) throws ConfigException
	{
		if (isListed())
		{
			// In this mode the count is only ever 0 or 1.
			return indexOf(key) == null ? 0 : 1;
		}
		List<String> list = valuesOf(key);
		return list == null ? 0 : list.size();
	}

	@Override
	public String[] listNames()
	{
		if (isListed())
		{
			// Each name is placed at its column index. Indexes outside the map's size are skipped,
			// leaving null slots: the map {a→0, b→2} gives ["a", null].
			String[] result = new String[map.size()];
			for (Object entry : map.entrySet())
			{
				Map.Entry e = (Map.Entry) entry;
				int index = ((Integer) e.getValue()).intValue();
				if (index >= 0 && index < result.length)
				{
					result[index] = (String) e.getKey();
				}
			}
			return result;
		}
		List<String> result = new ArrayList<String>();
		for (String key : values.keySet())
		{
			// Gives back the spelling the name had when it was first created, not the lower-case
			// key.
			result.add(names.get(key));
		}
		return result.toArray(new String[0]);
	}

	@Override
	public String[] listValues(String key)
	{
		if (isListed())
		{
			// getValue declares ConfigException, so a failure here is turned into an empty array.
			try
			{
				String value = getValue(key);
				return value == null ? new String[0] : new String[] { value };
			}
			catch (ConfigException e)
			{
				return new String[0];
			}
		}
		List<String> list = valuesOf(key);
		return list == null ? new String[0] : list.toArray(new String[0]);
	}

	@Override
	public void setValue(String key, String value) throws ConfigException
	{
		// Replaces every value of the name with this single value.
		List<String> list = create(key);
		list.clear();
		list.add(value);
	}

	@Override
	public void setValueAt(String key, String value, int pos) throws ConfigException
	{
		List<String> list = create(key);
		// Pads the list with nulls up to pos: pos 2 on an empty name gives [null, null, value].
		while (list.size() <= pos)
		{
			list.add(null);
		}
		list.set(pos, value);
	}

	@Override
	public void removeValue(String key) throws ConfigException
	{
		// Works only on the store's own values, even in listed mode.
		values.remove(key.toLowerCase());
		names.remove(key.toLowerCase());
	}

	@Override
	public void copyFrom(RecordStore other) throws ConfigException
	{
		// Reads through the other store's listNames and listValues, so a store in listed mode
		// hands over its current row. Names that already exist here have their values replaced.
		for (String name : other.listNames())
		{
			setValues(name, new Vector<String>(Arrays.asList(other.listValues(name))));
		}
	}

	@Override
	public void setFlag(boolean b)
	{
		flag = b;
	}

	@Override
	public boolean isFlag()
	{
		return flag;
	}

	@Override
	public HashMap getMap() throws ConfigException
	{
		return map;
	}

	@Override
	public void setMap(HashMap map) throws ConfigException
	{
		this.map = map;
	}

	@Override
	public Vector getList() throws ConfigException
	{
		return list;
	}

	@Override
	public void setList(Vector vector) throws ConfigException
	{
		this.list = vector;
	}

	@Override
	public void addValue(String s, String s2) throws ConfigException
	{
		create(s).add(s2);
	}

	@Override
	public void setValues(String key, Vector values) throws ConfigException
	{
		List<String> list = create(key);
		list.clear();
		for (Object value : values)
		{
			// Each element is stored as its toString text, and null elements stay null.
			list.add(value == null ? null : value.toString());
		}
	}

	@Override
	public String getNameAt(int i) throws ConfigException
	{
		// Builds the whole name list on every call.
		String[] all = listNames();
		return i >= 0 && i < all.length ? all[i] : null;
	}
}
