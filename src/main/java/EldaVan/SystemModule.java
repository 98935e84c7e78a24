package EldaVan;

import java.util.List;

/**
 * A part of a remoting provider's system objects.
 */
public interface SystemModule
{
	/**
	 * Adds the names of the tables the module gives the database; none unless overridden.
	 */
	default void addTables(Database database, List<String> tables) throws Exception
	{
	}
}
