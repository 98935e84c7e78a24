package EldaVan;

class OptionalFields {
	public AsnSequence sequence = null;
	public AsnTagged161 tagged161 = null;
	public AsnTagged162 tagged162 = null;
	public AsnTagged163 tagged163 = null;
	public AsnTagged164 tagged164 = null;

	/**
	 * Reads a single tag and decodes at most one member; the others stay null. Empty input or any
	 * other tag leaves every field null.
	 */
	public void decode(StructReader reader) {
    if (!reader.hasData()) {
      return;
    }

    int current = reader.readTag();
    switch (current) {
      case 0x30: // Sequence
        sequence = new AsnSequence();
        sequence.decode(reader);
        break;
      case 0xa1: // Tagged 161
        tagged161 = new AsnTagged161();
        tagged161.decode(reader, 0xa1);
        break;
      case 0xa2: // Tagged 162
        tagged162 = new AsnTagged162();
        tagged162.decode(reader, 0xa2);
        break;
      case 0xa3: // Tagged 163
        tagged163 = new AsnTagged163();
        tagged163.decode(reader, 0xa3);
        break;
      case 0xa4: // Tagged 164
        tagged164 = new AsnTagged164();
        tagged164.decode(reader, 0xa4);
        break;
    }
	}
}
