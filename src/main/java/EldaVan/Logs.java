/*
 * Wraps the java.util.logging Logger named EldaVan.Session, shared by every session, and writes
 * each message at INFO.
 */
package EldaVan;

import java.util.logging.Logger;

/**
 * The log of a session, on java.util.logging.
 */
public class Logs
{
	private final Logger logger;

	private Logs(Logger logger)
	{
		this.logger = logger;
	}

	public static Logs forSession(Session session)
	{
		return new Logs(Logger.getLogger("EldaVan.Session"));
	}

	public void log(String message, LogLevel level)
	{
		logger.info(message);
	}
}
