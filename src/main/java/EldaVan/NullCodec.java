package EldaVan;

/**
 * Encoder / Decoder helper for NULL. 
 */ 
 
class NullCodec extends AsnValue {

  public NullCodec() {
    tag = 5;
  }

  /**
   * Writes the NULL value.
   */
  @Override
  public void writeTo(AsnWriter head)
    throws ApiException
  {
    head.writeEmpty(tag);
  }

  @Override
  protected int decodeNull(byte[] buff, int pos)
  {
    // A NULL must have zero content length. No bytes are consumed, so pos is returned unchanged.
    if (length != 0)
      throw new ApiException(446,"Error decoding: malformed NULL.");

    return pos;
  }
}
