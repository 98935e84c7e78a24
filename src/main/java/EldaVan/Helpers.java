/*
 * Logs a planner warning that a column name is ambiguous, on the logger named EldaVan.Planner.
 */
package EldaVan;

import java.util.logging.Logger;

/**
 * Warnings of the planner.
 */
public class Helpers
{
	/**
	 * Warns that several columns of the input have the name, so the first is used.
	 */
	public static void warn(String name, Object context)
	{
		Logger.getLogger("EldaVan.Planner").warning(MessageTranslator.format("Several columns are named '{0}'; the first is used.", name));
	}
}
