/*
 * Declares the calls that plan one query: table items come in through setTables and bindTable,
 * each table gets a TablePlan and its statements, and the query's items come back as lists of
 * Node. The interface itself keeps no state and fixes no order of calls; any implementation owns
 * both.
 */
package EldaVan;

import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * What a statement planner hands its plan to: the plan of one query, which takes the column items
 * of each table, binds them to the tables' metadata, plans the joins and writes the SELECT of each
 * table for the data source.
 */
public interface Planner
{
	void setEnabled(boolean enabled);

	/**
	 * The column items of each table, by qualified table name. With optimizeNames the ORDER BY is
	 * kept apart from the grouping (it cannot be merged into it).
	 */
	void setTables(TreeMap<String, ItemView> tables, boolean optimizeNames);

	/**
	 * Declared to throw, so a caller releasing resources must be ready for a failure here.
	 */
	void releaseAll() throws Exception;

	/**
	 * Binds the items of a table to its metadata, whose columns start at the offset of the joined
	 * row. metaMap has the metadata by lower-case column name (name::alias in joins).
	 */
	void bindTable(ColumnRef derivedTable, List<ColumnRef> refs, Hashtable<String, List<ColumnMeta>> metaMap,
		ColumnMeta[] derivedMeta, int offset) throws Exception;

	Scope getContext();

	void updateFlags();

	void prepareTable(ColumnRef ref) throws Exception;

	/**
	 * The root items of the query in the order of the select list.
	 */
	List<Node> computeItems() throws Exception;

	List<Node> getDeferredItems();

	int getItemCount();

	void setRowLimit(int value);

	void setRowOffset(int value);

	/**
	 * The GROUP BY clause and its items.
	 */
	List<Node> getHeadItems();

	/**
	 * The ORDER BY clause and its items, when it is kept apart.
	 */
	List<Node> getTailItems();

	/**
	 * The items of each aggregate.
	 */
	List<List<Node>> getGroupedItems();

	/**
	 * Paired with putTableList: both address a list of tables by the same int number.
	 */
	List<ColumnRef> getTableList(int number);

	void putTableList(int number, List<ColumnRef> tableList);

	void initPlanner(int startWith, int algorithm) throws Exception;

	boolean isJoinable(ColumnRef table);

	void setAlias(ColumnRef table, String alias);

	boolean checkPlan(ColumnRef table);

	TablePlan planTable(ColumnRef ref, int position) throws Exception;

	/**
	 * The statements of a table for the data source.
	 */
	PlanResult buildStatement(boolean distinct, boolean hasMetaFunction, ColumnRef derivedTable) throws Exception;

	/**
	 * The column items of a table alias, or of all tables for null.
	 */
	List<ResultColumn> findColumns(String nested) throws Exception;

	/**
	 * Takes a RowSource and returns one, so the result can stand wherever the original rows were
	 * used.
	 */
	RowSource pivotTable(RowSource rowSource, ColumnRef derivedTable, String[] pivotedColumns) throws Exception;

	void setNativeColumns(SyntaxItemList<SelectItem> columns);

	/**
	 * Conditions of nested joins the join planner must take as items too.
	 */
	void setExtraItems(List<ListNode> extraItems);

	/**
	 * Keeps the correlated columns of a subquery in FROM.
	 */
	void attach(RowSource source, Attachment attachment);

	/**
	 * Counterpart of attach: both key an Attachment by the RowSource it belongs to.
	 */
	Attachment getAttachment(RowSource source);

	int planOf(Plannable target);

	/**
	 * The strategy chosen here has the same type that PlanStep.getMerge hands back for a table.
	 */
	MergeStrategy chooseMerge(ColumnRef table, MergeOptions options) throws Exception;
}
