/*
 * Accumulates a checksum over byte ranges and reports the current value.
 */
package EldaVan;

/**
 * A running checksum over a stream of bytes.
 */
public interface Checksum
{
	public void update(byte[] b, int offset, int length);

	public long getValue();
}
