/*
 * Parses and writes the extension list of a TLS handshake message, keeping the entries in the
 * order they were read or created. read replaces every entry with those in the stream. getOrCreate
 * finds or adds an entry by type, and callers then set its data directly or through setValue.
 * toBytes writes the list back with freshly computed lengths. Types are matched in list order, so
 * the first entry of a type is the one found.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * A TLS extensions block (RFC 8446, section 4.2): a two-byte total length, then entries of a
 * two-byte type, a two-byte length and the data.
 */
class ExtensionSection
{
	/**
	 * One extension.
	 */
	public static class Entry
	{
		public final int type;
		public byte[] data = ByteConstants.EMPTY_BYTES;

		Entry(int type)
		{
			this.type = type;
		}

		/**
		 * Sets the data to a four-byte number, as early_data's max_early_data_size.
		 */
		public void setValue(int value)
		{
			// writeInt gives a four-byte value, so the data is always four bytes long.
			ByteStream s = new ByteStream();
			s.writeInt(value);
			data = s.toByteArray();
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	/**
	 * Returns the extension of the given type; a missing one is added when create is set, else
	 * null is returned.
	 */
	public Entry getOrCreate(int type, boolean create)
	{
		for (Entry e : entries)
		{
			if (e.type == type)
			{
				return e;
			}
		}
		if (!create)
		{
			return null;
		}
		Entry e = new Entry(type);
		entries.add(e);
		return e;
	}

	public void read(ByteStream stream)
	{
		entries.clear();
		// readLength runs before getPosition, so end is the position just past the length field
		// plus the block length: a length of 10 read at position 2 reads entries until position
		// 14.
		int end = stream.readLength() + stream.getPosition();
		while (stream.getPosition() < end)
		{
			// Each entry reads its type, then the length of its data, then that many bytes.
			Entry e = new Entry(stream.readLength());
			e.data = stream.readBytes(stream.readLength());
			entries.add(e);
		}
	}

	public byte[] toBytes()
	{
		ByteStream body = new ByteStream();
		for (Entry e : entries)
		{
			body.writeShort(e.type);
			body.writeShort(e.data.length);
			body.write(e.data);
		}
		ByteStream s = new ByteStream();
		// The total length is computed from the entries as written, not stored: one entry with 4
		// data bytes gives a body of 8 bytes and 10 bytes in all.
		s.writeShort(body.length);
		s.write(body.toByteArray());
		return s.toByteArray();
	}
}
