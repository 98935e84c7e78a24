package EldaVan;

//====================================
// class BinaryRecord
//====================================

class BinaryRecord {
//
// construction
//

// internal
public RecordCodec header = new RecordCodec();
/**
 * Empty rather than null until readFrom replaces it.
 */
public byte[] data = new byte[0];

//
// implementation
//

// decoding
public void readFrom(StructReader reader) {
	// The header is read before data; writeTo keeps the same order inside the record.
	reader.beginSequence(); {
// decode header and block data
		header.readFrom(reader);
		data = reader.readBytes();
// finish decoding
	} reader.endSequence();
}

// encoding
public void writeTo(StructWriter writer) {
	writer.beginSequence(); {
// encode header and block data
		header.writeTo(writer);
		writer.writeBytes(data);
// finish encoding
	} writer.endSequence();
}
}
