/*
 * Runs one 8-byte block through the schedule's cipher and writes the output over the input.
 */
package EldaVan;

/**
 * DES on single blocks.
 */
class BlockCipher
{
	/**
	 * Encrypts one 8-byte block in place.
	 */
	public static void processBlock(byte[] block, KeySchedule schedule) throws Exception
	{
		schedule.cipher.doFinal(block, 0, 8, block, 0);
	}
}
