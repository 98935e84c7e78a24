/*
 * Asc is declared first, so its ordinal is 0 and Desc's is 1.
 */
package EldaVan;

/**
 * Direction of an ORDER BY item.
 */
public enum SortDirection
{
	Asc, Desc
}
