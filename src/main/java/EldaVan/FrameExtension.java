/*
 * Reads one AMQP described value and keeps its raw bytes along with the numeric descriptor code,
 * if there is one. read checks the leading zero, decodes the descriptor, then skips the value with
 * skipValue. skipValue walks the encoding by format code, so nested described values and compound
 * values are passed over whole. The kept bytes run from the leading zero to the end of the value,
 * so toBytes gives back exactly what was read.
 */
package EldaVan;

/**
 * An AMQP 1.0 described value, such as a frame's performative: 00, a descriptor, then the value.
 * The bytes are kept as read; the descriptor's numeric code gives the type.
 */
class FrameExtension
{
	/**
	 * The descriptor of a described value.
	 */
	public static class Header
	{
		/**
		 * This is -1 until a numeric descriptor is read.
		 */
		private long type = -1L;

		/**
		 * Returns the numeric descriptor code, or -1 for a symbolic descriptor.
		 */
		public long getType()
		{
			return type;
		}
	}

	private Header header = new Header();
	private byte[] encoded = ByteConstants.EMPTY_BYTES;

	/**
	 * Reads one described value at the stream's position.
	 */
	public void read(ByteStream stream)
	{
		int start = stream.position;
		if (stream.readByte() != 0)
		{
			throw new ApiException(601, "Malformed frame; a described type was expected.");
		}
		// The descriptor's format code picks how the numeric code is read: a one-byte form, an
		// eight-byte form made of two ints, or a zero code with no bytes.
		int code = stream.readByte() & 0xff;
		if (code == 0x53)
		{
			header.type = stream.readByte() & 0xff;
		}
		else if (code == 0x80)
		{
			// The low int is masked so its sign does not spread into the high half.
			header.type = ((long) stream.readInt() << 32) | (stream.readInt() & 0xffffffffL);
		}
		else if (code == 0x44)
		{
			header.type = 0L;
		}
		else
		{
			// Any other code starts a symbolic descriptor, so the code byte is given back and
			// skipValue passes over the whole descriptor.
			stream.position--;
			skipValue(stream);
		}
		skipValue(stream);
		encoded = stream.copyBytes(start, stream.position - start);
	}

	/**
	 * Skips one encoded value; the format code's high nibble gives the width of what follows.
	 */
	private static void skipValue(ByteStream stream)
	{
		int code = stream.readByte() & 0xff;
		if (code == 0)
		{
			skipValue(stream);
			skipValue(stream);
			return;
		}
		// The high nibble gives the width. Nibbles 4 to 9 are fixed sizes of 0, 1, 2, 4, 8 and 16
		// bytes; A, C and E carry a one-byte size; the rest carry a four-byte size. For 0x71 the
		// shift gives 1 << 2, four bytes.
		int sub = code >> 4;
		int size;
		if (sub >= 0x4 && sub <= 0x9)
		{
			size = sub == 0x4 ? 0 : 1 << (sub - 5);
		}
		else if (sub == 0xa || sub == 0xc || sub == 0xe)
		{
			size = stream.readByte() & 0xff;
		}
		else
		{
			size = stream.readInt();
		}
		stream.readBytes(size);
	}

	public Header getHeader()
	{
		return header;
	}

	/**
	 * Returns the encoded size in bytes.
	 */
	public long getLength()
	{
		return encoded.length;
	}

	public byte[] toBytes()
	{
		// A copy is handed out, so callers cannot change the kept bytes.
		return encoded.clone();
	}

	public void copyFrom(FrameExtension other)
	{
		// Both instances then share the same header and byte array.
		this.header = other.header;
		this.encoded = other.encoded;
	}
}
