/*
 * A single-method callback: record receives one statement's outcome, with its elapsed time as a
 * long count of milliseconds.
 */
package EldaVan;

/**
 * Hears of each statement a remoting session ran: protocol, database, its provider, user, time in
 * milliseconds and success. A session has none unless one is given.
 */
public interface QueryMonitor
{
	void record(String protocol, String database, String provider, String user, long milliseconds, boolean success);
}
