/*
 * Holds a client command's code and text unchanged, and maps any code to a display name, with a
 * fallback for codes outside the table.
 */
package EldaVan;

/**
 * A command a MySQL client sent: its code (COM_QUERY, ...) and its text (the SQL of a query, the
 * database of COM_INIT_DB).
 */
public class Command
{
	public static final int QUIT = 1, INIT_DB = 2, QUERY = 3;
	/**
	 * Indexed by command code, so each name's position must equal its code; QUIT, INIT_DB and
	 * QUERY point at entries 1, 2 and 3.
	 */
	private static final String[] NAMES = { "Sleep", "Quit", "Init DB", "Query", "Field List", "Create DB", "Drop DB", "Refresh",
		"Shutdown", "Statistics", "Processlist", "Connect", "Kill", "Debug", "Ping", "Time", "Delayed insert", "Change user",
		"Binlog Dump", "Table Dump", "Connect Out", "Register Slave", "Prepare", "Execute", "Long Data", "Close stmt",
		"Reset stmt", "Set option", "Fetch", "Daemon", "Binlog Dump GTID", "Reset Connection" };
	private final int code;
	private final String sql;

	public Command(int code, String sql)
	{
		this.code = code;
		this.sql = sql;
	}

	public int getCode()
	{
		return code;
	}

	public String getSql()
	{
		return sql;
	}

	/**
	 * The name of a command code, as the MySQL log writes it.
	 */
	public static String typeName(int code)
	{
		// Codes outside 0 to 31 fall back to a generated name: 40 gives "Command 40" instead of an
		// index error.
		return code >= 0 && code < NAMES.length ? NAMES[code] : "Command " + code;
	}
}
