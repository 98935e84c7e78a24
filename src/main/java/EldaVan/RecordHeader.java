/*
 * Holds a record header's ttl, flags, prefix, payload and extension section and converts them to
 * and from bytes through ByteStream. read and write walk the fields in the same order, and when
 * versioned is false neither touches any bytes.
 */
package EldaVan;

class RecordHeader
{
	public boolean versioned = true;
	public int ttl = 604800;
	public int flags = 0;
	public byte[] prefix = ByteConstants.EMPTY_BYTES;
	public byte[] payload = ByteConstants.EMPTY_BYTES;
	public ExtensionSection extras = new ExtensionSection();

	public RecordHeader(boolean versioned)
	{
		this.versioned = versioned;
		// Flags start as an int built from four random bytes; a versioned read overwrites them.
		this.flags = ByteUtil.readInt(RandomBytes.generate(4), 0, 4);
	}

	public void writeField(int val)
	{
		extras.getOrCreate(42, true).setValue(val);
	}

	public void read(byte[] val, int[] position)
	{
		ByteStream stream = new ByteStream(val, position[0], val.length - position[0]);
		if(this.versioned)
		{
			this.ttl = stream.readInt();
			this.flags = stream.readInt();
			
			int pbytes = stream.readByte() & 0xff;
			if(pbytes > 0)
			{
				this.prefix = stream.readBytes(pbytes);
			}
			this.payload = stream.readBytes(stream.readLength());
			extras.read(stream);
		}
		
		// position is an in/out cursor: advancing it by the bytes consumed lets the caller go on
		// reading what follows this header.
		position[0] += stream.getPosition();
	}

	public byte[] write()
	{
		ByteStream stream = new ByteStream();
		if(this.versioned)
		{
			stream.writeInt(this.ttl);
			stream.writeInt(this.flags);
			
			stream.writeByte(this.prefix.length);
			if(this.prefix.length > 0)
			{
				stream.write(this.prefix);				
			}
			
			stream.writeShort(this.payload.length);
			stream.write(this.payload);
			stream.write(this.extras.toBytes());
		}
		return stream.toByteArray();
	}
}
