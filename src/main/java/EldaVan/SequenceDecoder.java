package EldaVan;

/** The sequence decoder. */
class SequenceDecoder
{

	/** Decoded content of the sequence. */
	public EmptyMpSubclass context = new EmptyMpSubclass();

	/** Encoded value. */
	public byte[] data = ByteConstants.EMPTY;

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
