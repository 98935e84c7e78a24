/*
 * Every message passes through write(level, category, message): messages above the verbosity are
 * dropped. The rest go to the shared java.util.logging logger and, when a log file is set and the
 * module filter allows, to that file as a timestamped line. File writes hold a class-wide lock,
 * check the size first, and call roll to switch to a new file and remove old ones. logfile moves
 * to each new file, while base keeps the configured name for naming and pruning.
 */
package EldaVan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The log of a connection, on java.util.logging. A message is written when its level (0 errors,
 * 1 failures, 2 warnings, higher numbers more detail) is at most the connection's Verbosity
 * (default 1). With a Logfile, it is written to that file too, one line each: only the modules (the
 * categories, as EXECUTE) LogModules lists, separated by semicolons, when it is set. A file that
 * reaches MaxLogFileSize (as "10 MB"; 100 MB by default) is left as it is and the log goes on in a
 * new file with the date and time appended to the name; past MaxLogFileCount files (-1 for no
 * limit), the oldest is removed.
 */
public class ConnectionLog
{
	private static final Logger LOGGER = Logger.getLogger("EldaVan.Connection");
	/**
	 * Accepts a whole number with an optional K, M or G and an optional B, in any case and with
	 * surrounding spaces, as "10 MB", "512k" or "2048".
	 */
	private static final Pattern SIZE = Pattern.compile("\\s*(\\d+)\\s*([KMG]?)B?\\s*", Pattern.CASE_INSENSITIVE);

	private final int verbosity;
	private File logfile;
	private File base;
	private List<String> modules;
	private long maxSize;
	private int maxCount;

	/**
	 * The log of a connection with its settings Logfile, LogModules, MaxLogFileSize and
	 * MaxLogFileCount.
	 */
	public ConnectionLog(int verbosity, Settings settings)
	{
		this.verbosity = verbosity;
		String file = settings.getString("Logfile");
		// A missing or blank Logfile turns file output off; the name is trimmed.
		logfile = StringUtils.isBlank(file) ? null : new File(file.trim());
		String list = settings.getString("LogModules");
		// Upper-cased so it matches upper-case category names such as EXECUTE: "execute; parse"
		// becomes the list EXECUTE, PARSE.
		modules = StringUtils.isBlank(list) ? null : Arrays.asList(list.trim().toUpperCase().split("\\s*;\\s*"));
		// base keeps the configured file, while logfile moves to each new file that roll creates.
		base = logfile;
		Matcher size = SIZE.matcher(StringUtils.orDefault(settings.getString("MaxLogFileSize"), ""));
		// The unit's position in " KMG" times 10 is the shift: for "10 MB" M is at 2, so 10 << 20
		// = 10485760 bytes; with no unit the shift is 0, so "2048" means 2048 bytes. A missing or
		// unmatched value gives 100 << 20 bytes.
		maxSize = size.matches() ? Long.parseLong(size.group(1)) << (10 * " KMG".indexOf(size.group(2).toUpperCase())) : 100L << 20;
		// roll removes files only when maxCount is above 0, so -1, 0 or any negative value keeps
		// every file.
		maxCount = StringUtils.toInt(settings.getString("MaxLogFileCount"), -1);
	}

	public void log(int level, LogCategory category, String message)
	{
		// The category is put in brackets before the message, as "[EXECUTE] started"; the other
		// overload passes no category, which also skips the module filter.
		write(level, category, "[" + category + "] " + message);
	}

	public void log(int level, String message)
	{
		write(level, null, message);
	}

	private void write(int level, LogCategory category, String message)
	{
		if (level <= verbosity)
		{
			// Levels 0 and 1 become WARNING and every other level FINE, so detail messages appear
			// only if that logger is set to show FINE.
			LOGGER.log(level <= 1 ? Level.WARNING : Level.FINE, message);
			// A message without a category is written whatever LogModules holds; one with a
			// category needs its name in the list when a list is set.
			if (logfile != null && (modules == null || category == null || modules.contains(category.name())))
			{
				// Each line is a local timestamp with milliseconds, the level in brackets, the
				// message and a line break.
				write(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + message + StringUtils.NEW_LINE);
			}
		}
	}

	private void write(String line)
	{
		byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
		// Locks on the class rather than the instance, so connections writing the same file cannot
		// interleave the size check, the roll and the append.
		synchronized (ConnectionLog.class)
		{
			try
			{
				// Rolls before a line that would pass maxSize, but never when the file is empty or
				// missing, so a line longer than maxSize still goes into a fresh file. With
				// maxSize 100, a 90-byte file and a 20-byte line, 110 > 100, so it rolls first.
				if (logfile.length() > 0 && logfile.length() + bytes.length > maxSize)
				{
					roll();
				}
				// Opened in append mode for each line and closed right after by
				// try-with-resources.
				try (OutputStream out = new FileOutputStream(logfile, true))
				{
					out.write(bytes);
				}
			}
			catch (IOException e)
			{
				// Only IOException is caught here; the failed line is dropped and the failure goes
				// to the java.util.logging logger.
				LOGGER.log(Level.WARNING, "The log file " + logfile + " cannot be written: " + e.getMessage());
			}
		}
	}

	/**
	 * Goes on in a new file, the name with the date and time appended, and removes the oldest files
	 * of the log past MaxLogFileCount.
	 */
	private void roll()
	{
		String name = base.getName();
		// Splits the name at its last dot unless that dot comes first: "app.log" gives prefix
		// "app_" and suffix ".log", while "app" or ".log" get no suffix.
		int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
		String prefix = name.substring(0, dot) + "_";
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
		// The new name is the prefix, a yyyyMMdd_HHmmssSSS stamp and the suffix, placed in the
		// configured file's directory.
		logfile = new File(base.getParentFile(), prefix + stamp + name.substring(dot));
		// If that name already exists within the same millisecond, _1, _2 and so on are added
		// until it is free, so roll never reuses an existing file.
		for (int i = 1; logfile.exists(); i++)
		{
			logfile = new File(base.getParentFile(), prefix + stamp + "_" + i + name.substring(dot));
		}
		// The files of the log, oldest written first whichever connection wrote them (by name, the one
		// without a date first, within the same millisecond); the new file counts too.
		List<File> log = new ArrayList<File>();
		// Lists through the absolute path, so a bare file name still finds the current directory;
		// a null listing removes nothing.
		File[] files = base.getAbsoluteFile().getParentFile().listFiles();
		for (File f : files == null ? new File[0] : files)
		{
			// Counts the configured file itself and every name that starts with the prefix and
			// ends with the suffix, which covers all rolled files.
			if (f.getName().equals(name) || f.getName().startsWith(prefix) && f.getName().endsWith(name.substring(dot)))
			{
				log.add(f);
			}
		}
		// Name order first, then a stable sort by modification time, so files with equal times
		// stay in name order.
		Collections.sort(log);
		Collections.sort(log, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		// The new file does not exist yet but counts, hence the + 1: with maxCount 3 and four
		// files listed, 4 + 1 - 3 = 2 of the oldest are deleted, leaving two old files plus the
		// new one.
		for (int i = 0; maxCount > 0 && i < log.size() + 1 - maxCount; i++)
		{
			log.get(i).delete();
		}
	}

	/**
	 * True when messages of the level are written.
	 */
	public boolean writes(int level)
	{
		// Applies the same level test as write, without the module filter.
		return level <= verbosity;
	}
}
