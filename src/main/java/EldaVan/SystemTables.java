/*
 * Maps a schema and table name to one of two shared provider instances, or to null.
 */
package EldaVan;

/**
 * The tables the engine serves itself: sys_instructions and the INFORMATION_SCHEMA tables.
 */
public class SystemTables
{
	private static final InstructionsResource INSTRUCTIONS = new InstructionsResource();
	private static final InformationSchemaTables INFORMATION_SCHEMA = new InformationSchemaTables();

	/**
	 * The provider of a system table, or null when the table is none.
	 */
	public static TableProvider find(String schema, String table)
	{
		// PARAMETERS is served only under the INFORMATION_SCHEMA name; other tables there fall
		// through to the next check.
		if (InformationSchemaTables.SCHEMA.equalsIgnoreCase(schema) && "PARAMETERS".equalsIgnoreCase(table))
		{
			return INFORMATION_SCHEMA;
		}
		// The instructions table matches with no schema or under the provider's schema, with names
		// compared case-insensitively.
		if ((schema == null || ProviderConnection.SCHEMA.equalsIgnoreCase(schema)) && INSTRUCTIONS.getName().equalsIgnoreCase(table))
		{
			return INSTRUCTIONS;
		}
		return null;
	}
}
