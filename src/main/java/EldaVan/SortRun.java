/*
 * Stores one sorted run of an external sort in a temporary file. The constructor writes a row
 * count and then the rows; open returns a Reader that hands the rows back in the same order; close
 * deletes the file. Each Reader opens its own stream, which is closed only once that Reader
 * reaches the end.
 */
package EldaVan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * A sorted run of an external sort, kept in a temporary file until it is closed.
 */
class SortRun
{
	private final File file;

	/**
	 * Writes the rows, already in order, to a new run.
	 */
	SortRun(List<SortRow> rows) throws Exception
	{
		file = File.createTempFile("sortrun", ".tmp");
		// Also marked for deletion when the JVM exits, for the case where close is never called.
		file.deleteOnExit();
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try
		{
			// The count is written first, so a reader knows when to stop without relying on the
			// end of the stream.
			out.writeInt(rows.size());
			for (SortRow row : rows)
			{
				out.writeObject(row);
			}
		}
		finally
		{
			// Closing flushes the buffered stream; without it the last rows could stay unwritten.
			out.close();
		}
	}

	/**
	 * Reads the rows of the run in order.
	 */
	Reader open() throws Exception
	{
		return new Reader(new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))));
	}

	void close()
	{
		file.delete();
	}

	/**
	 * Reads a run's rows one after the other.
	 */
	static class Reader
	{
		private final ObjectInputStream in;
		private int left;

		Reader(ObjectInputStream in) throws Exception
		{
			this.in = in;
			// Reads the count at once, so opening an empty or truncated file throws here.
			this.left = in.readInt();
		}

		/**
		 * The next row, or null after the last (the file is closed then).
		 */
		SortRow next() throws Exception
		{
			// Also reached on every call after the end, so close may run more than once; closing
			// an already closed stream has no effect.
			if (left <= 0)
			{
				in.close();
				return null;
			}
			left--;
			try
			{
				return (SortRow) in.readObject();
			}
			catch (EOFException e)
			{
				in.close();
				return null;
			}
		}
	}
}
