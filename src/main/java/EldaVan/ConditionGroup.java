/*
 * Named list type for one clause's comparisons of a column, with no behavior beyond ArrayList.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * The comparisons of a column in one clause (an ON condition or the WHERE clause).
 */
class ConditionGroup extends ArrayList<ColumnCondition>
{
	private static final long serialVersionUID = 1L;
}
