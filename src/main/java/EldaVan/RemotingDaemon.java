/*
 * Command-line entry point for the remoting daemon: main calls start, which calls configure to
 * parse arguments and build a MySqlProvider, then checks the licence, registers system databases
 * and listens. configure first handles the one-shot options (help, version, nodeid,
 * installlicense, install, uninstall, test) and returns null for them, so start stops without
 * listening. Otherwise it merges config-file entries with command-line options, the command line
 * winning, and pushes port, limits, timeouts, users and databases into the provider through
 * applySetting. Any exception reaching main is printed and ends the process with status 1.
 */
package EldaVan;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The MySQL remoting daemon: reads its options (and config file), creates the MySQL provider and
 * listens, once the server licence allows it.
 */
public class RemotingDaemon
{
	/**
	 * Printed by --version, written to the startup log line and error messages, and passed to the
	 * licence check.
	 */
	static final String PRODUCT = "Examplesoft Driver for Talkdesk";
	/**
	 * Each entry is a name and its help text; the order is the --help listing order, and isOption
	 * accepts only these names.
	 */
	private static final String[][] OPTIONS = {
		{ "port", "The port number to use to listen for TCP/IP connections. The default is 3306." },
		{ "connection", "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file." },
		{ "user", "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access." },
		{ "password", "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored." },
		{ "config", "The path of the configuration file for the daemon." },
		{ "database", "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line." },
		{ "maxc", "The maximum number of allowed TCP/IP connections. The default value is 25 connections." },
		{ "timeout", "The session timeout time in seconds. The default is 20." },
		{ "protocol", "The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL." },
		{ "logfile", "The path of the logfile." },
		{ "verbosity", "The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1." },
		{ "test", "The database to test the connection with. If this property is not specified, the default database is used." },
		{ "nodeid", "Displays the NodeId of this machine." },
		{ "version", "Displays the version of the driver." },
		{ "installlicense", "Installs the license on this machine. This option will prompt you for the type of license and other details." },
		{ "install", "Install remoting service." },
		{ "uninstall", "Uninstall remoting service." },
		{ "help", "Display this help and exit." } };
	/** The options that take no value; test takes the database's name when one follows. */
	private static final java.util.List<String> FLAGS = java.util.Arrays.asList("test", "nodeid", "version", "installlicense", "install", "uninstall");
	/** The name the remoting service is installed under. */
	static final String SERVICE = "TalkdeskMySQLRemoting";
	/** The provider's settings that the config file gives, each named as applySetting takes it. */
	private static final String[] SETTINGS = { "allowed_ipaddresses", "KeepAlive", "KeepAliveTime", "KeepAliveInterval", "MaxThreads",
		"IdleTcpTimeout", "max_sessions", "max_users", "max_databases", "OutBufferSize", "DynamicIPBlocking" };

	/**
	 * Any failure, from a bad option to a failed licence check or listen, is reported on stderr
	 * with exit status 1.
	 */
	public static void main(String[] args)
	{
		try
		{
			start(args);
		}
		catch (Exception e)
		{
			System.err.println(MessageTranslator.format("The remoting daemon cannot be started."));
			System.err.println(MessageTranslator.format("Error: {0}", StringUtils.exceptionMessage(e)));
			System.exit(1);
		}
	}

	/**
	 * Starts the daemon; returns the listening provider, or null when help was asked for.
	 */
	static MySqlProvider start(String[] args) throws Exception
	{
		// A null provider means configure already did a one-shot job, so nothing is licensed or
		// started.
		MySqlProvider provider = configure(args);
		if (provider == null)
		{
			return null;
		}
		// The server licence: what the licence engine reports must allow the MySQL remoting feature.
		String licenseUid = ValueEncoder.validate(0, null, new int[1], new String[] { "" }, false, false, new int[1]);
		// checkLicense runs before registerSystemDatabases and listen, so if it throws, main
		// reports the error and listen is never called.
		provider.checkLicense(licenseUid, PRODUCT);
		provider.registerSystemDatabases();
		provider.listen();
		return provider;
	}

