/*
 * Static factories for the column metadata sent ahead of result rows: a fixed connection-id
 * column, text columns for functions, variables and name lists, and an engine result's own
 * columns. Every column built here comes from the one template in column, which varies only the
 * name, JDBC type and length.
 */
package EldaVan;

import java.sql.Types;

/**
 * The columns of the MySQL remoting server's result sets.
 */
public class ColumnDescriptors
{
	public static final ColumnMeta[] CONNECTION_ID_COLUMNS = { column(SystemFunctions.CONNECTION_ID, Types.BIGINT, 20) };
	public static final ColumnMeta[] EMPTY_COLUMNS = {};

	/**
	 * The columns of an engine result. The engine's columns carry their sizes, so no rows need to
	 * be read ahead to size them.
	 */
	public static ColumnMeta[] fromResult(Result result, int lookahead) throws ConfigException
	{
		// The lookahead argument is not used, because the result already supplies its columns.
		return result.getColumns();
	}

	/**
	 * The text column of a function's value, named by the function.
	 */
	public static ColumnMeta[] forFunction(String function)
	{
		return new ColumnMeta[] { column(function, Types.VARCHAR, 255) };
	}

	/**
	 * Text columns of the names, in order.
	 */
	public static ColumnMeta[] forNames(String... names)
	{
		ColumnMeta[] columns = new ColumnMeta[names.length];
		for (int i = 0; i < names.length; i++)
		{
			// Each column gets index 1. For example, forNames("a", "b") gives two VARCHAR columns
			// of length 255, both at index 1.
			columns[i] = column(names[i], Types.VARCHAR, 255);
		}
		return columns;
	}

	/**
	 * The text column of a variable's value, named as the variable was written.
	 */
	public static ColumnMeta[] forVariable(String variable, int maxRows)
	{
		// maxRows has no effect on the column; the variable text becomes both its name and its
		// label.
		return forFunction(variable);
	}

	private static ColumnMeta column(String name, int type, int length)
	{
		// Index 1, an empty table name, the name reused as the label, precision equal to length
		// and scale 0. The flags are: not case sensitive, not currency, signed, nullable, not
		// searchable, not key, and read-only. Description, default and options are null.
		return new ColumnMeta(1, null, null, "", null, name, name, type, length, length, 0, false, false, true, true, false, false, true,
			null, null, null);
	}
}
