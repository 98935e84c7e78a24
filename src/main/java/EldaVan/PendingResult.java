/*
 * Holds the target ResultBuffer, fixed at construction and exposed through getBuffer.
 */
package EldaVan;

/**
 * A result being read: the buffer its rows go to.
 */
public class PendingResult
{
	private final ResultBuffer buffer;

	public PendingResult(ResultBuffer buffer)
	{
		this.buffer = buffer;
	}

	public ResultBuffer getBuffer()
	{
		return buffer;
	}
}
