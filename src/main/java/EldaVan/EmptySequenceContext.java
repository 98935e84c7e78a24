package EldaVan;

/**
 * The empty inner context of a sequence: it reads nothing, so the sequence's whole value stays
 * in SequenceDecoder.data.
 */
class EmptySequenceContext
{
	public void decode(StructReader sr)
	{
	}
}
