/*
 * A thread-safe list of a provider's open sessions. add, remove and size lock on the pool, and
 * getSessions returns a copy, so callers can iterate without holding the lock.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The open sessions of a remoting provider.
 */
public class SessionPool
{
	private final List<RemotingSession> sessions = new ArrayList<RemotingSession>();

	public synchronized void add(RemotingSession session)
	{
		sessions.add(session);
	}

	public synchronized void remove(RemotingSession session)
	{
		// ArrayList.remove drops only the first equal entry, so a session added twice is still
		// listed once after one remove.
		sessions.remove(session);
	}

	public synchronized int size()
	{
		return sessions.size();
	}

	/**
	 * The open sessions, in the order they opened.
	 */
	public synchronized List<RemotingSession> getSessions()
	{
		return new ArrayList<RemotingSession>(sessions);
	}

	/**
	 * Closes every open session.
	 */
	public void closeAll()
	{
		List<RemotingSession> open;
		// The list is copied under the lock and the sessions are closed outside it. This way no
		// close runs while the pool is locked, and a close that calls back into remove cannot
		// change the list being iterated.
		synchronized (this)
		{
			open = new ArrayList<RemotingSession>(sessions);
		}
		for (RemotingSession session : open)
		{
			session.close();
		}
	}
}
