/*
 * Lets callers read and clear the SQL warnings an executor collects.
 */
package EldaVan;

import java.sql.SQLWarning;

/**
 * An executor that keeps the warnings of the statements it ran.
 */
public interface WarningSource
{
	void clear();

	/**
	 * The first warning of the chain, or null.
	 */
	SQLWarning getWarning();
}
