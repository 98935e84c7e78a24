/*
 * Adds nothing to QueryCommand: its constructor passes every argument straight to the superclass.
 */
package EldaVan;

/**
 * A query prepared for an executor, run later with its parameter values.
 */
public class PreparedQuery extends QueryCommand
{
	public PreparedQuery(SqlParser parser, PropertyList parameters, QueryOptions options, ExecutionHandle handle)
	{
		super(parser, parameters, options, handle);
	}
}
