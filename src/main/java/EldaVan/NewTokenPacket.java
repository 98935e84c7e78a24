/*
 * QUIC NEW_TOKEN frame (type 7): read decodes a varint length and then that many token bytes, and
 * write emits the type, the length and the token.
 */
package EldaVan;

class NewTokenPacket
  extends QuicFrame
{
  public byte[] token;
  
  public NewTokenPacket()
  {
    type = 7;
  }
  
  @Override
  public void read(QuicBuffer buffer)
  {
    long length = buffer.readVarInt();
    // The length is checked before the cast so that a value above the int range cannot wrap.
    if ((length < 0L) || (length > Integer.MAX_VALUE)) {
      throw new IllegalArgumentException("Invalid NEW_TOKEN length: " + length);
    }
    token = buffer.readBytes((int)length);
  }
  
  @Override
  public void write(QuicBuffer buffer)
  {
    buffer.writeVarInt(7);
    buffer.writeVarInt(token.length);
    buffer.write(token);
  }
  
  @Override
  public String toString()
  {
    return "NEW_TOKEN: (TokenLen: " + token.length + ", Token: " + StringUtils.toHex(token) + ")";
  }
}
