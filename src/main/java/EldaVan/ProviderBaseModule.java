/*
 * Implements SystemModule with a constructor that ignores its catalog and type registry and
 * registers nothing.
 */
package EldaVan;

/**
 * The module of the provider's own databases: their tables are the data source's, which the
 * driver's engine knows; it adds none to a system database.
 */
public class ProviderBaseModule implements SystemModule
{
	public ProviderBaseModule(Catalog catalog, TypeRegistry typeRegistry)
	{
	}
}
