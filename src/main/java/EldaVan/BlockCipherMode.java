/*
 * Holds a byte range and a block buffer, and run walks the range one block at a time. For each
 * block it copies blockSize bytes into block, lets the subclass's process() change them, and
 * copies them back.
 */
package EldaVan;

/**
 * Runs a block transform over a range of data, block by block, in place. The subclass transforms
 * the current block in process(); a final part shorter than a block is left as it is.
 */
abstract class BlockCipherMode
{
	protected final byte[] data;
	protected final int offset;
	protected final int length;
	protected final int blockSize;

	/** The current block. */
	protected byte[] block;

	protected boolean keyed;
	protected boolean inputReady;
	protected boolean outputReady;

	/**
	 * @param inputSize bytes read per block
	 * @param outputSize bytes written back per block
	 */
	protected BlockCipherMode(byte[] data, int inputSize, int outputSize, int offset, int length, int blockSize)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.blockSize = blockSize;
		// The buffer is as large as the largest of the block, input and output sizes.
		this.block = new byte[Math.max(blockSize, Math.max(inputSize, outputSize))];
	}

	protected abstract void process() throws Exception;

	/**
	 * Transforms every whole block of the range.
	 */
	public void run() throws Exception
	{
		// The subclass must have set keyed, inputReady and outputReady before run is called.
		Checks.isTrue(keyed && inputReady && outputReady, "The block transform is not ready.");
		// Only whole blocks are processed: with length 20 and blockSize 8, the blocks at 0 and 8
		// are transformed and the last 4 bytes are left as they were.
		for (int i = offset; i + blockSize <= offset + length; i += blockSize)
		{
			System.arraycopy(data, i, block, 0, blockSize);
			process();
			System.arraycopy(block, 0, data, i, blockSize);
		}
	}
}
