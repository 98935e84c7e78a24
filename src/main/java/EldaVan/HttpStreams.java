/*
 * Gets an input stream from a connection object; only a Socket is supported.
 */
package EldaVan;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Streams of the connections HTTP messages come over.
 */
public class HttpStreams
{
	/**
	 * The stream a message is read from: that of a socket.
	 */
	public static InputStream getInputStream(Object connection) throws IOException
	{
		if (connection instanceof Socket)
		{
			return ((Socket) connection).getInputStream();
		}
		// Any other object, null included, fails with an IOException instead of returning null.
		throw new IOException("The message has no connection to read from.");
	}
}
