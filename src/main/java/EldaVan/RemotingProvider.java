/*
 * Accepts TCP clients on a listening port and hands each one to a session that the subclass
 * creates, run on a fixed thread pool. listen must run first: it binds the socket, sizes the pool
 * and starts the acceptor thread, and stopListening ends both. The acceptor drops connections that
 * are over the connection or session caps, that come from addresses outside the allowed list, or,
 * with dynamic IP blocking, that come from addresses whose failed logons in a row, counted through
 * logonResult, have reached the limit. Users and databases arrive through setRawOption, and
 * sessions read passwords, variables and timeouts through the package-level getters.
 */
package EldaVan;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A remoting server: it listens on a TCP port and serves each client connection with a session
 * of the provider's protocol, over the databases of its catalog, to the users it knows.
 */
public abstract class RemotingProvider
{
	protected boolean stopped;
	/**
	 * Its size is compared with maxConnections and maxSessions each time a connection is accepted.
	 */
	protected SessionPool sessionPool = new SessionPool();
	protected Catalog catalog = new Catalog();
	protected ModuleRegistry registry = new ModuleRegistry();
	protected TypeRegistry typeRegistry = new TypeRegistry();
	/** Hears of schema changes clients make; none unless set. */
	public ChangeListener changeListener;
	/** The server's variables (version, character sets, ...) and status values. */
	public final SessionVariables configVariables = SessionVariables.defaults();
	public final SessionVariables statusVariables = new SessionVariables();
	private final SessionVariables userVariables = new SessionVariables();
	/**
	 * Maps a user name to its password; setRawOption fills it and getPassword reads it.
	 */
	private final Hashtable<String, String> users = new Hashtable<String, String>();
	private final String protocol;
	/**
	 * Counts accepted connections, and the value after each increment names the new session, so
	 * the first one is "1".
	 */
	private final AtomicInteger connections = new AtomicInteger();
	private Logger logger = new Logger(System.err, 1);
	private ServerSocket listener;
	private ExecutorService threads;
	/**
	 * Set to 0 to bind any free port; getLocalPort then reports the port actually bound.
	 */
	private int listeningPort = 3306;
	/**
	 * Caps the sessions in the pool and, while maxThreads is 0, also sizes the thread pool.
	 */
	private int maxConnections = 25;
	private int maxThreads;
	private int outBufferSize = 8192;
	/**
	 * 7200000 ms is two hours.
	 */
	private long sessionTimeout = 7200000L;
	/**
	 * 10000 ms is ten seconds.
	 */
	private long idleTcpTimeout = 10000L;
	private boolean keepAlive;
	private String allowedIpAddresses;
	private boolean authenticateClients;
	/**
	 * keepAliveTime and keepAliveInterval are in milliseconds; a max value of 0 means no cap.
	 */
	private int keepAliveTime, keepAliveInterval, maxSessions, maxUsers, maxDatabases, sslProtocols;
	private String sslCipherSuites;
	private boolean dynamicIpBlocking;
	/** Failed logons in a row by client address, which DynamicIPBlocking refuses from the fifth on. */
	private final Hashtable<String, Integer> failedLogons = new Hashtable<String, Integer>();
	/**
	 * The count reaches this at the fifth failure in a row, so from then on connections from that
	 * address are refused.
	 */
	static final int BLOCK_AFTER_FAILURES = 5;

	protected RemotingProvider(String protocol)
	{
		this.protocol = protocol;
	}

	public abstract void shutdown() throws Exception;

	/**
	 * Applies a setting of the provider by name.
	 */
	public abstract void applySetting(String key, Object value) throws Exception;

	protected abstract RemotingSession createSession(String serverName);

