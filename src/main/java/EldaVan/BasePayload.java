/*
 * Pairs a type code and raw bytes with a step that encodes them.
 */
package EldaVan;

/**
 * A typed payload that encodes itself into a BinaryWriter.
 */
abstract class BasePayload
{
	public int type;
	public byte[] data;

	public abstract void encode(BinaryWriter writer) throws ApiException;
}
