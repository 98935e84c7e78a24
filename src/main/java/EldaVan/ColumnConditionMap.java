/*
 * An insertion-ordered map from each column to its list of conditions; columns iterate in the
 * order they were first added.
 */
package EldaVan;

import java.util.LinkedHashMap;

/**
 * The comparisons of the columns of a table, by column.
 */
class ColumnConditionMap extends LinkedHashMap<SourceColumn, ConditionList>
{
	private static final long serialVersionUID = 1L;
}
