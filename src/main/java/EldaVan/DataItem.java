/*
 * Base for OpenPGP packet data held either as a byte array or as streams. readInput pulls up to
 * streamLength bytes from the input stream, subclasses turn them into chunks in buffer through
 * readChunk, and readInto copies those chunks out; flushChunk, finishChunks and writeOutput push
 * results to the output stream. position and bufferLength are the state shared between readChunk
 * and readInto. getOutput first loads streamed input through loadOutput, then reads the in-memory
 * output. A failure of either stream becomes an ApiException with code 123.
 */
package EldaVan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The data of an OpenPGP packet (RFC 4880): held in memory, or streamed from an input stream and
 * to an output stream. Streamed input is pulled through readChunk, which leaves its result in
 * buffer from position up to bufferLength.
 */
public abstract class DataItem
{
	/** Input is read in chunks of this size. */
	protected static final int CHUNK = 131072;

	private int type;
	private byte[] data = ByteConstants.EMPTY_BYTES;
	private InputStream input;
	/**
	 * The bytes still to read from input; readInput counts it down and never asks for more than
	 * it.
	 */
	private long streamLength;
	private OutputStream output;

	protected int position;
	protected int bufferLength;
	/**
	 * Holds one full chunk with 1024 bytes to spare.
	 */
	protected byte[] buffer = new byte[CHUNK + 1024];
	protected StringBuilder text = new StringBuilder();

	/**
	 * Sets the packet tag, e.g. 9 for Symmetrically Encrypted Data.
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Returns the bytes the packet adds to its data.
	 */
	public abstract int getOverhead();

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDataLength()
	{
		return data.length;
	}

	/**
	 * Reads the data from a stream of the given length instead of memory.
	 */
	public void setInputStream(InputStream input, long length)
	{
		this.input = input;
		this.streamLength = length;
	}

	/**
	 * Writes the output to a stream instead of memory.
	 */
	public void setOutputStream(OutputStream output)
	{
		this.output = output;
	}

	public boolean isInputStreamed()
	{
		return input != null;
	}

	public boolean isOutputStreamed()
	{
		return output != null;
	}

	/**
	 * Returns the output: loaded from the streamed input first when there is one.
	 */
	public byte[] getOutput()
	{
		if (isInputStreamed())
		{
			loadOutput();
		}
		ByteArray out = new ByteArray();
		readOutput(out);
		return out.getBytes();
	}

	/**
	 * Reads up to max bytes of the input stream into b; returns the count, 0 at its end.
	 */
	protected int readInput(byte[] b, int max)
	{
		int n = 0;
		try
		{
			// Stops when max bytes are read, when the declared length is used up, or when read
			// returns 0 or -1. The int cast is safe because the smaller of the two values is at
			// most max - n.
			for (int r; n < max && streamLength > 0 && (r = input.read(b, n, (int) Math.min(max - n, streamLength))) > 0;)
			{
				n += r;
				streamLength -= r;
			}
		}
		catch (IOException ex)
		{
			throw new ApiException(ex, 123, StringUtils.exceptionMessage(ex));
		}
		return n;
	}

	protected boolean hasMoreInput()
	{
		return streamLength > 0;
	}

	/**
	 * Returns the number of input bytes not read yet.
	 */
	protected long getStreamLength()
	{
		return streamLength;
	}

	protected void writeOutput(byte[] b, int length)
	{
		try
		{
			output.write(b, 0, length);
		}
		catch (IOException ex)
		{
			throw new ApiException(ex, 123, StringUtils.exceptionMessage(ex));
		}
	}

	/**
	 * Pulls the streamed input through readChunk into target: all of it when max is negative,
	 * else up to max bytes.
	 */
	protected void readInto(ByteArray target, int max)
	{
		while (max < 0 || target.length() < max)
		{
			if (position >= bufferLength)
			{
				readChunk();
				// An empty chunk means the input is done, so with a positive max the target may
				// end up short.
				if (bufferLength == 0)
				{
					return;
				}
			}
			// Takes what is left in buffer, or only what max still allows: with max 10, 4 bytes in
			// target and 100 in buffer, n is 6. This relies on readChunk leaving position at its
			// first new byte.
			int n = max < 0 ? bufferLength - position : Math.min(bufferLength - position, max - target.length());
			target.append(Arrays.copyOfRange(buffer, position, position + n), n);
			position += n;
		}
	}

	/** Reads the next chunk of input into buffer. */
	protected abstract void readChunk() throws ApiException;

	/** Writes the whole blocks of buffer to the output. */
	protected abstract void flushChunk() throws ApiException;

	/** Writes what is left in buffer to the output. */
	protected abstract void finishChunks() throws ApiException;

	/** Appends the in-memory output to target. */
	protected abstract void readOutput(ByteArray target) throws ApiException;

	/** Loads the output from the streamed input. */
	protected abstract void loadOutput() throws ApiException;

	@Override
	public String toString()
	{
		text = new StringBuilder("Packet: tag = " + type);
		return text.toString();
	}
}
