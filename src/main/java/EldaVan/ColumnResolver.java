/*
 * Declares one abstract lookup that subclasses implement to map a column reference and its select
 * item to metadata, with null passing the lookup on.
 */
package EldaVan;

/**
 * Resolves the column a reference of a query reads: resolve gives the metadata of the column, or
 * null when this resolver does not know it, so that another resolver may.
 */
public abstract class ColumnResolver
{
	public abstract ColumnMeta resolve(ColumnRef ref, SelectItem column) throws Exception;
}
