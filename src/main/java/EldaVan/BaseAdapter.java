package EldaVan;

/**
 * Base of the adapters; it declares no members.
 */
class BaseAdapter
{
}
