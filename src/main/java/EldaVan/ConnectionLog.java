package EldaVan;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of a connection, on java.util.logging. A message is written when its level (0 errors,
 * 1 failures, 2 warnings, higher numbers more detail) is at most the connection's Verbosity
 * (default 1).
 */
public class ConnectionLog
{
	private static final Logger LOGGER = Logger.getLogger("EldaVan.Connection");

	private final int verbosity;

	public ConnectionLog(int verbosity)
	{
		this.verbosity = verbosity;
	}

	public void log(int level, LogCategory category, String message)
	{
		log(level, "[" + category + "] " + message);
	}

	public void log(int level, String message)
	{
		if (level <= verbosity)
		{
			LOGGER.log(level <= 1 ? Level.WARNING : Level.FINE, message);
		}
	}

	/**
	 * True when messages of the level are written.
	 */
	public boolean writes(int level)
	{
		return level <= verbosity;
	}
}
