/*
 * Writes timestamped daemon log lines filtered by level. open picks the output once, and each log
 * call prints only when its level doesn't exceed the verbosity fixed at construction; with
 * verbosity 1, levels 0 and 1 print and level 2 is dropped.
 */
package EldaVan;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of the remoting daemon: to the log file, or to standard error without one. A message is
 * written when its level (0 errors, 1 failures, 2 information) is at most the verbosity.
 */
public class Logger
{
	private final PrintStream out;
	private final int verbosity;

	public Logger(PrintStream out, int verbosity)
	{
		this.out = out;
		this.verbosity = verbosity;
	}

	/**
	 * The log that appends to the file, or writes to standard error for none.
	 */
	public static Logger open(String logFile, int verbosity) throws ConfigException
	{
		try
		{
			// The file is opened for appending, with auto-flush and UTF-8, so existing content
			// stays and each println reaches the file at once.
			return new Logger(logFile == null ? System.err : new PrintStream(new FileOutputStream(logFile, true), true, "UTF-8"), verbosity);
		}
		catch (java.io.IOException e)
		{
			throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format(
				"The remoting server can't write to the log file at '{0}'. Error: {1}.", logFile, StringUtils.exceptionMessage(e))));
		}
	}

	/**
	 * Logs a message about a connection (its id; "" for the server).
	 */
	public void log(int level, String connectionId, String message)
	{
		if (level <= verbosity)
		{
			// A new SimpleDateFormat per call means no formatter is shared between threads; the
			// line holds the time, the connection id in brackets, then the message.
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + connectionId + "] " + message);
		}
	}
}
