/*
 * A shared empty byte array that value fields start from before a value is set.
 */
package EldaVan;

/**
 * Shared byte constants.
 */
class ByteConstants
{
	public static final byte[] EMPTY_BYTES = new byte[0];
}
