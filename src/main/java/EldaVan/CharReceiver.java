/*
 * A callback that takes each chunk as a char array slice.
 */
package EldaVan;

/**
 * Receives characters chunk by chunk.
 */
public interface CharReceiver
{
	public void write(char[] seq, int off, int len) throws Exception;
}
