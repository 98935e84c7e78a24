/*
 * Keeps one long value that starts at, and can return to, a fixed initial value. It also keeps a
 * row count that only endUpdate raises and only refresh and markChanged clear.
 */
package EldaVan;

/**
 * The running value of a function over the rows of a window, with the count of rows taken in
 * since the value last changed. Each update ends with endUpdate, which counts its row; a
 * changed value (markChanged) starts the count again.
 */
public class ValueState
{
	private final long initial;
	private long value;
	private long count;

	public ValueState(long initial)
	{
		this.initial = initial;
		this.value = initial;
	}

	/**
	 * The long is returned boxed as a Long.
	 */
	public Object getValue()
	{
		return value;
	}

	public void setValue(long value)
	{
		this.value = value;
	}

	public long getCount()
	{
		return count;
	}

	/**
	 * Starts over, as for a new partition: the first value and no rows.
	 */
	public void refresh()
	{
		count = 0;
		reset();
	}

	/**
	 * Restores only the value, never the count; refresh calls it after zeroing the count, so an
	 * override here runs on every refresh.
	 */
	protected void reset()
	{
		value = initial;
	}

	public void markChanged()
	{
		count = 0;
	}

	public void endUpdate()
	{
		count++;
	}
}
