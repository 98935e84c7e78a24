/*
 * Pairs a fixed offset with a released flag that can only change from false to true.
 */
package EldaVan;

/**
 * A saved position of a cursor reader, to seek back to.
 */
public class RowPosition
{
	/**
	 * Reader offset captured when the position was saved; it never changes afterwards.
	 */
	private final int offset;
	private boolean released;

	public RowPosition(int offset)
	{
		this.offset = offset;
	}

	public int getOffset()
	{
		return offset;
	}

	/**
	 * The position is no longer needed.
	 */
	public void release()
	{
		released = true;
	}

	public boolean isReleased()
	{
		return released;
	}
}
