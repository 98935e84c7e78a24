/*
 * Five constants, compared by identity, tell which part of a query an item comes from.
 */
package EldaVan;

/**
 * The clause of a SELECT an item stands in.
 */
public enum ClauseType
{
	SelectListItem, Where, Grouping, OrderBy, SubSelect
}
