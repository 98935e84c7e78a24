package EldaVan;

/**
 * Encoder / Decoder helper for NULL. 
 */ 
 
class NullCodec extends TaggedDecoder {

  public NullCodec() {
    tag = 5;
  }

  /**
   * Writes the NULL value.
   */
  @Override
  public void encode(DerWriter head)
    throws ApiException
  {
    head.writeEmpty(tag);
  }

  @Override
  protected int decodeContent(byte[] buff, int pos)
  {
    // A NULL must have zero content length. No bytes are consumed, so pos is returned unchanged.
    if (length != 0)
      throw new ApiException(446,"Error decoding: malformed NULL.");

    return pos;
  }
}
