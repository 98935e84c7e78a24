/*
 * A callback that takes a whole byte array per call, with no offset or count.
 */
package EldaVan;

/**
 * Receives bytes.
 */
public interface ByteSink
{
	void write(byte[] data);
}
