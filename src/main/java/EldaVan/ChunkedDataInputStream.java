/*
 * Strips chunk framing from the wrapped stream. left counts the bytes still due in the current
 * chunk. When it reaches zero, the next read parses a size line. The zero-size chunk sets done,
 * after which every read returns -1.
 */
package EldaVan;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data of an HTTP body sent in chunks (Transfer-Encoding: chunked): each chunk is its
 * size in hex on a line, then its bytes and a line end; a chunk of size 0 ends the body, and the
 * trailer lines after it are not read.
 */
public class ChunkedDataInputStream extends FilterInputStream
{
	private int left;
	private boolean done;

	public ChunkedDataInputStream(InputStream in)
	{
		super(in);
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		// Routes single-byte reads through the chunk logic so framing is never returned as data.
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (left == 0 && !done)
		{
			String line = readLine();
			// The CR LF that ends the previous chunk's data reads as an empty line, so the size is
			// on the line after it. A ";" extension is dropped, and a size line that is not hex
			// throws NumberFormatException. For example, "5\r\nhello\r\n0\r\n" yields hello and
			// then -1.
			left = Integer.parseInt((line.isEmpty() ? readLine() : line).split(";")[0].trim(), 16);
			done = left == 0;
		}
		if (done)
		{
			return -1;
		}
		// Never reads past the current chunk, so the next size line stays in the stream.
		int n = in.read(b, off, Math.min(len, left));
		if (n < 0)
		{
			throw new IOException("The chunked body ends inside a chunk.");
		}
		left -= n;
		return n;
	}

	/**
	 * A line, without its CR LF.
	 */
	private String readLine() throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n';)
		{
			if (c < 0)
			{
				throw new IOException("The chunked body ends inside a chunk size.");
			}
			if (c != '\r')
			{
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
