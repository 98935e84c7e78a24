/*
 * A record made of a header, an int of flag bits and a map from field number to encoded value. The
 * encode methods produce the stored forms, and the get methods return a default when a field holds
 * another form.
 */
package EldaVan;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * A record of numbered fields with a header and flag bits. Fields hold encoded values: a string
 * as UTF-8 bytes, a text as itself, a number as a Long, a table as itself.
 */
class DataRecord
{
	private Object header;
	private int flags;
	/**
	 * Hashtable takes no null values, so setField removes a field instead of storing null.
	 */
	private final Hashtable<Integer, Object> fields = new Hashtable<Integer, Object>();

	public void setHeader(Object header)
	{
		this.header = header;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean hasFlag(int flag)
	{
		// True when any bit of flag is set: with flags 5, hasFlag(4) and hasFlag(6) are both true.
		return (flags & flag) != 0;
	}

	/**
	 * Sets field index; a null value clears it.
	 */
	public void setField(Object value, int index)
	{
		if (value == null)
		{
			fields.remove(index);
		}
		else
		{
			fields.put(index, value);
		}
	}

	public Object getField(int index)
	{
		return fields.get(index);
	}

	public boolean isEmpty()
	{
		return fields.isEmpty();
	}

	/**
	 * Copies the other record's fields; header and flags stay.
	 */
	public void copyFrom(DataRecord other)
	{
		fields.clear();
		// The value objects are shared with the other record, not copied.
		fields.putAll(other.fields);
	}

	public Object encodeLong(long value)
	{
		return Long.valueOf(value);
	}

	public Object encodeString(String value)
	{
		// A null string encodes to null, which setField treats as clearing the field.
		return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
	}

	public Object encodeText(String value)
	{
		return value;
	}

	/**
	 * Returns a field written by encodeString, or the default when it holds none.
	 */
	public String getString(Object field, String defaultValue)
	{
		// A field stored by encodeText is a String, not bytes, so it gives the default here.
		return field instanceof byte[] ? new String((byte[]) field, StandardCharsets.UTF_8) : defaultValue;
	}

	/**
	 * Returns a field written by encodeText, or the default when it holds none.
	 */
	public String getText(Object field, String defaultValue)
	{
		return field instanceof String ? (String) field : defaultValue;
	}

	public Hashtable getTable(Object field)
	{
		return field instanceof Hashtable ? (Hashtable) field : null;
	}
}
