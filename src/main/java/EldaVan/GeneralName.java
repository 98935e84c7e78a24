/*
 * Reads and writes one alternative of a tagged-choice name structure through StructReader and
 * StructWriter, with static helpers for a constructed list of such names. Decoding fills the one
 * field chosen by the next tag. Encoding writes the first non-null field in a fixed priority
 * order, so an instance with several fields set writes only the earliest of them.
 */
package EldaVan;

import java.util.Vector;

class GeneralName
{
  public OtherNameValue otherName = null;
  public String rfc822Name = null;
  public String dNSName = null;
  public X400Address x400Address = null;
  public DirectoryName directoryName = null;
  public EdiParty ediPartyName = null;
  public String uniformResourceIdentifier = null;
  public String iPAddress = null;
  public String registeredID = null;
  
  public void decodeFrom(StructReader reader)
  {
    // Picks the branch from the next element's tag. An unknown tag throws ApiException 446 and
    // sets no field.
    int type = reader.peekTag();
    switch (type)
    {
    case 129: 
      rfc822Name = reader.readIA5String();
      break;
    case 130: 
      dNSName = reader.readIA5String();
      break;
    case 164: 
      // The directory name sits inside a constructed wrapper that is opened here and closed after
      // the inner decode. The other structured choices instead receive the tag and handle it
      // themselves.
      reader.beginConstructed(type);
      directoryName = new DirectoryName();
      directoryName.decode(reader);
      reader.endConstructed();
      break;
    case 134: 
      uniformResourceIdentifier = reader.readIA5String();
      break;
    case 135: 
      iPAddress = reader.readIpAddress();
      break;
    case 136: 
      registeredID = reader.readObjectId();
      break;
    case 160: 
      otherName = new OtherNameValue();
      otherName.decode(reader, type);
      break;
    case 163: 
      x400Address = new X400Address();
      x400Address.decode(reader, type);
      break;
    case 165: 
      ediPartyName = new EdiParty();
      ediPartyName.decode(reader, type);
      break;
    default: 
      throw new ApiException(446, "Unsupported GeneralName tag " + type);
    }
  }
  
  public void encodeTo(StructWriter writer)
  {
    // The order of these checks decides the output. For example, with both dNSName and iPAddress
    // set, only dNSName is written.
    if (otherName != null)
    {
      otherName.encode(writer, 160);
    }
    else if (rfc822Name != null)
    {
      writer.writeTagged(129, ByteUtil.toBytes(rfc822Name));
    }
    else if (dNSName != null)
    {
      writer.writeTagged(130, ByteUtil.toBytes(dNSName));
    }
    else if (x400Address != null)
    {
      x400Address.encode(writer, 163);
    }
    else if (directoryName != null)
    {
      writer.beginConstructed(164);
      directoryName.encode(writer);
      writer.endConstructed();
    }
    else if (ediPartyName != null)
    {
      ediPartyName.encode(writer, 165);
    }
    else if (uniformResourceIdentifier != null)
    {
      writer.writeTagged(134, ByteUtil.toBytes(uniformResourceIdentifier));
    }
    else if (iPAddress != null)
    {
      writer.writeTagged(135, StructWriter.encodeIpAddress(iPAddress));
    }
    else
    {
      // Reached only when every other field is null. If registeredID is also null, nothing is
      // written and ApiException 445 is thrown.
      if (registeredID == null) {
        throw new ApiException(445, "GeneralName must be specified.");
      }
      writer.writeTagged(136, registeredID);
    }
  }
  
  public static void decodeSequence(StructReader reader, Vector<GeneralName> names)
  {
    decodeTaggedSequence(reader, 48, names);
  }
  
  public static void decodeTaggedSequence(StructReader reader, int tag, Vector<GeneralName> names)
  {
    // Elements are decoded until the constructed value is exhausted and appended to the given
    // vector without clearing it, so an empty sequence leaves the vector unchanged. A bad element
    // throws and leaves the names already decoded in the vector.
    reader.beginConstructed(tag);
    while (reader.hasMore())
    {
      GeneralName name = new GeneralName();
      name.decodeFrom(reader);
      names.add(name);
    }
    reader.endConstructed();
  }
  
  public static void encodeSequence(Vector<GeneralName> names, StructWriter writer)
  {
    encodeTaggedSequence(names, 48, writer);
  }
  
  public static void encodeTaggedSequence(Vector<GeneralName> names, int outerTag, StructWriter writer)
  {
    // Writes each name in vector order inside one constructed value. An empty vector gives an
    // empty constructed value.
    writer.beginConstructed(outerTag);
    for (int i = 0; i < names.size(); i++)
    {
      GeneralName name = names.get(i);
      name.encodeTo(writer);
    }
    writer.endConstructed();
  }
}
