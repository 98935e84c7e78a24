/*
 * Runs one client connection. configure, given the provider's options, joins the session pool and
 * opens every catalog database under its name; run then hands the socket to the subclass's serve
 * and always closes afterwards.
 */
package EldaVan;

import java.net.Socket;

/**
 * A client connection of a remoting provider: it serves the client on its socket until the client
 * quits, with the databases of the provider, each with an engine of its own.
 */
public abstract class RemotingSession extends Session
{
	private SessionPool pool;
	private Socket socket;

	protected RemotingSession()
	{
		super(null);
	}

	/**
	 * Takes the options the provider gives: the session joins the session pool and sees the
	 * databases of the catalog.
	 */
	public void configure(SessionOptions options)
	{
		pool = options.sessionPool;
		if (pool != null)
		{
			pool.add(this);
		}
		for (Database database : options.catalog.getDatabases())
		{
			getCatalogs().put(database.getName(), database.open(options.catalog.getDefaultProvider()));
		}
	}

	/**
	 * Serves the client; the session is closed when the client quits or the connection fails.
	 */
	void run(Socket socket)
	{
		this.socket = socket;
		try
		{
			serve(socket);
		}
		catch (Exception e)
		{
			// A failure ends the session: it is logged at level 2 under the connection id instead
			// of being thrown to the pool thread.
			server.getLogger().log(2, connectionId, MessageTranslator.format("Error: {0}", StringUtils.exceptionMessage(e)));
		}
		finally
		{
			close();
		}
	}

	protected abstract void serve(Socket socket) throws Exception;

	public void close()
	{
		if (pool != null)
		{
			pool.remove(this);
		}
		// close leaves the pool first and then closes the socket; a failure while closing the
		// socket is ignored, so close never throws.
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (java.io.IOException e)
		{
		}
	}
}
