/*
 * Decodes at most one optional element per call, choosing the field to fill by the reader's peeked
 * tag. Fields not matched stay null.
 */
package EldaVan;

class OptionalFields {
	public SequenceDecoder sequence = null;
	public ContextElement tagged161 = null;
	public ContextElement tagged162 = null;
	public ContextElement tagged163 = null;
	public ContextElement tagged164 = null;

	public void decode(StructReader reader) {
    if (!reader.hasMore()) {
      return;
    }

    // Only one case can run per call. A tag not listed here decodes nothing and leaves every field
    // as it was, and an exhausted reader returns before peeking.
    int current = reader.peekTag();
    switch (current) {
      case 0x30: // Sequence
        sequence = new SequenceDecoder();
        sequence.decode(reader);
        break;
      case 0xa1: // Tagged 161
        tagged161 = new ContextElement();
        tagged161.decode(reader, 0xa1);
        break;
      case 0xa2: // Tagged 162
        tagged162 = new ContextElement();
        tagged162.decode(reader, 0xa2);
        break;
      case 0xa3: // Tagged 163
        tagged163 = new ContextElement();
        tagged163.decode(reader, 0xa3);
        break;
      case 0xa4: // Tagged 164
        tagged164 = new ContextElement();
        tagged164.decode(reader, 0xa4);
        break;
    }
	}
}
