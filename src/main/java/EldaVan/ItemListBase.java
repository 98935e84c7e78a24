package EldaVan;

/**
 * Base of the fixed lists of column definitions.
 */
abstract class ItemListBase
{
}