	/**
	 * Reads the options and the config file and creates the provider with their settings; null
	 * when an option that does its own job (help, version, test, ...) was given.
	 */
	static MySqlProvider configure(String[] args) throws Exception
	{
		// Command-line options keyed by name without leading dashes; a repeated option overwrites
		// the earlier value.
		Hashtable<String, String> cli = new Hashtable<String, String>();
		for (int i = 0; i < args.length; i++)
		{
			// Strips one or two leading dashes, so -port and --port are the same option; names are
			// matched case-sensitively.
			String name = args[i].replaceFirst("^--?", "");
			// Help is acted on as soon as it is seen, before any argument after it is parsed or
			// checked.
			if (name.equals("h") || name.equals("help"))
			{
				for (String[] option : OPTIONS)
				{
					System.out.printf("  --%-16s %s%n", option[0], MessageTranslator.format(option[1]));
				}
				return null;
			}
			if (FLAGS.contains(name))
			{
				// Flags store an empty string; only test takes the next argument, and only when it
				// does not start with a dash, so --test db1 --port 3307 stores test=db1 while
				// --test --port 3307 stores an empty test.
				cli.put(name, name.equals("test") && i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "");
				continue;
			}
			// A value-taking option needs a following argument and a name from OPTIONS; a trailing
			// --port or an unknown --foo x both throw Invalid operation with the offending
			// argument.
			if (i + 1 == args.length || !isOption(name))
			{
				throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format("Invalid operation.") + " " + args[i]));
			}
			// The next argument is consumed as the value even if it starts with a dash.
			cli.put(name, args[++i]);
		}
		// One-shot options are checked in this fixed order, so with both --version and --nodeid
		// only the version is printed.
		if (cli.containsKey("version"))
		{
			TalkdeskDriver driver = new TalkdeskDriver();
			System.out.println(PRODUCT + " " + driver.getMajorVersion() + "." + driver.getMinorVersion());
			return null;
		}
		if (cli.containsKey("nodeid"))
		{
			System.out.println(ValueEncoder.nodeId());
			return null;
		}
		if (cli.containsKey("installlicense"))
		{
			// The licence prompts are answered on standard input, decoded as UTF-8.
			installLicense(new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8)));
			return null;
		}
		if (cli.containsKey("install") || cli.containsKey("uninstall"))
		{
			// The service runs the daemon with the other options given here.
			StringBuilder command = new StringBuilder("java -cp " + System.getProperty("java.class.path") + " " + RemotingDaemon.class.getName());
			for (String arg : args)
			{
				// Every argument except -install, --install, -uninstall and --uninstall is
				// re-added, wrapped in double quotes when it contains a space, so the service
				// starts with the same options.
				command.append(arg.matches("--?(un)?install") ? "" : " " + (arg.contains(" ") ? "\"" + arg + "\"" : arg));
			}
			if (cli.containsKey("install"))
			{
				ServiceManager.install(SERVICE, command.toString());
			}
			else
			{
				ServiceManager.uninstall(SERVICE);
			}
			return null;
		}
		// The config file gives what the command line does not; user[name] and database[name]
		// lines are its users and databases sections.
		Hashtable<String, String> options = new Hashtable<String, String>();
		Map<String, String> users = new LinkedHashMap<String, String>();
		Map<String, String> databases = new LinkedHashMap<String, String>();
		if (cli.containsKey("config"))
		{
			for (String line : Files.readAllLines(Paths.get(cli.get("config")), StandardCharsets.UTF_8))
			{
				ConfigEntry entry = new ConfigEntry(line.trim(), true);
				// Names are lower-cased so config keys match the lower-case command-line option
				// names whatever their case in the file.
				String name = entry.getName().toLowerCase();
				// Blank lines, # comments, [section] headers and entries ConfigEntry reports as
				// flags are skipped.
				if (line.trim().isEmpty() || line.trim().startsWith("#") || line.trim().startsWith("[") || entry.isFlag())
				{
					continue;
				}
				// Plain name=value lines become options, a later line overwriting an earlier one;
				// subscripted lines are kept only for user and database, so user[u1]=pw1 adds user
				// u1 with password pw1.
				if (entry.getSubscript().isEmpty())
				{
					options.put(name, entry.getValue());
				}
				else if (name.equals("user") || name.equals("database"))
				{
					(name.equals("user") ? users : databases).put(entry.getSubscript(), entry.getValue());
				}
			}
		}
		// Command-line values overwrite config-file values of the same name.
		options.putAll(cli);
		// Only MYSQL in any case passes; --protocol TDS throws here, before any provider is
		// created.
		String protocol = options.containsKey("protocol") ? options.get("protocol") : "MYSQL";
		if (!protocol.equalsIgnoreCase("MYSQL"))
		{
			throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format("The {0} protocol is not supported in this version of {1}.", protocol, PRODUCT)));
		}
		MySqlProvider provider = new MySqlProvider();
		// The logger is set before the settings so the starting message can be logged; a
		// non-numeric verbosity, port, maxc or timeout makes the parse throw.
		provider.setLogger(Logger.open(options.get("logfile"), Integer.parseInt(value(options, "verbosity", "1"))));
		provider.getLogger().log(2, "", MessageTranslator.format("{0} remoting server is starting.", PRODUCT));
		provider.applySetting("ListeningPort", Integer.valueOf(value(options, "port", "3306")));
		provider.applySetting("MaxConnections", Integer.valueOf(value(options, "maxc", "25")));
		// timeout is given in seconds and applied in milliseconds as a long: the default 20
		// becomes 20000.
		provider.applySetting("SessionTimeout", Long.parseLong(value(options, "timeout", "20")) * 1000);
		// None of these names is in OPTIONS, so only the config file can supply them; its names
		// were lower-cased, hence the lower-case lookup.
		for (String setting : SETTINGS)
		{
			String text = options.get(setting.toLowerCase());
			if (text != null)
			{
				boolean flag = setting.equals("KeepAlive") || setting.equals("DynamicIPBlocking");
				// A flag or number reads as a config entry's value does (yes/no, 1/0, true/false; 0x for hex).
				ConfigEntry entry = new ConfigEntry(setting + "=" + text);
				// allowed_ipaddresses and IdleTcpTimeout are passed as raw text, KeepAlive and
				// DynamicIPBlocking as booleans, and the rest as ints parsed by ConfigEntry.
				provider.applySetting(setting, setting.equals("allowed_ipaddresses") || setting.equals("IdleTcpTimeout") ? text
					: flag ? (Object) entry.asBoolean() : entry.asInt());
			}
		}
		if (options.containsKey("user"))
		{
			String user = options.get("user");
			// A user option narrows access to that one user: with --password on the command line
			// that password wins; else a config user[name] line gives it; else the plain password
			// option, or empty. With config user[u1]=pw1 and --user u1, pw1 is kept; adding
			// --password x gives x.
			users.put(user, cli.containsKey("password") || !users.containsKey(user) ? value(options, "password", "") : users.get(user));
			// All other users from the config file are dropped.
			users.keySet().retainAll(java.util.Collections.singleton(user));
		}
		if (options.containsKey("database"))
		{
			String database = options.get("database");
			// A database option keeps only that database; its connection is a command-line
			// --connection, else its config database[name] string, else the plain connection
			// option, which may be absent and then fails the empty check below.
			databases.put(database, cli.containsKey("connection") || !databases.containsKey(database) ? options.get("connection") : databases.get(database));
			databases.keySet().retainAll(java.util.Collections.singleton(database));
		}
		else if (cli.containsKey("connection") || databases.isEmpty() && options.containsKey("connection"))
		{
			// A connection string on the command line is the one surfaced; else the config file's.
			databases.clear();
			databases.put(ProviderConnection.CATALOG, options.get("connection"));
		}
		// Each remaining user becomes an indexed setting, so user u1 gives User[u1].
		for (Map.Entry<String, String> user : users.entrySet())
		{
			provider.applySetting("User[" + user.getKey() + "]", user.getValue());
		}
		for (Map.Entry<String, String> database : databases.entrySet())
		{
			// Checked for every database before --test is handled, so an empty or absent
			// connection string stops even a test run.
			if (StringUtils.isNullOrEmpty(database.getValue()))
			{
				throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format("The connection string cannot be empty.")));
			}
			provider.applySetting("Database[" + database.getKey() + "]", database.getValue());
		}
		if (cli.containsKey("test"))
		{
			// An empty test name picks the first database in config-file order, or the only one
			// after narrowing; with no databases the empty name fails as unknown in
			// testConnection.
			testConnection(cli.get("test").isEmpty() && !databases.isEmpty() ? databases.keySet().iterator().next() : cli.get("test"), databases);
			return null;
		}
		return provider;
	}

	/**
	 * Prints the database's connection string and tests it as the connection dialog does: the
	 * driver connects and reads the Account table, so the API checks the credentials.
	 */
	private static void testConnection(String database, Map<String, String> databases) throws Exception
	{
		// Only databases configured above can be tested.
		if (!databases.containsKey(database))
		{
			throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format("Unknown database '{0}'.", database)));
		}
		System.out.println(MessageTranslator.format("The database [{0}] connection string is {1}.", database, databases.get(database)));
		DriverConnection connection = new DriverConnection();
		// A failed connect is printed rather than thrown, so --test reports the error and
		// configure still returns null; close runs either way.
		try
		{
			connection.connect(databases.get(database));
			System.out.println(MessageTranslator.format("Connection test successful."));
		}
		catch (Exception e)
		{
			System.out.println(MessageTranslator.format("Error: {0}", StringUtils.exceptionMessage(e)));
		}
		finally
		{
			connection.close();
		}
	}

	/**
	 * Asks for the type of licence and its details and has the licence engine install it.
	 */
	private static void installLicense(java.io.BufferedReader in) throws Exception
	{
		System.out.print("License type (1 = product key, 2 = trial): ");
		// String.valueOf turns a null line at end of input into the text null, so anything but 2,
		// including closed input, selects a product key.
		boolean trial = "2".equals(String.valueOf(in.readLine()).trim());
		System.out.print(trial ? "Email: " : "Product key: ");
		PropertyList parameters = new PropertyList();
		parameters.add(new PropertyEntry(trial ? "Email" : "ProductKey", String.valueOf(in.readLine()).trim()));
		LicenseUtil.installLicense(trial ? "SYS_INSTALLTRIALLICENSE" : "SYS_ACTIVATELICENSE", parameters, true);
	}

	/**
	 * Linear search of OPTIONS; flag names and help also match, but those are handled before this
	 * is reached.
	 */
	private static boolean isOption(String name)
	{
		for (String[] option : OPTIONS)
		{
			if (option[0].equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Lets a default stand in for an absent option; a present value is returned as given, even
	 * when empty.
	 */
	private static String value(Hashtable<String, String> options, String name, String defaultValue)
	{
		return options.containsKey(name) ? options.get(name) : defaultValue;
	}
}
