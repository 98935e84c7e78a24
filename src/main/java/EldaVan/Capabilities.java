/*
 * Holds a connection's supported statement kinds as a set of names, answering supports with a
 * lower-cased lookup. actionOf maps a parsed statement to its upper-case action name.
 */
package EldaVan;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * What the data source of a connection can do, by the lower-case name of the statement that does
 * it ("select", "insert", "truncate", ...).
 */
public class Capabilities
{
	private final Set<String> supported;

	public Capabilities(String... supported)
	{
		// Names are stored exactly as passed, while supports lower-cases its argument, so names
		// must be given in lower case to ever match.
		this.supported = new HashSet<String>(Arrays.asList(supported));
	}

	public boolean supports(String capability)
	{
		return supported.contains(capability.toLowerCase(Locale.ROOT));
	}

	/**
	 * The name of what a statement does, as the engine reports it: SELECT, INSERT, UPDATE, DELETE,
	 * TRUNCATE, EXPLAIN, EXEC, CREATE or ALTER.
	 */
	public static String actionOf(SqlVisitor statement)
	{
		// The checks run in this order, so a statement that matches more than one type gets the
		// first name. Anything that matches none and is not a CreateTableStatement is reported as
		// ALTER.
		if (statement instanceof RowSource)
		{
			return "SELECT";
		}
		if (statement instanceof InsertStatement)
		{
			return "INSERT";
		}
		if (statement instanceof UpdateStatement)
		{
			return "UPDATE";
		}
		if (statement instanceof DeleteStatement)
		{
			return "DELETE";
		}
		if (statement instanceof TruncateClause)
		{
			return "TRUNCATE";
		}
		if (statement instanceof ExplainClause)
		{
			return "EXPLAIN";
		}
		if (statement instanceof ExecClause)
		{
			return "EXEC";
		}
		return statement instanceof CreateTableStatement ? "CREATE" : "ALTER";
	}
}
