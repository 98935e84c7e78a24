/*
 * Turns byte blocks into text chunks for an HttpBodyEvents sink using a CharsetDecoder and a
 * fixed-size char buffer. Bytes left undecoded at the end of one write are kept in pending and put
 * in front of the next block.
 */
package EldaVan;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes bytes written in blocks to text for a sink, up to size chars at a time; a character
 * split between two blocks is decoded with the second. The text is read in the charset given,
 * unless a charset is forced (not null).
 */
public class StreamDecoder
{
	private final CharsetDecoder decoder;
	private final CharBuffer chars;
	private final HttpBodyEvents sink;
	private ByteBuffer pending = ByteBuffer.allocate(0);

	public StreamDecoder(int size, String charset, String forced, HttpBodyEvents sink)
	{
		// Malformed or unmappable bytes become replacement characters instead of raising an error.
		this.decoder = Charset.forName(forced != null ? forced : charset).newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		this.chars = CharBuffer.allocate(size);
		this.sink = sink;
	}

	public void write(byte[] data, int offset, int length) throws Exception
	{
		ByteBuffer in = ByteBuffer.allocate(pending.remaining() + length);
		in.put(pending).put(data, offset, length).flip();
		// With size 4 and input "abcdef", the first pass overflows and sends "abcd", the second
		// sends the leftover "ef", and the third finds nothing and stops.
		while (decoder.decode(in, chars, false).isOverflow() || chars.position() > 0)
		{
			sink.onChars(chars.array(), 0, chars.position());
			chars.clear();
		}
		// in now holds only bytes the decoder could not finish, such as the first byte of a
		// two-byte UTF-8 character.
		pending = in;
	}
}
