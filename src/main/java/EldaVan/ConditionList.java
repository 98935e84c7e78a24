/*
 * Named ArrayList of per-clause groups, adding no behavior of its own.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * The comparisons of a column, one group per clause that has any.
 */
class ConditionList extends ArrayList<ConditionGroup>
{
	private static final long serialVersionUID = 1L;
}
