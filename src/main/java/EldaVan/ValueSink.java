package EldaVan;

/**
 * <p>Description: <br>
 * A ValueSink represents an output mechanism where messages and count values
 * may be sent.
 * </p>
 */

public interface ValueSink
{
    public void onMessage(int id, String msg);
    /**
     * Counts arrive as a long, so they may exceed the int range.
     */
    public void onCount(long count, int marker);
}