	/**
	 * Starts listening on the listening port (0 for any free one) and serving clients.
	 */
	public synchronized void listen() throws IOException
	{
		listener = new ServerSocket();
		listener.bind(new InetSocketAddress(listeningPort));
		// With the defaults (maxThreads 0, maxConnections 25) the pool has 25 threads; sessions
		// beyond that wait in the executor's queue.
		threads = Executors.newFixedThreadPool(maxThreads > 0 ? maxThreads : maxConnections);
		// accept runs on its own thread so that listen returns at once.
		Thread acceptor = new Thread(this::accept, protocol + " remoting server");
		acceptor.start();
		logger.log(2, "", MessageTranslator.format("{0} running on port {1}.", protocol, String.valueOf(getLocalPort())));
	}

	private void accept()
	{
		// The loop ends once stopListening closes the listener; the blocked accept then throws,
		// and that exception is not logged because the listener is already closed.
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				String address = socket.getInetAddress().getHostAddress();
				// Refuses the connection if it is over either cap, if the address is missing from
				// the space-stripped comma list, or, with dynamic blocking, if the address has
				// five failed logons in a row.
				if (sessionPool.size() >= maxConnections || (maxSessions > 0 && sessionPool.size() >= maxSessions) || (allowedIpAddresses != null
					&& !StringUtils.contains(StringUtils.split(allowedIpAddresses.replace(" ", ""), ","), address, true))
					|| (dynamicIpBlocking && failedLogons.getOrDefault(address, 0) >= BLOCK_AFTER_FAILURES))
				{
					socket.close();
					continue;
				}
				socket.setKeepAlive(keepAlive);
				// The idle time and interval options are set only when keep-alive is on.
				if (keepAlive)
				{
					setTcpOption(socket, "TCP_KEEPIDLE", keepAliveTime);
					setTcpOption(socket, "TCP_KEEPINTERVAL", keepAliveInterval);
				}
				RemotingSession session = createSession(String.valueOf(connections.incrementAndGet()));
				// The session runs on a pool thread, and its run method closes the socket when it
				// ends.
				threads.execute(() -> session.run(socket));
			}
			catch (IOException e)
			{
				if (!listener.isClosed())
				{
					logger.log(0, "", MessageTranslator.format("Error: {0}", StringUtils.exceptionMessage(e)));
				}
			}
		}
	}

	/**
	 * Sets a keep-alive time given in milliseconds as the TCP option of that name, in seconds, where
	 * the Java runtime has it (jdk.net.ExtendedSocketOptions, Java 11 on); 0 leaves the system's.
	 */
	private void setTcpOption(Socket socket, String name, int milliseconds)
	{
		try
		{
			if (milliseconds > 0)
			{
				// Looked up by reflection so that runtimes without jdk.net still run; on failure
				// the socket keeps the system values and a level-1 note is logged.
				Object option = Class.forName("jdk.net.ExtendedSocketOptions").getField(name).get(null);
				// Milliseconds become whole seconds, at least 1: 2500 ms gives 2 and 500 ms gives
				// 1.
				Socket.class.getMethod("setOption", java.net.SocketOption.class, Object.class).invoke(socket, option, Math.max(1, milliseconds / 1000));
			}
		}
		catch (Exception e)
		{
			logger.log(1, "", MessageTranslator.format("This operation is not supported.") + " " + name);
		}
	}

	/**
	 * Counts a client's logon: a failed one adds to its address's failures in a row, a successful
	 * one clears them.
	 */
	void logonResult(String address, boolean success)
	{
		// A success clears the address entirely, so blocking needs five new failures in a row.
		if (success)
		{
			failedLogons.remove(address);
		}
		else
		{
			failedLogons.merge(address, 1, Integer::sum);
		}
	}

	/**
	 * The port the server listens on.
	 */
	public int getLocalPort()
	{
		// Before listen this is the configured port; afterwards it is the bound one, which matters
		// when 0 was configured.
		return listener != null ? listener.getLocalPort() : listeningPort;
	}

	public synchronized void stopListening() throws IOException
	{
		// Before listen nothing happens; shutdown lets running sessions finish but takes no new
		// ones.
		if (listener != null)
		{
			listener.close();
			threads.shutdown();
		}
	}

	/**
	 * Takes a setting that has no setter, as name=value: User[name]=password adds a user,
	 * Database[name]=connection string a database.
	 */
	public void setRawOption(String option)
	{
		ConfigEntry entry = new ConfigEntry(option);
		boolean user = TextUtil.namesMatch("User", entry.getName());
		if (user || TextUtil.namesMatch("Database", entry.getName()))
		{
			// max_users and max_databases cap how many the server takes; new ones past it are left out.
			int count = user ? users.size() : 0;
			for (Database database : user ? java.util.Collections.<Database>emptyList() : catalog.getDatabases())
			{
				count += database.getProvider() != null ? 1 : 0;
			}
			boolean known = user ? users.containsKey(entry.getSubscript()) : catalog.getDatabase(entry.getSubscript()) != null;
			// A name already known is always replaced, even at the cap. With max_users 2 and users
			// a and b, User[c] is logged and dropped, while User[a] updates a's password.
			if ((user ? maxUsers : maxDatabases) > 0 && count >= (user ? maxUsers : maxDatabases) && !known)
			{
				logger.log(0, "", MessageTranslator.format("This operation is not supported.") + " " + option);
			}
			else if (user)
			{
				users.put(entry.getSubscript(), entry.getValue());
			}
			else
			{
				catalog.addDatabase(new Database(entry.getSubscript(), entry.getValue()));
			}
		}
		else
		{
			logger.log(1, "", MessageTranslator.format("This operation is not supported.") + " " + option);
		}
	}

	/**
	 * The password of a user, or null for an unknown user.
	 */
	String getPassword(String user)
	{
		return user == null ? null : users.get(user);
	}

	/**
	 * The variables of a scope: "@" the user variables, any other the server's, which the
	 * sessions share.
	 */
	public SessionVariables getVariables(String scope)
	{
		// Any scope other than "@", null included, gets the shared server variables.
		return "@".equals(scope) ? userVariables : configVariables;
	}

	/**
	 * The security context that authenticates clients in place of passwords: there is none here.
	 */
	protected Object getSecurityContext()
	{
		return null;
	}

	public Logger getLogger()
	{
		return logger;
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void setListeningPort(int port)
	{
		listeningPort = port;
	}

	public void setMaxConnections(int value)
	{
		maxConnections = value;
	}

	public void setMaxThreads(int value)
	{
		maxThreads = value;
	}

	/**
	 * How long a session may wait for its client's next command, in milliseconds.
	 */
	public void setSessionTimeout(long value)
	{
		sessionTimeout = value;
	}

	long getSessionTimeout()
	{
		return sessionTimeout;
	}

	/**
	 * How long a new connection may take to log on, in milliseconds.
	 */
	public void setIdleTcpTimeout(long value)
	{
		idleTcpTimeout = value;
	}

	long getIdleTcpTimeout()
	{
		return idleTcpTimeout;
	}

	public void setKeepAlive(boolean value)
	{
		keepAlive = value;
	}

	public void setOutBufferSize(int value)
	{
		outBufferSize = value;
	}

	int getOutBufferSize()
	{
		return outBufferSize;
	}

	/**
	 * The client addresses allowed to connect, separated by commas; all when not set.
	 */
	public void setAllowedIpAddresses(String value)
	{
		allowedIpAddresses = value;
	}

	/*
	 * The TLS settings are kept as given: the server speaks plain TCP.
	 */
	public void setAuthenticateClients(boolean value)
	{
		authenticateClients = value;
	}

	public void setKeepAliveTime(int value)
	{
		keepAliveTime = value;
	}

	public void setKeepAliveInterval(int value)
	{
		keepAliveInterval = value;
	}

	public void setMaxSessions(int value)
	{
		maxSessions = value;
	}

	public void setMaxUsers(int value)
	{
		maxUsers = value;
	}

	public void setMaxDatabases(int value)
	{
		maxDatabases = value;
	}

	public void setSslCipherSuites(String value)
	{
		sslCipherSuites = value;
	}

	public void setSslProtocols(int value)
	{
		sslProtocols = value;
	}

	public void setDynamicIpBlocking(boolean value)
	{
		dynamicIpBlocking = value;
	}
}
