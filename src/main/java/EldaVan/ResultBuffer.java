/*
 * Collects rows while a reply is written. Writers fill getCurrentRecord, and commitRow moves it
 * into the row list and puts a fresh RecordStore in its place, so later writes go to a new record.
 * Two Hashtables travel with the rows: state keeps string values between pages, such as the next
 * page to read, and attributes lets writers find shared objects by name.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a result as they are read: the current record is filled, then committed to the rows.
 */
public class ResultBuffer
{
	private RecordStore current = RecordStoreFactory.create();
	private final List<RecordStore> rows = new ArrayList<RecordStore>();
	private final java.util.Hashtable<String, String> state = new java.util.Hashtable<String, String>();
	private final java.util.Hashtable<String, Object> attributes = new java.util.Hashtable<String, Object>();

	public RecordStore getCurrentRecord()
	{
		return current;
	}

	/**
	 * Adds the current record to the rows and starts a new one.
	 */
	public void commitRow()
	{
		rows.add(current);
		current = RecordStoreFactory.create();
	}

	public List<RecordStore> getRows()
	{
		return rows;
	}

	/**
	 * What the reading keeps from one page to the next, such as the page to read ("rows@next").
	 */
	public java.util.Hashtable<String, String> getState()
	{
		return state;
	}

	/**
	 * Makes an object, such as the page provider, known to the writers of the rows by name.
	 */
	public void register(String name, Object value)
	{
		attributes.put(name, value);
	}

	/**
	 * The object registered under the name, or null.
	 */
	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}
}
