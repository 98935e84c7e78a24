/*
 * Accepts input in char array slices, as they arrive.
 */
package EldaVan;

/**
 * Parses input passed chunk by chunk.
 */
public interface ChunkParser
{
	public void parseChars(char[] seq, int off, int len) throws Exception;
}
