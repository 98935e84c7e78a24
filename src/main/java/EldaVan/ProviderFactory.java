/*
 * One process-wide instance, obtained from getInstance, hands out connections. createConnection
 * and release are synchronized on that instance, so pool state changes under one lock, and a
 * waiting request sleeps in wait() until release calls notifyAll. For each connection string it
 * keeps the merged settings, a stack of free connections, and a count of every live pooled
 * connection, whether in use or free.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Creates the provider connections of every client of the provider in this process. With
 * UseConnectionPooling, it keeps the settings a connection string was opened with, so a later
 * connection with the same string reuses them, and a pool of its provider connections: a closed
 * connection returns to it (release) and the next one of that string takes it again. A pool holds
 * at most PoolMaxSize connections, in use or not; past that a request waits PoolWaitTime seconds for
 * one to return, then fails. A connection idle for more than PoolIdleTimeout seconds, or older than
 * ConnectionLifeTime, is dropped, the idle ones only while PoolMinSize remain.
 */
public class ProviderFactory
{
  private static final ProviderFactory instance = new ProviderFactory();
  private final Hashtable<String, Hashtable> pooledSettings = new Hashtable<String, Hashtable>();
  private final Hashtable<String, List<ProviderConnection>> idle = new Hashtable<String, List<ProviderConnection>>();
  /**
   * Counts each pooled connection of a string that is handed out or free. The free ones also sit
   * in idle. PoolMaxSize and PoolMinSize are checked against this count.
   */
  private final Hashtable<String, Integer> sizes = new Hashtable<String, Integer>();
  
  public static ProviderFactory getInstance()
  {
    return instance;
  }
  
  /**
   * Returns the settings kept for the connection string, or null when there are none.
   */
  public Hashtable lookup(String connectionString)
  {
    return pooledSettings.get(connectionString);
  }
  
  /**
   * The client names the caller, such as "JDBC Driver"; the provider serves every client alike.
   * The settings are the merged ones the connection is opened with, and rawProperties only those
   * the caller supplied. Where settings are kept for the connection string, the given ones are laid
   * over copies of them.
   */
  public synchronized ProviderConnection createConnection(String client, String connectionString, Hashtable properties, Hashtable rawProperties)
    throws ConfigException, InterruptedException
  {
    Hashtable settings = new Hashtable();
    Hashtable pooled = lookup(connectionString);
    if (pooled != null) {
      settings.putAll(pooled);
    }
    settings.putAll(properties);
    // Keys are read in lowercase. Without pooling, a new connection gets the merged table and
    // nothing is remembered.
    if (!"true".equalsIgnoreCase(String.valueOf(settings.get("useconnectionpooling")))) {
      return new ProviderConnection(connectionString, settings);
    }
    // The same merged table goes to the pool and to new connections; the next request for this
    // string copies it before laying its own properties over it.
    pooledSettings.put(connectionString, settings);
    List<ProviderConnection> free = idle.get(connectionString);
    if (free == null) {
      idle.put(connectionString, free = new ArrayList<ProviderConnection>());
    }
    // The deadline is fixed once, before the loop, so wake-ups do not extend it: with PoolWaitTime
    // 60, a request gives up 60000 ms after it started.
    long deadline = System.currentTimeMillis() + 1000L * number(settings, "poolwaittime", 60);
    while (true)
    {
      // Walked from the end so that removing an entry does not shift the ones still to visit.
      // Expired connections always go, but idle ones only while the count exceeds PoolMinSize.
      // With a minimum of 1 and a count of 3, at most two stale ones are dropped.
      for (int i = free.size() - 1; i >= 0; i--)
      {
        ProviderConnection connection = free.get(i);
        boolean idleTooLong = System.currentTimeMillis() - connection.idleSince > 1000L * number(settings, "poolidletimeout", 60);
        if (connection.isExpired() || idleTooLong && sizes.get(connectionString) > number(settings, "poolminsize", 1))
        {
          free.remove(i);
          sizes.put(connectionString, sizes.get(connectionString) - 1);
        }
      }
      if (!free.isEmpty()) {
        // The most recently released connection is reused first.
        return free.remove(free.size() - 1);
      }
      int size = sizes.containsKey(connectionString) ? sizes.get(connectionString) : 0;
      if (size < number(settings, "poolmaxsize", 100))
      {
        sizes.put(connectionString, size + 1);
        ProviderConnection connection = new ProviderConnection(connectionString, settings);
        connection.pooled = true;
        return connection;
      }
      long wait = deadline - System.currentTimeMillis();
      if (wait <= 0) {
        throw SqlException.create(ErrorCategory.CORE, "No connection of the pool became free within PoolWaitTime ({0} seconds): all {1} (PoolMaxSize) are in use.", number(settings, "poolwaittime", 60), size);
      }
      // wait() gives up the lock so release can run. After waking, the loop trims and checks
      // again, because notifyAll wakes every waiter and only one of them gets a returned
      // connection.
      wait(wait);
    }
  }
  
  /**
   * Returns a closed connection to the pool of its connection string; a connection of no pool, or
   * past its ConnectionLifeTime, is dropped.
   */
  public synchronized void release(ProviderConnection connection)
  {
    if (connection.pooled)
    {
      if (connection.isExpired()) {
        // An expired connection is not kept but frees its place in the count. Either way, waiters
        // are woken so one can take a free connection or a new slot.
        sizes.put(connection.getConnectionString(), sizes.get(connection.getConnectionString()) - 1);
      } else {
        connection.idleSince = System.currentTimeMillis();
        idle.get(connection.getConnectionString()).add(connection);
      }
      notifyAll();
    }
  }
  
  private static int number(Hashtable settings, String name, int defaultValue)
  {
    // The name must be the lowercase key; a missing setting gives the default.
    return StringUtils.toInt(settings.get(name) == null ? null : settings.get(name).toString(), defaultValue);
  }
}
