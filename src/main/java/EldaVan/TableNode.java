/*
 * Base plan node for a whole table, with a static helper that writes identifiers for data-source
 * SQL and quotes them through the default dialect's quoter when needed.
 */
package EldaVan;

/**
 * A node that stands for a whole table; it also writes the identifiers of the SQL the planner sends
 * to the data source.
 */
public abstract class TableNode extends PlanNode
{
	protected TableNode(Node parent)
	{
		super(parent);
	}

	/**
	 * Appends a name, quoted when it is no plain word or is a reserved word.
	 */
	public static StringBuilder appendIdentifier(StringBuilder buffer, String name)
	{
		// A plain word starts with a letter, '_' or '#' and continues with letters, digits, '_',
		// '#' or '$'; "my col" or "1st" is quoted, and "_t1" is quoted only if reserved.
		if (name.matches("[A-Za-z_#][A-Za-z0-9_#$]*") && !ClauseParser.isReserved(name.toUpperCase()))
		{
			return buffer.append(name);
		}
		return buffer.append(SqlDialect.getDefault().getQuoter().quote(name));
	}
}
