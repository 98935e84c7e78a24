/*
 * A callback that receives a parsed write statement together with its parameters. apply may throw
 * any exception.
 */
package EldaVan;

/**
 * Takes the INSERT, UPDATE and DELETE statements of a connection in place of its executor.
 */
public interface UpdateHandler
{
	void apply(SqlParser statement, PropertyList parameters) throws Exception;
}
