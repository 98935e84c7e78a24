/*
 * Runs BlockCipher.processBlock on the block the BlockCipherMode base supplies, using a
 * KeySchedule built from the key at construction.
 */
package EldaVan;

class BlockTransform
  extends BlockCipherMode
{
  private KeySchedule state = new KeySchedule();
  
  BlockTransform(byte[] key, byte[] data, int offset, int length)
  {
    super(data, 8, 8, offset, length, 8);
    state.init(key);
    keyed = true;
    inputReady = true;
    outputReady = true;
  }
  
  @Override
  protected void process()
    throws Exception
  {
    BlockCipher.processBlock(block, state);
  }
}
