/*
 * Encodes and decodes a DER SEQUENCE, tag 0x30, that holds an identifier followed by optional
 * parameters.
 */
package EldaVan;

/**
 * An AlgorithmIdentifier (RFC 5280, section 4.1.1.2): an object identifier and parameters, NULL
 * unless replaced; parameters marked not present are left out.
 */
class AsnAlgorithmIdentifier extends TaggedDecoder
{
	public AbstractBridge algorithm = new AbstractBridge();
	public TaggedDecoder parameters = new NullCodec();

	public AsnAlgorithmIdentifier()
	{
		tag = 0x30;
	}

	@Override
	public void encode(DerWriter writer)
	{
		// The fields are written into a separate writer, tagged there, and the whole buffer is
		// then copied into the caller's writer.
		DerWriter content = new DerWriter();
		algorithm.encode(content);
		if (parameters.present)
		{
			parameters.encode(content);
		}
		content.writeTag(tag);
		writer.write(content.toByteArray());
	}

	@Override
	protected int decodeContent(byte[] data, int index)
	{
		index = algorithm.decode(data, index);
		// Parameters are read only when the identifier decoded as valid and bytes remain before
		// end; otherwise the index after the identifier is returned.
		parameters.setPresent(algorithm.valid && index < end);
		return parameters.present ? parameters.decode(data, index) : index;
	}
}
