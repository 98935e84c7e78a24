package EldaVan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 *
 * This class collects equal criteria of the query sources. I.e. if column 'A'
 * equals column 'B', the two columns are flagged as "equal".
 */
class ConditionPropagation extends ArrayList<ColumnConditionMap> {

	/*
	 * Construct this joiner and add all the criteria of the given sources.
	 */
	public ConditionPropagation(
		List<ColumnRef> table_list, 
		ConditionResolver archiveFileManager,
		TableConverter archiveDataProvider,
		ConnectionLog queryLogger) throws Exception 
	{
		// All work happens here. This list never adds entries to itself; results are read through
		// getEqualSets().
		propagateAll(table_list, archiveFileManager, archiveDataProvider, queryLogger);
	}

	private EqualColumnSets    equalSets;

	/*
	 * Pick up the conditions of this source and determine whether any 'equal' criteria can
	 * be derived, i.e. if the conditions contain an equality like COL1 == COL2 for two
	 * columns 'COL1' and 'COL2', then add them to the equal sets.
	 */
	private EqualColumnSets propagate(
		ColumnRef 		table, 
		ConditionResolver archiveFileManager,
		TableConverter archiveDataProvider,
		EqualColumnSets 		eset_best_so_far) throws Exception 
	{
		// For a join, the left side is handled first. Collection then continues with the right
		// table taken from the left node's join.
		if (table.isNestedJoin()) {
			ColumnRef tbl = table.getNested();
			eset_best_so_far = propagate(tbl, archiveFileManager, archiveDataProvider, eset_best_so_far);
			table = tbl.getJoin().getTable();
		}	

		ColumnConditionMap map_eq = archiveFileManager.collect(
			table, 
			-1, 
			ResolveMode.ValuePropagation, 
			archiveDataProvider);

		/*
		 * The resolver may return no conditions
		 */
		if (map_eq == null) {
			return eset_best_so_far;
		}

		for (SourceColumn map_eq_entry : map_eq.keySet()) {
			// Created only once some column has conditions, so null means nothing was collected.
			if (eset_best_so_far == null) {
				eset_best_so_far = new EqualColumnSets();
			}
			// Every key column is paired with itself, so it appears even without an equal partner.
			eset_best_so_far.add(map_eq_entry, map_eq_entry);
			for (Object eqc : map_eq.get(map_eq_entry)) {
				for (ColumnCondition cc : (ConditionGroup) eqc) {
					SourceColumn other_column_ref = cc.getOtherColumn();
					// Only plain column-to-column equalities link columns; expressions and other
					// operators are ignored.
					if (!other_column_ref.isExpression() 
						&& cc.getOperator().equals(Operator.EQUAL)) 
					{
						/*
						 * Only add pairs of different columns
						 */
						if (map_eq_entry.compareColumn(other_column_ref) != 0) {
							eset_best_so_far.add(other_column_ref, map_eq_entry);
						}
					}
				}
			}
		}
		return eset_best_so_far;
	}

	/*
	 * Do the above for all query sources.
	 */
	private void propagateAll(
		List<ColumnRef> 		table_list, 
		ConditionResolver       archiveFileManager,
		TableConverter archiveDataProvider,
		ConnectionLog     queryLogger) throws Exception 
	{
		/*
		 * ON criteria propagation can be switched off globally.
		 */
		if (QueryFlags.disableOnPropagation) {
			// When propagation is switched off, equalSets stays null.
			return;
		}

		EqualColumnSets eset = null;

		for (ColumnRef table : table_list) {
			eset = propagate(table, archiveFileManager, archiveDataProvider, eset);
		}

		if (eset != null) {
			// Consolidated before the size check and logging.
			eset.consolidate();
			// The description is built only when the logger is not silent.
			if (queryLogger.writes(3)
				&& eset.size() > 0) 
			{
				StringBuilder sbph = new StringBuilder("ON criteria propagation (equal source columns)");

				for (HashSet set : eset) {
					/*
					 * For the set, construct a string "COL1 == COL2 == COL3".
					 */
					StringBuilder ext      = new StringBuilder();
					boolean             isRem = false;
					for (SourceColumn tr_col : (HashSet<SourceColumn>) set) {
						if (isRem) {
							ext.append(" == ");
						}
						ext.append(tr_col.getTableName()).append(".").append(tr_col.getColumn().getName());
						isRem = true;
					}
					sbph.append("\n").append(ext);
				}
				queryLogger.log(3, LogCategory.COMMENTS, sbph.toString());
			}
		}
		// An empty result is stored as null, so callers only need a null test.
		this.equalSets = (eset == null || eset.size() == 0) 
			? null 
			: eset;
	}

	public EqualColumnSets getEqualSets() {
		return this.equalSets;
	}
}
