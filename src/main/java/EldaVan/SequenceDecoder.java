package EldaVan;

/** The sequence decoder. */
class SequenceDecoder
{

	/** Tag of the element that holds the item; 0x30 for a plain SEQUENCE. */
	public int tag = 0x30;

	/** Whether the last decodeItem read its element whole. */
	public boolean valid;

	/** The item held. */
	public TaggedDecoder item;

	public SequenceDecoder()
	{
	}

	/**
	 * Creates a decoder of an element with the given tag that holds one item, as [0] EXPLICIT
	 * (0xa0) does.
	 */
	public SequenceDecoder(int tag)
	{
		this.tag = tag;
	}

	/**
	 * Decodes the element at index into the given item. Returns the index past the element, or
	 * index itself when it was not read whole; valid tells which.
	 */
	public int decodeItem(byte[] data, int index, TaggedDecoder item)
	{
		valid = false;
		if (index >= data.length || (data[index] & 0xff) != tag)
		{
			return index;
		}
		int[] pos = { index + 1 };
		int end = TaggedDecoder.readLength(data, pos) + pos[0];
		valid = item.decode(data, pos[0]) == end && item.valid;
		this.item = item;
		return valid ? end : index;
	}

	/**
	 * Writes the item inside an element with this decoder's tag.
	 */
	public void encode(DerWriter writer)
	{
		DerWriter content = new DerWriter();
		item.encode(content);
		content.writeTag(tag);
		writer.write(content.toByteArray());
	}

	/** Decoded content of the sequence. */
	public EmptySequenceContext context = new EmptySequenceContext();

	/** Encoded value. */
	public byte[] data = ByteConstants.EMPTY_BYTES;

	/**
	 * Decodes an ASN.1 sequence at the reader's current position.
	 * 
	 * @param sr
	 *            a structure reader
	 */
	public void decode(StructReader sr)
	{
		// nesting level in
		sr.beginSequence();

		// The inner content is decoded first. Whatever follows in the sequence is kept as raw
		// bytes in data.
		this.context.decode(sr);

		this.data = sr.readRemainingBytes();

		// nesting level out
		sr.endSequence();
	}
}
