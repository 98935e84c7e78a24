/*
 * Turns the query's plan nodes into the SQL statements sent to the source, and chooses how their
 * results are merged. computeItems walks every ItemView's items up to their top nodes, separating
 * head, tail and ordinary roots. It sorts the roots by weight, groups the marked nodes and
 * collects result columns, then caches the roots so later calls reuse them. initPlanner then
 * builds the JoinPlanner from table list 0, and bindTable binds column references to column
 * metadata. buildStatement groups columns by table, writes the SELECT text and parses each join
 * fragment; pivotTable rewrites pivot sources and chooseMerge picks a merge strategy from session
 * state.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Query planner
 *
 */
public class QueryPlanner implements Planner 
{

    private boolean enabled = false;
    
    // Map of tables
    private TreeMap<String,ItemView> tableMap;
    
    // Root items sorted by weight
    private List<Node> rootItems;
    
    /**
     * Created empty by computeItems; resolveItems reads the first two entries as SelectNode sort
     * holders whenever the list is non-empty.
     */
    private List<Node> deferredItems;

    // Count of table items
    private int itemCount = 0;

    // Head items
    private List<Node> headItems = new ArrayList();

    // Tail items
    private List<Node> tailItems = new ArrayList();

    // Table lists in 2-dimensional array
    private List<List<Node>> groupedItems = new ArrayList();

    /**
     * When true, computeItems moves a visible tail root into tailItems; when false, tail roots
     * stay among the ordinary roots.
     */
    private boolean optimizeNames = false;

    // Context for planning operations
    private Scope context;

    // Table lists by number
    private HashMap<Integer,List<ColumnRef>> tableLists = new HashMap();
    
    /**
     * Created once by initPlanner; isJoinable, setAlias, checkPlan, planTable, planOf,
     * prepareTable and buildStatement all dereference it, so initPlanner must run before them.
     */
    private JoinPlanner joinPlanner;
    
    // Result columns in the query statement
    private List<ResultColumn> resultColumns;

    /**
     * Filled by refreshNames with the renamed output name of each matching result column and read
     * by resolveColumns before the column's own name; cleared at the start of every refreshNames
     * call.
     */
    private Hashtable<ResultColumn,String> aliasMap = new Hashtable();

    // Native query columns
    private SyntaxItemList<SelectItem> nativeColumns;
    
    /**
     * Row source to attachment mapping; resolveItems also binds the elements of every attachment
     * registered here.
     */
    private Hashtable<RowSource,Attachment> attachments = new Hashtable();
    
    private int rowLimit = 0;
    
    private int rowOffset = 0;

    /**
     * Appended after the computed roots only for JoinPlanner.init; binding and inversion checks
     * use the roots alone.
     */
    private List<ListNode> extraItems;

    /**
     * Refreshed from the context options by updateFlags and ORed into the merged flag of every
     * statement set that buildSelectResult returns.
     */
    private boolean mergeEnabled;

    /**
     * Set by close; a first computeItems call after it builds table items without the multi-table
     * index.
     */
    private boolean closed = false;

    /**
     * Holds the parsed statements together with the merge flag, row count and extra flag that
     * buildStatement returns to the caller.
     */
    static class Statements implements PlanResult
	{
		private final SqlParser[] statements;
		private final boolean merged;
		private final int rowCount;
        private final boolean flagged;

        public Statements(SqlParser[] statements, boolean merged, int rowCount, boolean flagged)
		{
			this.statements = statements;
			this.merged = merged;
			this.rowCount = rowCount;
            this.flagged = flagged;
        }

		@Override
		public SqlParser[] getStatements()
		{
			return statements;
		}

		@Override
		public boolean isMerged()
		{
			return merged;
		}

		@Override
		public int getRowCount()
		{
			return rowCount;
		}

		@Override
        public boolean isFlagged()
		{
            return flagged;
        }
    }

	   /**
     * Creates the query planner
     *
     * @param context 	Context to be used
     */
    public QueryPlanner(Scope context)
    {
        this.context = context;
    }

    /**
     * Has an effect only if computeItems has not run yet, since computeItems caches its roots
     * after the first call.
     */
    public void close()
    {
        closed = true;
    }

	/**
	 * Top-most marked nodes found by computeItems, or null when there are none;
	 * rebuildSortedGroups derives groupedItems from it and removeFromPending shrinks it.
	 */
	private HashSet<Node> pendingSet = null;

	/**
	 * Collects every ResultColumn below the roots, then below the first head node and the first
	 * tail node, and resolves through the context those that need a bind. The result becomes
	 * resultColumns. With multiTable, plain table nodes register only their columns in a
	 * TableItemIndex, while other nodes register together with their node.
	 */
	private void buildTableItems(boolean multiTable)
		throws Exception
	{
		List<ResultColumn> columns = new ArrayList<ResultColumn>();

		TableItemIndex index = multiTable ? new TableItemIndex(context) : null;

		for (Node item : rootItems)
		{
			List<ResultColumn> itemColumns = collectColumns(item);

			columns.addAll(itemColumns);

			if (multiTable)
			{
				if (item instanceof TableNode &&
					!(item instanceof NestedTableNode))
				{
					index.registerTableColumns(itemColumns);
					// Plain tables skip the generic register call below, so each table node is
					// registered once, through its columns.
					continue;
				}

				index.register(item, itemColumns);
			}
		}

		if (multiTable)
		{
			index.registerHeadAndTail(headItems, tailItems);
		}

		List<ResultColumn> extraColumns = new ArrayList<ResultColumn>();

		// Only the first (root) item is taken, its children are collected recursively
		Iterator<Node> headIterator = headItems.iterator();

		if (headIterator.hasNext())
		{
			extraColumns.addAll(collectColumns(headIterator.next()));
		}

		Iterator<Node> tailIterator = tailItems.iterator();

		if (tailIterator.hasNext())
		{
			extraColumns.addAll(collectColumns(tailIterator.next()));
		}

		// Head and tail columns go after all root columns, so root columns keep the front of
		// resultColumns.
		for (ResultColumn column : extraColumns)
		{
			columns.add(column);
		}

		for (ResultColumn column : columns)
		{
			// UnboundColumn instances are left unresolved even when they report needsBind.
			if (column.needsBind() &&
				!(column instanceof UnboundColumn))
			{
				column.resolve(context);
			}
		}

		resultColumns = columns;
	}

	@Override
    public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
    }
	
	/**
	 * Sets the tables to work with
	 * @param tables	Tables for planning
	 */
	@Override
	public void setTables(TreeMap<String, ItemView> tables,
		boolean optimizeNames)
	{
		// Read only by the first computeItems call; later changes do not reach the cached roots.
		this.tableMap = tables;
		this.optimizeNames = optimizeNames;
    }

	/**
	 * Replaces each item that resolves as a star for a ref with the columns it expands to, in
	 * place. A parallel positions list keeps the original select-list position of each column.
	 * Example: items [a, *, b] with * expanding to x, y, z become [a, x, y, z, b] with positions
	 * [0, 1, 1, 1, 2]. Here i jumps past the inserted columns and itemCount grows by 2. Afterwards
	 * the tail ORDER BY, the head, tail, consumed, attachment and sort items are bound too.
	 */
	private void resolveItems(
		List<Node> items,
		List<Node> deferred,
		ColumnRef derivedTable,
		List<ColumnRef> refs,
		Hashtable<String, List<ColumnMeta>> metaMap,
		ColumnMeta[] derivedMeta,
		int offset)
		throws Exception
	{
		boolean multiTable = derivedTable.isNestedJoin();
		boolean handlePrefix = derivedTable.isNestedJoin();

		boolean resolved = false;

		// Original positions of the items
		List<Integer> positions = new ArrayList<Integer>();

		for (int i = 0; i < items.size(); i ++)
		{
			positions.add(Integer.valueOf(i));
		}

		for (int i = 0; i < items.size(); i ++)
		{
			Node item = items.get(i);

			for (ColumnRef ref : refs)
			{
				List<ResultColumn> columns =
					resolveColumns(
						multiTable,
						handlePrefix,
						metaMap,
						derivedMeta,
						item,
						ref,
						offset);

				if (columns != null && columns.size() >= 0)
				{
					resolved = true;

					items.remove(i);

					Integer position = positions.get(i);

					positions.remove(i);

					int index = i;

					for (ResultColumn column : columns)
					{
						positions.add(index, position);
						items.add(index ++, column);
					}

					// An empty expansion gives added = -1. The item is dropped and i steps back,
					// so the loop revisits the item that shifted into its slot.
					int added = columns.size() - 1;

					i += added;
					itemCount += added;
				}
			}
		}

		// ORDER BY position numbers refer to the original select list, so after any expansion they
		// are remapped through positions before the tail select refreshes.
		if (resolved && tailItems.size() > 0)
		{
			applyOrderByPositions(tailItems.get(0), items, positions);

			if (tailItems.get(0) instanceof SelectNode)
			{
				((SelectNode)tailItems.get(0)).refresh();
			}
		}

		// Items the tail select consumes are taken out of the pending set, and the groups are
		// rebuilt without them.
		if (tailItems.size() > 0 && tailItems.get(0) instanceof SelectNode)
		{
			removeFromPending(((SelectNode)tailItems.get(0)).getConsumedItems());
		}

		for (ColumnRef ref : refs)
		{
			Iterator<Node> headIterator = headItems.iterator();

			if (headIterator.hasNext())
			{
				resolveColumns(multiTable, handlePrefix, metaMap, derivedMeta, headIterator.next(), ref, offset);
			}

			Iterator<Node> tailIterator = tailItems.iterator();

			if (tailIterator.hasNext())
			{
				resolveColumns(multiTable, handlePrefix, metaMap, derivedMeta, tailIterator.next(), ref, offset);
			}

			if (tailItems.size() > 0 && tailItems.get(0) instanceof SelectNode)
			{
				for (PlanNode element : ((SelectNode)tailItems.get(0)).getConsumedItems())
				{
					resolveColumns(multiTable, handlePrefix, metaMap, derivedMeta, element, ref, offset);
				}
			}

			for (Attachment attachment : attachments.values())
			{
				for (PlanNode element : attachment.getElements())
				{
					resolveColumns(multiTable, handlePrefix, metaMap, derivedMeta, element, ref, offset);
				}
			}

			// When deferred is non-empty, entries 0 and 1 are both cast to SelectNode, so such a
			// list needs at least two SelectNode entries.
			SelectNode sortNode = deferred.size() > 0 ? (SelectNode)deferred.get(0) : null;

			if (sortNode != null)
			{
				for (PlanNode element : sortNode.getSortItems())
				{
					resolveColumns(multiTable, handlePrefix, metaMap, derivedMeta, element, ref, offset);
				}

				for (PlanNode element : ((SelectNode)deferred.get(1)).getSortItems())
				{
					resolveColumns(multiTable, handlePrefix, metaMap, derivedMeta, element, ref, offset);
				}
			}
		}

		// Rebuilds resultColumns from the now expanded roots without the multi-table index.
		buildTableItems(false);
	}

	/**
	 * Rewrites ORDER BY items that are non-negative whole-number literals into the select-list
	 * node they name. mapPositions yields an array indexed by the 1-based ORDER BY number. A
	 * negative entry -(k+1) names hidden item k; any other entry indexes rowMap and positionItems.
	 * Example: ORDER BY 2 with positionMap[1] = 3 targets findItemAt(positionItems.get(3)); if
	 * that finds nothing, a copy of rowMap.get(3) owned by the select is used.
	 */
	private void applyOrderByPositions(
		Node root,
		List<Node> rowMap,
		List<Integer> positionItems)
		throws Exception
	{
		if (!(root instanceof SelectNode))
			return;

		SelectNode select = (SelectNode)root;

		List<PlanNode> children = select.getSortItems();

		if (children == null)
			return;

		int[] positionMap =
			select.mapPositions(
				positionItems,
				rowMap.size());

		boolean replaced = false;

		for (PlanNode child : children)
		{

			if (!(child instanceof ResultColumn))
                continue;

			if (!child.needsBind())
				continue;

			ResultColumn column = (ResultColumn)child;

			Expression expr = column.getExpression();

			if (expr == null)
				continue;

			if (!expr.isConstant())
				continue;

			AggregateRef aggr = expr.getLiteral();

			if (aggr == null)
                continue;

			if (aggr.getType() != ValueType.NUMBER)
                continue;

			// The literal is read through its decimal form, with zero as the fallback value.
			double value = aggr.getDecimal(java.math.BigDecimal.ZERO).doubleValue();

			long position = (long)value;

            // Negative or fractional values such as -1 or 1.5 are skipped and left in place as
            // plain sort expressions.
            if (value < 0.0 || value != position)
                continue;

            // Zero and numbers above positionMap.length fall through to the out-of-range error
            // below; for example, ORDER BY 4 with three mapped positions throws.
            if (position != 0 && position <= positionMap.length)
            {
                int pos = (int)position;

                int index = positionMap[pos-1];

                PlanNode target;

                if (index < 0)
                {
                    target = select.findHiddenItem(-(index+1));

                    if (target == null)
                    {
                        throw
                            ErrorFactory
                                .create(new ErrorRecord(
                                    393217,
									"Cannot resolve the ORDER BY position number "+pos+"."));
					}
                }
				else
				{                        
					target = select.findItemAt(positionItems.get(index).intValue());

					if (target == null)
					{
						Node node = rowMap.get(index);

						if (!(node instanceof ResultColumn))
						{
                            throw
                                ErrorFactory
                                    .create(new ErrorRecord(
                                        393217,
										"Cannot resolve the ORDER BY position number "+pos+"."));
                        }

						ResultColumn rcolumn = (ResultColumn)node;

						ResultColumn copy = rcolumn.copy();

						copy.setOwner(select);

						target = copy;
					}
				}

	            select.replaceChild(
	                child,
	                target);

				replaced = true;

				continue;
			}

            throw
                ErrorFactory
                    .create(new ErrorRecord(
                        393217,
						"The ORDER BY position number "+position+
                        " is out of range of the number of items in the select list."));
		}

		// The tail lists are rebuilt from the select so their flattened children contain the
		// replaced nodes.
		if (replaced)
        {
            setTailRoot(select);
        }
		
	}

    /**
     * Stores the root at index 0 followed by its flattened leaves, the same layout computeItems
     * gives head and tail lists.
     */
    private void setTailRoot(Node root)
    {
        tailItems = flatten(root.getChildren());

        tailItems.add(0, root);
    }

	/**
	 * Releases all items for this planner
	 */
	@Override
	public void releaseAll()
		throws Exception
	{
		// rootItems stays null until computeItems runs, while the head and tail lists start as
		// empty lists.
		if (rootItems != null)
		{
			for (Node item : rootItems)
			{
				item.release();
			}
		}

		if (headItems != null)
		{
			for (Node item : headItems)
			{
				item.release();
			}
		}

		if (tailItems != null)
		{
			for (Node item : tailItems)
			{
				item.release();
			}
        }

	}

	private void notifyListener(List<Node> items)
		throws Exception
	{
		// Hands the freshly computed roots to the context's attachment, if one is set, once per
		// computation.
		Attachment attachment = context.getAttachment();

		if (attachment != null)
		{
			attachment.addItems(items);
		}
	}
	
	private void checkJoinInversion()
		throws Exception
	{	
		// Compares table list 0 with the computed roots; a non-null result becomes a
		// JOIN_INVERSION QueryException carrying that information.
		InversionInfo errorInfo =
			joinPlanner.findInversion(
				getTableList(0),
				computeItems());

		if (errorInfo != null)
			throw new QueryException(QueryException.ErrorCode.JOIN_INVERSION, errorInfo);
	}

	/**
	 * Binds table to the column references
	 */
	@Override
	public void bindTable(
        ColumnRef derivedTable,
        List<ColumnRef> refs,
        Hashtable<String, List<ColumnMeta>> metaMap,
        ColumnMeta[] derivedMeta,
		int offset)
		throws Exception
	{
		// Java evaluates arguments left to right, so computeItems has run and deferredItems is
		// non-null before it is passed.
		resolveItems(
            computeItems(),
            deferredItems,
            derivedTable,
            refs,
            metaMap,
            derivedMeta,
			offset);	
	}

	@Override
	public Scope getContext()
	{
		return context;
	}

	@Override
	public void updateFlags()
	{
		// Must run before buildStatement for the merged flag to reflect the current options.
		mergeEnabled = getContext().getOptions().isMergeEnabled();
	}

    /**
     * Collects in post-order: the columns of the children come first, then the node itself.
     * Example: a ResultColumn r with ResultColumn children c1 and c2 yields [c1, c2, r].
     */
    public static List<ResultColumn> collectColumns(Node node)
    {
        List<ResultColumn> results = new ArrayList();
        
        List<PlanNode> children = node.getChildren();
        
        if (children != null)
        {
            for (PlanNode child : children)
            {
                results.addAll(collectColumns(child));
            }
        }
        
        if (node instanceof ResultColumn)
        {
            results.add((ResultColumn)node);
        }
        
        return results;        
    }

	/**
	 * Writes catalog, schema and name as identifiers joined by dots, skipping parts that are null,
	 * then " AS alias" when the alias is non-empty, then any hint. Example: schema s, name t,
	 * alias x and no catalog give s.t AS x, quoted as appendIdentifier decides.
	 */
	private StringBuilder appendTableRef(
		StringBuilder buffer,
		ColumnRef ref) throws Exception
	{
		boolean prepended = false;
		
		if (ref.getCatalog()!= null)
		{
			buffer = TableNode.appendIdentifier(buffer, ref.getCatalog());
			prepended = true;
		}
		
		if (ref.getSchema() != null)
		{
			if (prepended)
				buffer.append(".");
			
			buffer = TableNode.appendIdentifier(buffer, ref.getSchema());
			prepended = true;
		}
		
		if (ref.getName() != null)
		{
			if (prepended)
				buffer.append(".");
			
			buffer = TableNode.appendIdentifier(buffer, ref.getName());
		}
		
		String alias = ref.getAlias();

		if (!StringUtil.isEmpty(alias))
		{
			buffer.append(" AS ");
			
			buffer = TableNode.appendIdentifier(buffer, alias);
		}
		
		TableHint hint = ref.getHints();
		
		if (hint != null)
		{
			buffer.append(SqlWriter.instance().writeHint(hint));
		}
		
		return buffer;
	}

	/**
	 * Lists the key columns of each table that the projection lacks, so that merged results can be
	 * matched. A null result means no columns can be added. Tables with no columns or with a star
	 * are skipped. Example: keys id and code with selected columns name and id add only code.
	 */
	private SyntaxItemList<SelectItem> findNonNullColumns(ColumnRef derivedTable,
				List<ColumnRef> refs,
				Hashtable<ColumnRef,List<ResultColumn>> refMap,
				boolean emitDistinct,
				Settings settings)
		throws Exception
	{
		// Not applicable to DISTINCT, multi-table, function or pivot sources
		if (emitDistinct ||
            derivedTable.isNestedJoin() ||
            derivedTable.isTableFunction() ||
			derivedTable.getPivot() != null)
		{
			return null;
		}

		SyntaxItemList<SelectItem> results = null;

		for (ColumnRef ref : refs)
		{
			if (!StringUtil.isPlain(ref) ||
				ref.isTableFunction() ||
                ref.getPivot() != null)
			{
				// One non-plain, function or pivot reference disables the addition for every
				// table, not just this one.
				return null;
			}
			
			if (TableChecks.isVirtualTable(ref.getName()) ||
                NameUtil.isCustomTable(
                    ref.getCatalog(),
                    ref.getSchema(),
                    ref.getName()))
			{
				return null;
			}

			List<ResultColumn> columns = refMap.get(ref);

			if (columns == null || columns.size() == 0)
				continue;

			boolean foundAll = false;

			// Iterate all columns for current reference of a table
			for (ResultColumn column : columns)
			{
                // Likewise, a single aliased, computed or hidden column anywhere cancels the whole
                // list.
                if (column.hasAlias() || column.isComputed() || column.isHidden())
                {
                    return null;
                }

				// An asterisk already selects all columns of the table
				if (StringUtil.equalsNullSafe(column.alias(), "*"))
				{
					foundAll = true;
				}
			}

			if (foundAll)
               continue;

			// Find metadata of the table columns
			ColumnMeta[] metas = 
				settings.getColumns(
                    ref.getCatalog(),
                    ref.getSchema(),
                    ref.getName());

			// Only key columns count; a table without key metadata adds nothing.
			for (ColumnMeta meta : metas)
			{
				if (!meta.isKey())
					continue;
				
				boolean foundOne = false;

				for (ResultColumn column : columns)
				{
					if (StringUtil.equalsNullSafe(column.getName(), meta.getName()))
					{
						foundOne = true;
						break;
					}
				}
				
				if (foundOne)
					continue;
				
				if (results == null)
				{
					results = new SyntaxItemList();
				}

				ColumnExpr expr = new ColumnExpr(ref, meta.getName());

				results.add(expr);
			}
		}

		return results;
	}

	/**
	 * Plans the joins, then parses one statement for each SQL fragment the join planner returns,
	 * each appended to the same SELECT prefix. Parameters are applied when present. Renaming and
	 * dialect rules are applied only to statements with a FROM clause. When several fragments
	 * exist, a meta function is involved or the context needs a merge for the alias, the prefix is
	 * rebuilt with the missing key columns.
	 */
	private Statements buildSelectResult(
		StringBuilder buffer,
		Hashtable<ColumnRef,List<ResultColumn>> refMap,
		boolean emitDistinct,
		List<ColumnRef> refs,
		ColumnRef derivedTable,
		String preservedOrder,
		boolean hasMetaFunction,
		Settings settings)
		throws Exception
	{
		JoinPlanner.Result result =
			joinPlanner.plan(computeItems(),
                tailItems,
                refs,
                derivedTable,
                deferredItems,
				preservedOrder,
				hasMetaFunction);

		String[] queries = result.sqls();

		SqlParser[] statements = new SqlParser[queries.length];

		if (queries.length > 1 || hasMetaFunction ||
            context.requiresMerge(derivedTable.getAlias()))
		{
			SyntaxItemList<SelectItem> nonNullColumns =
                findNonNullColumns(
                    derivedTable,
                    refs,
                    refMap,
                    emitDistinct,
                    settings);

			// Add key columns missing from the projection
			if (nonNullColumns != null)
			{
                // Replaces the prefix with one that ends in the key columns, so every statement
                // below carries them.
                buffer =
                    buildSelectSql(
                        derivedTable,
                        refs,
                        refMap,
                        emitDistinct,
                        settings,
                        nonNullColumns);

				String progress =
					MessageTranslator.format("Key columns are added to merge the results: {0}", SqlWriter.instance().writeItems(nonNullColumns));

				Logs.forSession(context.getSession()).log(progress, LogLevel.INFO);
			}
		}

		int j = 0;

		for (String query : queries)
		{
			// Copying the prefix keeps each fragment's text independent of the others.
			StringBuilder joinedBuilder = new StringBuilder(buffer);

			joinedBuilder
				.append(" ")
				.append(query);

			SqlParser element = SqlParser.parse(joinedBuilder.toString());

			PropertyList properties = context.getParameters();

			if (properties != null &&
				properties.size() > 0)
			{
				ValueEncoder.applyParameters(
					element,
					context.getParameters(),
					settings.getValueFormat());
			}

			if (element.getStatement().from() != null)
			{
				refreshNames(
					settings,
					element);

				ValueEncoder.applyDialect(
					context.getSettings().getDialect(),
					element);
			}

			statements[j ++] = element;
		}

		// The statements are reported as merged if the join planner merged them or if updateFlags
		// saw merging enabled.
		return new Statements(
			statements,
			result.merged() || mergeEnabled,
			result.rowCount(),
            result.flagged());
	}					

	/**
	 * Clones the select list before and after renameColumns and compares output names by index,
	 * which assumes renaming keeps the item count and order. For each renamed item, result columns
	 * with the same name and the same table alias record the new name. Example: NAME on alias t
	 * renamed to NAME_1 maps that column to NAME_1.
	 */
	private void refreshNames(
		Settings settings,
		SqlParser element)
		throws Exception
	{
		aliasMap.clear();

		SyntaxItemList<SelectItem> before =
			(SyntaxItemList<SelectItem>)element.getStatement().items().clone();

		SqlParser.renameColumns(
			element,
			settings,
			settings.getNameMapping());

		SyntaxItemList<SelectItem> after =
			(SyntaxItemList<SelectItem>)element.getStatement().items().clone();

		for (int i = 0; i < before.size(); i ++)
		{
			SelectItem x = before.get(i);
			SelectItem y = after.get(i);

			if (StringUtil.equalsNullSafe(x.getOutputName(), y.getOutputName()))
                continue;

            for (ResultColumn column : resultColumns)
            {
                if (!StringUtil.equalsNullSafe(column.getName(), x.getOutputName()))
                    continue;

                if (x.getTableRef() == null)
                    continue;

                String s1 =
				column.getTableRef() == null ?
					"" :
					column.getTableRef().getAlias();

				String s2 =
					x.getTableRef().getAlias();

                if (!StringUtil.equalsNullSafe(s1, s2))
                    continue;

				aliasMap.put(column, y.getOutputName());
			}
		}

	}

	/**
	 * Writes SELECT and optional DISTINCT, then for each table a star, its expansion or explicit
	 * columns, then pivot functions, the given key columns and the FROM clause. While no table has
	 * columns, the first table gets the star or its expansion and later empty tables write
	 * nothing. Example: tables t1 and t2 with no columns write only t1's item.
	 */
	private StringBuilder buildSelectSql(
		ColumnRef derivedTable,
		List<ColumnRef> refs,
		Hashtable<ColumnRef,List<ResultColumn>> refMap,
		boolean emitDistinct,
		Settings settings,
		SyntaxItemList<SelectItem> nonNullColumns)
		throws Exception
	{
		StringBuilder buffer = new StringBuilder();

		buffer.append("SELECT ");

		if (emitDistinct)
		{
			buffer.append("DISTINCT ");
		}

		// Determine whether to output the select *
		boolean allEmpty = true;
		
		for (ColumnRef ref : refs)
		{
			if (refMap.get(ref).size() > 0)
			{
				allEmpty = false;
				break;
			}
		}
		
		int items = 0;
		
        for (ColumnRef ref : refs)
        {
            List<ResultColumn> fields = refMap.get(ref);
            
            boolean emitAll = fields.size() == 0;
            
            boolean hasAsterisk = false;
            
            boolean hidden = false;
            
            for (ResultColumn column : fields)
            {
                // Whether any column is an asterisk
                hasAsterisk =
				hasAsterisk ||
					StringUtil.equalsNullSafe(column.alias(), "*");
            
                // Any optional or aliased column forces explicit columns to be written next to a
                // star.
                hidden = hidden || column.isOptional() || column.hasAlias();
            }

            // With deduplication on, a table with explicit columns drops its star, so every column
            // is written one by one.
            if (context.getOptions().isDeduplicateColumns() &&
				fields.size() > 0)
            {
                 hasAsterisk = false;
            }
            
            if (emitAll ||
				hasAsterisk)
			{
				SqlWriter writer = SqlWriter.instance();
				
				SyntaxItemList<SelectItem> list = new SyntaxItemList();

				if (fields.size() > 0 ||
					allEmpty)
				{
					StarItem item =
						new StarItem(
							refMap.size() > 0 ? ref : null);

					list.add(item);
				}
				
				// Only a non-joinable table with no columns at all swaps the star for
				// expandAsterisk's items; a null expansion keeps the star.
				if (allEmpty &&
					fields.size() == 0 &&
					!isJoinable(derivedTable))
				{
					SyntaxItemList<SelectItem> fullBuffer = expandAsterisk(settings, ref);

					if (fullBuffer != null)
					{
						list.clear();

						list.addAll(fullBuffer);
					}

				}
				
				if (list.size() > 0)
				{
					if (items > 0)
					{
						buffer.append(", ");
					}
					
					buffer.append(writer.writeItems(list));
					
					items ++;
				}
				
				// After the first table that takes this branch, later empty tables no longer
				// qualify for a star.
				allEmpty = false;
			}
			
			if (!hasAsterisk ||
				hidden)
			{
	            for (ResultColumn column : fields)
	            {
	                // Columns a star already covers are skipped, so only optional or aliased ones
	                // follow it.
	                if (hasAsterisk &&
						!column.isOptional() &&
						!column.hasAlias())
						continue;

	                if (items > 0)
					{
	                    buffer.append(", ");
					}
	                
	                buffer =
	                    column.appendTo(buffer);

	                items ++;
	            }
			}
			
			// Builds a pivot function from the aggregate, the pivot column for UNPIVOT and the
			// value items rebound to this table, named by the synthetic marker. It carries the
			// table alias when there is one.
			if (ref.getPivot() != null)
			{
				PivotSpec spec = ref.getPivot();
				
				SyntaxItemList<Expression> args = new SyntaxItemList();
				
                args.add(spec.getAggregate());
				
                if (spec.getType() == PivotType.UNPIVOT)
                {
                    args.add(
                        spec.getPivotColumn());
                }

				for (Expression derivedMeta : spec.getValues())
				{

					if (!(derivedMeta instanceof SelectItem))
						continue;

					Expression rebindItem =
						rebindItem(
							(SelectItem)derivedMeta,
							ref);

					args.add(rebindItem);
				}

				String syntheticName = spec.getType() == PivotType.PIVOT ?
					"_@@@PIVOT@@@_" :
					"_@@@UNPIVOT@@@_";

				String alias = ref.getAlias();

				FunctionItem func =
						StringUtil.isEmpty(alias) ?
							new FunctionItem(
								syntheticName,
								args) :
							new FunctionItem(
								syntheticName,
								alias,
								args);

				SyntaxItemList<SelectItem> list = new SyntaxItemList();

				list.add(func);

				buffer
					.append(", ")
					.append(SqlWriter.instance().writeItems(list));
			}
		}

		if (nonNullColumns != null)
		{
			buffer
				.append(", ")
				.append(SqlWriter.instance().writeItems(nonNullColumns));
		}

		// Virtual tables get no FROM clause. Nested joins write their source, table functions
		// write their function, and all others write the table reference.
		if (!TableChecks.isVirtualTable(derivedTable.getName()))
		{
			buffer.append(" FROM ");

			if (derivedTable.isNestedJoin())
			{
				buffer.append(
					SqlWriter.instance().write(derivedTable.getSource()).getSql());
			}
			else if (derivedTable.isTableFunction())
			{
				 buffer.append(
					SqlWriter.instance().format(derivedTable.getFunction()));
			}
			else
			{
				buffer = appendTableRef(buffer, derivedTable);
			}
		}

		return buffer;
	}

	/**
	 * Chooses what stands in for a bare star. With PreserveAsteriskProjection on for a
	 * non-virtual, non-custom table, it returns either the analyzer's items for SELECT * on the
	 * qualified name or a single star item. Otherwise it uses the metadata: all key columns, else
	 * the first non-hidden column, else the first column, each marked as implicit. Example: [ROWID
	 * hidden, id key, name] gives [id].
	 */
	public static SyntaxItemList<SelectItem> expandAsterisk(
		Settings settings,
		ColumnRef derivedTable)
		throws Exception
	{
		boolean virtualTable = TableChecks.isVirtualTable(derivedTable.getName());
		boolean preserve = settings.getOption(ConnectionOption.PreserveAsteriskProjection, false);

		boolean customTable =
			NameUtil.isCustomTable(
                derivedTable.getCatalog(),
                derivedTable.getSchema(),
                derivedTable.getName());

		if (!virtualTable && preserve && !customTable)
		{
			boolean expand = settings.getOption(ConnectionOption.ExpandAsteriskColumn, false);

			if (expand)
			{
				String query = "SELECT * FROM "+derivedTable.getQualifiedName();
				SqlParser parser = SqlParser.parse(query);

				return Analyzer.analyze(parser, settings.getDialect()).getStatement().items();
			}
			else
			{
				SyntaxItemList<SelectItem> buffer = new SyntaxItemList();

				StarItem starItem = new StarItem(derivedTable);

				buffer.add(starItem);

				return buffer;
			}
		}

        ColumnMeta[] allMetas =  null;
			
		if (virtualTable)
		{
			allMetas = MetaCatalog.getInstance().getVirtualColumns();
		}
		else
		{
			// Find metadata of the table columns
			allMetas = 
				settings.getColumns(
                    derivedTable.getCatalog(),
                    derivedTable.getSchema(),
                    derivedTable.getName());
		}
				
		// No metadata returns null, and callers then keep the plain star.
		if (allMetas.length == 0)
		{
			return null;
		}

		SyntaxItemList<SelectItem> items = null;

        // Wrap keys
        for (ColumnMeta meta : allMetas)
        {
            if (!meta.isKey())
                continue;

            if (items == null)
            {
                items = new SyntaxItemList();
			}

            items.add(
                wrapImplicitItem(
                    new ColumnExpr(
                        derivedTable,
						meta.getName()),
						meta));
        }

        if (items != null)
        {
            return items;
        }

        // Wrap first non-hidden column
        for (ColumnMeta meta : allMetas)
        {
            if (StringUtil.isHiddenColumn(meta))
                continue;

            items = new SyntaxItemList();

            items.add(
                wrapImplicitItem(
                    new ColumnExpr(
                        derivedTable,
						meta.getName()),
						meta));

            break;
        }

        if (items != null)
        {
            return items;
        }

        // Wrap first item
        items = new SyntaxItemList();

        items.add(
            wrapImplicitItem(
                new ColumnExpr(
                    derivedTable,
					allMetas[0].getName()),
					allMetas[0]));

        return items;	
    }
	
	/**
	 * Tags the column with a copy of its metadata carrying implicit_item=yes and returns the same
	 * ColumnExpr instance.
	 */
	private static SelectItem wrapImplicitItem(
        ColumnExpr item,
        ColumnMeta meta)
	{
		Hashtable<String,String> options =
			new Hashtable<String,String>();

		options.put("implicit_item","yes");

		ValueSource source =
			new ValueSource(
				ColumnMetaCopy.withOptions(
					meta,
					options));

		item.setSource(source);

		return item;
	}

    /**
     * Replaces groupedItems from scratch. Pending nodes are sorted by weight, each node's
     * flattened leaves are grouped by that node, and every pending node must be a GroupNode for
     * the cast. The groups stay empty when nothing is pending.
     */
    @SuppressWarnings("unchecked")
	private void rebuildSortedGroups()
		throws Exception
	{
		groupedItems = new ArrayList();

        if (pendingSet != null)
        {
            List<Node> sortedList = new ArrayList();

            for (Node j : pendingSet)
            {
                sortedList.add(j);
            }

            Collections.sort(sortedList, new WeightComparator());

            for (Node sort : sortedList)
            {
                List<Node> output = flatten(sort.getChildren());

                List<Node> listItems = ((GroupNode)sort).groupItems(output);

                groupedItems.add(listItems);
            }
        }
    }

	private void removeFromPending(List<PlanNode> processed)
		throws Exception
	{
		// Nothing pending or nothing processed leaves the groups untouched, without a rebuild.
		if (pendingSet == null ||
			processed.size() == 0)
		{
			return;
		}

		for (PlanNode element : processed)
		{
			pendingSet.remove(element);
		}

		rebuildSortedGroups();
	}

	@Override
	public void prepareTable(ColumnRef ref)
		throws Exception
	{
		List<ColumnRef> refs = new ArrayList();

		refs.add(ref);

		// Prepares the single reference through the same join-planner input as planning, with the
		// final flag off.
		joinPlanner.prepare(
			computeItems(),
            tailItems,
            refs,
            ref,
            deferredItems,
			false);
	}

    /**
     * Returns leaves depth first. A LeafNode is kept, and so is a non-leaf with no children; any
     * other node is replaced by its leaf descendants. Example: A(B(c, d), e) with leaves c, d and
     * e gives [c, d, e]. Every element must be a Node for the cast.
     */
    private List<Node> flatten(List<PlanNode> elements)
	{
		List<Node> results = new ArrayList();

		for (PlanNode element : elements)
        {
            Node child = (Node)element;

            if (child instanceof LeafNode)
            {
                results.add(child);
            }
            else
            {
				List<PlanNode> grandchildren = child.getChildren();

                if (grandchildren != null &&
					grandchildren.size() != 0)
                {
                    List<Node> children = 
						flatten(grandchildren);

                    results.addAll(children);
                }
                else
                {
                    results.add(child);
			    }
	        }

        }

		return results;
	}

	/**
	 * Climbs to the topmost ancestor and reports whether it is a RootNode; resolveColumns uses
	 * this to compare table names rather than aliases.
	 */
	private boolean isUnderRoot(Node node)
	{
		while (node.getParent() != null)
		{
			node = node.getParent();
		}

		return node instanceof RootNode;
	}

	/**
	 * Matches the output names set through setNativeColumns exactly; false when none are set.
	 */
	private boolean matchesNativeName(String value)
	{
		if (nativeColumns == null)
			return false;

		for (SelectItem nativeColumn : nativeColumns)
        {
            if (StringUtil.equalsNullSafe(value, nativeColumn.getOutputName()))
            {
                return true;
            }
        }

		return false;
	}

	/**
	 * Gathers the lower-cased aliases of aliased result columns on the same table alias as the
	 * target, so a star expansion can skip labels already produced under an alias.
	 */
	private HashSet<String> collectLowerNames(ResultColumn target)
	{
		HashSet<String> results = new HashSet();
		
		for (ResultColumn column : resultColumns)
		{
			if (!column.hasAlias())
			{
				continue;
			}

            if (column.alias() == null)
			{
				continue;
            }

            String subsystem =
                column.getTableRef().getAlias();
            
            String targetSubsystem =
                target.getTableRef().getAlias();

            if (!StringUtil.equalsNullSafe(subsystem, targetSubsystem))
            {
                continue;
            }

			results.add(column.alias().toLowerCase());
		}
		
		return results;
	}

	/**
	 * Resolves children first and puts the columns a child returns in its place. A ResultColumn on
	 * another table returns null. A star becomes one bound copy per metadata entry, skipping other
	 * prefixes, native names, used aliases and duplicates. Other columns bind by alias label, then
	 * by name in metaMap. Only the star path returns a list, and an unbound non-optional column
	 * throws.
	 */
	private List<ResultColumn> resolveColumns(
		boolean multiTable,
		boolean handlePrefix,
		Hashtable<String, List<ColumnMeta>> metaMap,
		ColumnMeta[] derivedMeta,
		Node node,
		ColumnRef derivedTable,
		int offset)
		throws Exception
	{
		List<PlanNode> children = node.getChildren();

		List<ResultColumn> columns = null;

		if (children != null)
		{
			for (PlanNode child : children)
			{
				columns =
					resolveColumns(
						multiTable,
                        handlePrefix,
                        metaMap,
                        derivedMeta,
						child,
						derivedTable,
						offset);

				if (columns != null)
				{
					for (ResultColumn column : columns)
					{
						node.replaceChild(
							child,
							column);
					}

					columns = null;
				}

			}
		}

		if (node instanceof ResultColumn)
		{
            ResultColumn column = (ResultColumn)node;

            ColumnMeta actualMeta = null;
                
            boolean bindingFound = false;

            boolean underRoot = isUnderRoot(node);

            // Columns under a RootNode match by table name; others match by alias.
            String targetNested =
				underRoot ?
					column.getTableRef().getName() :
					column.getTableRef().getAlias();

            String currentNested =
				underRoot ?
					derivedTable.getName() :
					derivedTable.getAlias();

            if (!StringUtil.equalsNullSafe(targetNested,currentNested))
            {
                return null;
			}

			if (StringUtil.equalsNullSafe(column.getName(), "*"))
			{
				columns = new ArrayList<ResultColumn>();

				bindingFound = true;

                boolean ignoreDuplicates =
					context.getOptions().isDeduplicateColumns();

                HashSet<String> columnNames = null;

                if (ignoreDuplicates)
                {
                    columnNames = new HashSet<String>();
                }

				HashSet<String> lowerAliases =
					collectLowerNames(column);

                for (ColumnMeta meta : derivedMeta)
				{
					if (handlePrefix &&
						!StringUtil.equalsNullSafe(meta.getTableAlias(), derivedTable.getAlias()))
						continue;

					if (matchesNativeName(meta.getLabel()))
						continue;

					if (lowerAliases
						.contains(
							TextNormalizer
								.normalize(meta.getLabel())))
					{
						continue;
					}

                    if (ignoreDuplicates)
                    {
                        // The duplicate key joins label and table alias in lower case, for example
                        // ID and t1 give idt1.
                        String normalizedName =
                            (meta.getLabel() +
							meta.getTableAlias())
                                .toLowerCase();

                        if (columnNames.contains(normalizedName))
						{
                            continue;
                        }
                        else
                        {
                            columnNames.add(normalizedName);
                        }
                    }
                    
					ResultColumn newColumn = column.copy();
					
                    columns.add(newColumn);
					
					ColumnMeta currentMeta =
						meta;

					if (multiTable)						
					{
						currentMeta =
							wrapTable(
								multiTable, 
								currentMeta,
								derivedTable.getAlias());
					}

					// The bound index adds the offset to the metadata index, for example offset 3
					// and index 2 bind position 5.
					newColumn.bind(
						offset+meta.getIndex(),
						currentMeta);
				}
			}
			else
			{
				// Search for the meta of specified element				
				for (ColumnMeta meta : derivedMeta)
				{
					if (column.hasAlias())
					{
						if (StringUtil.equalsNullSafe(meta.getLabel(), column.alias()))
						{
							actualMeta = meta;
							bindingFound = true;
							break;
						}
					}
				}
				
				if (actualMeta == null)
				{
					// A rename recorded by refreshNames takes precedence over the column's own
					// name.
					String normalizedName =
						aliasMap.containsKey(column) ?
							aliasMap.get(column) :
							column.getName();

					// With prefixes the key is name::alias in lower case, for example Price on
					// alias T looks up price::t.
					String actualName = handlePrefix ?
						normalizedName+
						"::"+
						column.getTableRef().getAlias():
						normalizedName;

					actualName = actualName.toLowerCase();
					
					if (metaMap.containsKey(actualName))
					{
						List<ColumnMeta> metaList = metaMap.get(actualName);
						
						// When several input columns share the key, the first is bound and a
						// warning names its label.
						if (metaList.size() > 1)
						{
							// Several input columns share the name; the first one is used
							Helpers.warn(
								metaList.get(0).getLabel(),
								null);
						}
						
						actualMeta = metaList.get(0);
						bindingFound = true;
					}
				}
				
				if (actualMeta != null)
				{
					ColumnMeta currentMeta = actualMeta;
					
					if (multiTable)
					{						
						currentMeta = 
							wrapTable(
								multiTable, 
								currentMeta,
								derivedTable.getAlias());						
					}
					
					column.bind(
						offset+actualMeta.getIndex(),
						currentMeta);
				}
				
			}
			
			// Optional columns may stay unbound; the error names the qualifier when one exists.
			if (!bindingFound &&
				!column.isOptional())
			{
				String table =
					node.getQualifier();

				String name =
					StringUtil.isEmpty(table) ?
						node.getDisplayText() :
						table+"."+node.getDisplayText();

				throw
                    ErrorFactory
                        .create(new ErrorRecord(
                            393217,
							"Column or function '"+name+"' is not recognized"));
			}
			
		}
		
		return columns;
	}
	
	/**
	 * Returns a copy of the metadata carrying the given alias as table alias, with an
	 * InternalTableName entry appended after the copied name and value pairs. The metadata is
	 * returned unchanged when multiTable is off or the alias starts with the fixed prefix tested
	 * here.
	 */
	private ColumnMeta wrapTable(
		boolean multiTable, 
		ColumnMeta meta,
		String nested)
	{
		if (!multiTable)
			return meta;		
		
		if (nested != null && nested.startsWith("NESTED_QUERY_mq1234567890"))
			return meta;
			
		List<String> keys = null;

		String tableName = meta.getProperty("InternalTableName");

		// Copy the properties with InternalTableName cleared
		if (tableName != null && tableName.length() > 0)
		{
			keys = new ArrayList<String>();
				
			for (String name : meta.getPropertyNames())
			{
				keys.add(name);
				keys.add(meta.getProperty(name));
			}
				
			keys.add("InternalTableName");
			keys.add("");
		}
		else
		{						
			keys = MetaUtil.toPropertyList((PropertySource)meta);
		}
	
		return new ColumnMetaCopy(
			meta.getIndex(),
			meta.getCatalogName(),
			meta.getSchemaName(),
			meta.getTableName(),
			nested,
			meta.getName(),
			meta.getLabel(),
			meta.getTypeName(),
			meta.getType(),
			meta.getLength(),
			meta.getPrecision(),
			meta.getScale(),
			meta.getNullability(),
			meta.isCaseSensitive(),
			meta.isCurrency(),
			meta.isSigned(),
			meta.isSearchable(),
			meta.isKey(),
			meta.isReadOnly(),
			meta.isWritable(),
			meta.isAutoIncrement(),
			keys);			
	}

	/**
	 * For a plain table, maps the derived table to its own columns. For a nested join, takes all
	 * columns and moves each one to the inner table whose alias matches its qualifier, ignoring
	 * case. Columns that match no inner table are left out. The tables list receives the refs in
	 * expansion order.
	 */
	private Hashtable<ColumnRef,List<ResultColumn>> groupByTable(
		ColumnRef derivedTable,
		List<ColumnRef> tables)
		throws Exception
	{
		Hashtable<ColumnRef,List<ResultColumn>> tablemap =
			new Hashtable<ColumnRef,List<ResultColumn>>();

		if (!derivedTable.isNestedJoin())
		{
			tablemap
				.put(
					derivedTable,
					findColumns(
						derivedTable.getAlias()));

			tables.add(derivedTable);

			return tablemap;
		}

        // For each column, add table name to the table map
		List<ResultColumn> fields = findColumns(null);
		
        for (ColumnRef innerTable : StatementPlanner.expandColumns(derivedTable))
        {
			String innerName = innerTable.getAlias();

			List<ResultColumn> tableFields =
				new ArrayList<ResultColumn>();

			tablemap.put(innerTable, tableFields);

			tables.add(innerTable);

			int j = 0;

			// The index advances only when nothing is removed, so removal does not skip the next
			// column.
			while (j < fields.size())
			{
				ResultColumn column = fields.get(j);

				if (innerName
						.equalsIgnoreCase(
							column.getQualifier()))
				{
					fields.remove(j);

					tableFields
						.add(column);
				}
				else
				{
					j ++;
				}
			}
		}

		return tablemap;
	}	

	/**
	 * Gets all items found by root nodes
	 * @return	Root items sorted by weight
	 */
	@Override
	public List<Node> computeItems()
		throws Exception
	{
		// Compute items, if we have not computed them
		if (rootItems != null)
			return rootItems;

		Node head = null;

        Node tail = null;
		
		HashSet<Node> foundSet = new HashSet<Node>();

		// This local shadows the field until it is stored below, after all items have been
		// scanned.
		HashSet<Node> pendingSet = null;
		
		// Initialize array of items
		for (ItemView scope : tableMap.values())
		{
			for (PlanNode element : scope.getItems())
			{
				// Find the top node of the structure
				Node node = (Node)element;

				while (node.getParent() != null)
				{
					// A marked node whose parent is not marked is the top of a marked run and
					// joins the pending set.
					if (node.isMarked() &&
						!node.getParent().isMarked())
					{
						if (pendingSet == null)
						{
							pendingSet = new HashSet<Node>();
                        }

						pendingSet.add(node);
					}
					
					node = node.getParent();
				}
			
				// If node is head or tail, put it there instead
				if (node.isHead())
				{
					// If several items lead to head roots, the last one found wins.
					head = node;
				}
				else if (optimizeNames &&
					node.isTail() &&
					!node.isHidden())
				{
					tail = node;
                }
                else
				{
					// Marked roots go to the pending set
					if (node.isMarked())
					{
						if (pendingSet == null)
							pendingSet = new HashSet<Node>();
						
						pendingSet.add(node);
					}
				
					// Several items often share a top node; the set keeps each root once.
					if (foundSet.contains(node))
						continue;
					
					foundSet.add(node);
				}
            }
		}

		if (head != null)
		{
			headItems = flatten(head.getChildren());
			// The head root sits at index 0, which buildTableItems and resolveItems rely on.
			headItems.add(0, head);
		}
		
		if (tail != null)
		{
           	tailItems = flatten(tail.getChildren());

			tailItems.add(0, tail);
        }

		this.pendingSet = pendingSet;
		
		rebuildSortedGroups();
		
		// Sort list of elements according to their weights
		List<Node> results = new ArrayList<Node>();
		
		for (Node node : foundSet)
		{
			results.add(node);
		}
		
		Collections.sort(results, new WeightComparator());

		// Counts roots that are neither hidden, tail nor virtual; resolveItems adjusts this count
		// when stars expand.
		itemCount = 0;

		for (Node item : results)
		{
			if (!(item.isHidden() ||
					item.isTail() ||
					item.isVirtual()))
					itemCount ++;
        }

		// Assign it to instance
		rootItems = results;
		deferredItems = new ArrayList<Node>();

		// Multi-table indexing follows the context options unless close was called.
		boolean multiTable = 
			getContext().getOptions().isMultiTable() &&
			!closed;

		buildTableItems(multiTable);
		
		notifyListener(results);
		
		return results;
	}					

	/**
	 * Gets deferred items for this planner
	 * @return	List of deferred items
	 */
	@Override
	public List<Node> getDeferredItems()
	{
		return deferredItems;
	}
	
	/**
	 * Gets count of items
	 * @return	Count of items
	 */
	@Override
	public int getItemCount()
	{
		return itemCount;
	}

	@Override
	public void setRowLimit(int value)
	{
		rowLimit = value;
	}

	@Override
	public void setRowOffset(int value)
	{
		rowOffset = value;
	}

	@Override
	public List<Node> getHeadItems()
	{
		return headItems;
	}

	@Override
	public List<Node> getTailItems()
	{
		return tailItems;
	}

	/**
	 * Gets groups of items
	 * @return	List of list of items
	 */
	@Override
	public List<List<Node>> getGroupedItems()
    {
        return groupedItems;
    }

	/**
	 * Gets table list with the specified number
	 * @param number		Number of table list
	 * @return				Table references, or null
	 */
	@Override
    public List<ColumnRef> getTableList(int number)
    {
        return tableLists.get(number);
    }

	/**
	 * Sets the table list
	 * @param number		Sequential number of table list
	 * @param tableList		Table list
	 */
	@Override
    public void putTableList(int number, List<ColumnRef> tableList)
    {
        if (tableLists == null)
		{
            tableLists = new HashMap();
        }

		tableLists.put(number, tableList);
	}

	/**
	 * Initializes the planner
	 */
	@Override
	public void initPlanner(int startWith, int algorithm)
		throws Exception
	{
		// Later calls return at once, so the join planner and its binding are set up only once.
		if (joinPlanner != null)
			return;

		joinPlanner =
		new JoinPlanner(
			startWith,
			algorithm,
			context);

		List<Node> items;

		// Handle extra items, if they are set
		if (this.extraItems != null)
		{
			List<Node> tableTree =
				new ArrayList<Node>();

			for (Node tmpItem : computeItems())
			{
				tableTree.add(tmpItem);
			}

			for (Node extraItem : this.extraItems)
			{
				tableTree.add(extraItem);
			}

			items = tableTree;
		}
		else
		{
			items = computeItems();
		}

		// Table list 0 must already be stored through putTableList.
		List<ColumnRef> refs =
			tableLists.get(0);

		joinPlanner
			.init(
				items,
				refs,
				null);

		// Binding uses the computed roots only, without the extra items given to init.
		joinPlanner
			.bind(
			getTableList(0),
				computeItems());

		// Check for join inversion
		checkJoinInversion();
	}

	@Override
	public boolean isJoinable(ColumnRef table)
	{
		return joinPlanner.isJoinable(table);
	}

	@Override
	public void setAlias(ColumnRef table, String alias)
	{
		joinPlanner.setAlias(table, alias);
	}

	@Override
	public boolean checkPlan(ColumnRef table)
	{
		return joinPlanner.checkPlan(table);
	}

	/**
	 * Plans specified table
	 * @param ref			Table to plan
	 * @return				Table plan
	 */
	@Override
	public TablePlan planTable(ColumnRef ref, int position)
		throws Exception
	{
		return joinPlanner.planTable(ref, position, null);
	}

	/**
	 * Build statement for parsing
	 */
	@Override
	public PlanResult buildStatement(
		boolean distinct,
		boolean hasMetaFunction,
		ColumnRef derivedTable)
			throws Exception
	{
		// A native table function with native queries enabled bypasses planning. Its single string
		// literal argument is sent unparsed, not merged, with row count -1; any other argument
		// shape throws.
		if (TableChecks.isNativeFunction(derivedTable) &&
			getContext().getOptions().isNativeQueryEnabled())
		{
			SyntaxItemList<Expression> funcArguments =
				derivedTable
					.getFunction()
					.getArguments();

			if (funcArguments != null &&
				funcArguments.size() == 1)
			{
				StringBuilder queryBuffer = new StringBuilder();

				Expression arg = funcArguments.get(0);

				AggregateRef aggregate = arg.getLiteral();

				if (aggregate != null &&
					aggregate.getType() == ValueType.STRING)
				{
					String nativeQuery = aggregate.getString("Unknown native query");

					queryBuffer.append(nativeQuery);

					String sql = queryBuffer.toString();
					QueryText queryText = new QueryText(sql);
					ParsedQuery mappedSql = new ParsedQuery(queryText, null);
					SqlParser[] statements = new SqlParser[] { new SqlParser(sql, mappedSql, CrudAction.UNPARSED)};

					return new Statements(statements, false, -1, false);
				}
				else
				{
					throw
						ErrorFactory
							.create(new ErrorRecord(
								393217,
									"Cannot extract the native query"));
				}
			}
			else
			{
				throw
					ErrorFactory
						.create(new ErrorRecord(
							393217,
								"The native query cannot be spotted from the SELECT statement with table-valued function"));
			}

		}

		List<ColumnRef> newRefs = new ArrayList<ColumnRef>();

		// Group the columns by table
		Hashtable<ColumnRef,List<ResultColumn>> refMap =
			groupByTable(
				derivedTable,
				newRefs);

		Settings settings =
			getContext().getSettings();

		// Append column names
		StringBuilder buffer =
			buildSelectSql(
				derivedTable,
				newRefs,
				refMap,
				distinct,
				settings,
				null);

		return
			buildSelectResult(
				buffer,
				refMap,
				distinct,
				newRefs,
				derivedTable,
				joinPlanner.getPreservedOrder(derivedTable),
				hasMetaFunction,
				settings);
	}

    /**
     * Orders nodes by ascending weight, computed as the difference of the two weights.
     */
    public static class WeightComparator
		implements Comparator
	{
            public int compareWeight(Node o1, Node o2)
            {
                Node table1 = o1;
                Node table2 = o2;

                return table1.getWeight()-table2.getWeight();
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                return compareWeight((Node)o1,(Node)o2);
            }
    }

	/**
	 * Rebinds column expressions to the given table: a star becomes a star of that table, and
	 * other column expressions keep their name, output name, type and hidden flag. Other items are
	 * returned unchanged.
	 */
	private Expression rebindItem(SelectItem column, ColumnRef derivedTable)
	{
		if (column instanceof ColumnExpr)
		{
			if (column instanceof StarItem)
			{
				column = new StarItem(derivedTable);
			}
			else
			{
				column =
					new ColumnExpr(
						derivedTable,
						column.getName(),
						column.getOutputName(),
						((ColumnExpr) column).getTypeInfo(),
						((ColumnExpr) column).isHidden());
			}
		}
				
		return column;
	}

	@Override
	public List<ResultColumn> findColumns(String nested)
		throws Exception
	{
		// Ensures resultColumns exists before it is read.
		computeItems();

        HashSet<String> columnNames =
            new HashSet<String>();

		List<ResultColumn> results =
			new ArrayList<ResultColumn>();

		for (ResultColumn column : resultColumns)
		{
			Checks
				.isTrue(column.getTableRef() != null);

			// With a nested alias only that table's columns pass. With null, subquery items pass
			// only when their own table alias is null.
			if ((nested != null ||
				column instanceof SubqueryItem) &&
				!StringUtil.equalsNullSafe(column.getTableRef().getAlias(), nested))
			{
				continue;
			}

            // Optional virtual columns that are not head items are dropped. Other optional pseudo,
            // computed, tail, hidden or head columns throw.
            if (column.isOptional())
            {
                if (column.isVirtual() && !column.isHead())
                {
                    continue;
                }

                if (column.isPseudo() ||
                    column.isComputed() ||
                    column.isTail() ||
                    column.isHidden() ||
                    column.isHead())
                {
                    throw
                        ErrorFactory
                            .create(new ErrorRecord(
								"Query cannot be executed since there are no results for server function or pseudo-column value: "+
								column.getDisplayText()));
                }
            }
				
            // Builds the duplicate key. Example: column id on table t aliased Key, with nested
            // null, gives ID->T->KEY.
            String columnName =
                column.getName();

            if (columnName != null)
            {
                String tableName = column.getTableRef().getAlias();

                if (nested == null &&
                    tableName != null)
                {
                    columnName = columnName + "->" + tableName;
			    }

                columnName = columnName.toUpperCase();
            }

			if (column.hasAlias())
			{
				String fieldName = column.alias();

				if (fieldName != null)
				{
					fieldName = fieldName.toUpperCase();

					if (columnName != null)
					{
						columnName = columnName + "->" + fieldName;
					}
					else
					{
						columnName = fieldName;
					}
				}
				
			}

			// The first column with a key wins; later ones with the same key are dropped.
			if (!columnNames.contains(columnName))
			{
				columnNames.add(columnName);

				results.add(column);
			}

		}			

		return results;
	}			

	/**
	 * Returns null unless the table has a pivot and the source is a SelectStatement. It keeps user
	 * columns that the aggregate or values do not name and drops the consumed items from the
	 * projection. It then points the source at the table without its pivot. For PIVOT this goes
	 * through two grouped selects that stage the aggregation.
	 */
	@Override
	public RowSource pivotTable(
		RowSource rowSource,
		ColumnRef derivedTable,
		String[] pivotedColumns)
		throws Exception
	{
		if (derivedTable.getPivot() == null ||
			rowSource == null)
			return null;

		if (!(rowSource instanceof SelectStatement))
			return null;

		PivotSpec spec = derivedTable.getPivot();

		String alias = StringUtil.isEmpty(derivedTable.getAlias()) ?
			"" : derivedTable.getAlias();

		if (spec.getType() == PivotType.PIVOT)
		{
			// PIVOT requires its aggregate to be a FunctionItem with an aggregate name.
			if (!(spec.getAggregate() instanceof FunctionItem) ||
				!StatementPlanner
					.isAggregateName(
						spec.getAggregate().getName()))
			{
				throw
					ErrorFactory
						.create(new ErrorRecord(
							393217,
								"Wrong pivot column specified."));
			}
		}

		SyntaxItemList<SelectItem> pivotElements =
			new SyntaxItemList<SelectItem>();
	
		if (pivotedColumns != null)
		{
			SyntaxItemList<SelectItem> buffer =
				spec.getType() == PivotType.UNPIVOT ?
					toFilters(spec.getValues()) :
					collectAggregates(spec.getAggregate(), null);

			for (String element : pivotedColumns)
			{
				// Skip pivoted elements
				if (spec.getType() == PivotType.PIVOT &&
					StringUtil.equalsNullSafe(element, spec.getPivotColumn().getName()))
					continue;

				boolean foundMatch = false;

				for (SelectItem field : buffer)
				{
					if (StringUtil.equalsNullSafe(element, field.getName()))
					{
						foundMatch = true;
						break;
					}
				}

				if (!foundMatch)
				{
					// Unmatched pivoted names become columns under the table alias, and they are
					// later placed at the front of the projection.
					ColumnRef pivotColumn = ColumnRef.named(alias).build();

					// User-specified column
					ColumnExpr column =
						new ColumnExpr(
							pivotColumn,
							element,
							element);

					pivotElements.add(column);
				}
			}
		}

		SyntaxItemList<SelectItem> filters =
			spec.getType() == PivotType.PIVOT ?
				toFilters(spec.getValues()) :
				null;

		SyntaxItemList<SelectItem> elements =
			new SyntaxItemList<SelectItem>();

		for (SelectItem element : rowSource.items())
		{
			if (element instanceof StarItem ||
				StringUtil.equalsNullSafe(element.getName(), "*"))
				continue;

			// If there are filters
			if (filters != null)
			{
				boolean preserve = false;

                for (SelectItem filter : filters)
                {
					if (sameColumn(
							element,
							filter))
					{
						preserve = true;
						break;
					}
				}

                for (SelectItem columnItem : pivotElements)
                {
					if (sameColumn(
							element,
							columnItem))
					{
						preserve = true;
						break;
					}
				}

				if (preserve)
					continue;

				elements.add(element);

				continue;
			}

			// Check pivot column
			if (sameColumn(element, spec.getPivotColumn()) ||
				sameColumn(element, spec.getAggregate()))
				continue;

			elements.add(element);
		}

		// Prepending from the end keeps the user columns in their original order.
		for (int i = pivotElements.size()-1; i >= 0; i --)
		{
			elements.add(0, pivotElements.get(i));
		}

		rowSource
			.setItems(elements);

		// Copies the derived table without its pivot, so the rewritten query reads the plain
		// source.
		ColumnRef leftRef =
			ColumnRef.of(
				derivedTable.getCatalog(),
				derivedTable.getSchema(),
				derivedTable.getName())
				.alias(alias)
				.join(derivedTable.getJoin())
				.source(derivedTable.getSource())
				.function(derivedTable.getFunction())
				.hints(derivedTable.getHints())
				.pivot((PivotSpec)null)
				.build();

		if (spec.getType() == PivotType.PIVOT)
		{
			SyntaxItemList<SelectItem> innerElements =
				new SyntaxItemList<SelectItem>();

			SyntaxItemList<SelectItem> subqueryElements =
				new SyntaxItemList<SelectItem>();

			// Everything except the last element goes to both lists. The subquery keeps the
			// original order and the group list is reversed: elements [a, b, f] give subquery [a,
			// b, p, agg] and group by [b, a, p] once the pivot column p is added.
			for (int i = elements.size()-2; i >= 0; i --)
			{
				SelectItem element =
					elements.get(i);

				subqueryElements
					.add(0, element);

				innerElements.add(element);
			}

			innerElements
				.add(spec.getPivotColumn());

			subqueryElements
				.add(spec.getPivotColumn());

			subqueryElements
				.add(spec.getAggregate());

			SelectStatement statement =
				new SelectStatement(rowSource.getDialect());

			statement.setItems(subqueryElements);
			statement.setFrom(leftRef);
			statement.setGroupBy(innerElements);

			ColumnRef queryRef =
				ColumnRef
					.ofSource(statement)
					.name(alias)
					.build();
					
			SyntaxItemList<SelectItem> targetElements =
				new SyntaxItemList<SelectItem>();

			SyntaxItemList<SelectItem> groupElements =
				new SyntaxItemList<SelectItem>();

			for (int i = 0; i < elements.size()-1; i ++)
			{
				SelectItem element =
					elements.get(i);

				element =
					(SelectItem)element
						.clone();

				targetElements
					.add(element);

				groupElements
					.add(element);
			}

			String stagedType =
				"_@@@PIVOT_AGGREGATION@@@_";

			String actualType =
				"_@@@PIVOT_AGGREGATION@@@_";

			// COUNT aggregations get their own staged function name; other aggregates share the
			// generic one.
			if (StringUtil.equalsNullSafe(spec.getAggregate().getName(), Keywords.COUNT))
			{
				actualType =
					"_@@@PIVOT_COUNT_AGGREGATION@@@_";
			}

			SyntaxItemList<Expression> args =
				new SyntaxItemList<Expression>();

			String field =
				spec.getAggregate().getOutputName();

			args.add(spec.getPivotColumn());
			args.add(new ColumnExpr(field));

			FunctionItem func =
				new FunctionItem(
                    Functions.PIVOT_PAIR,
					args);

			SyntaxItemList<SelectItem> funcArguments =
				new SyntaxItemList<SelectItem>();

			funcArguments
				.add(func);

			FunctionItem function =
				new FunctionItem(
					stagedType,
					actualType,
					funcArguments);

			targetElements.add(function);

			statement = new SelectStatement(rowSource.getDialect());

			statement.setItems(targetElements);

			statement.setFrom(queryRef);

			statement.setGroupBy(groupElements);

			leftRef =
				ColumnRef
					.ofSource(new QueryResult(
						statement,
						false,
						QueryResult.Mode.Immediate))
					.name(alias)
					.build();

			((FunctionItem)elements.get(elements.size()-1))
				.getArguments()
				.set(0, new ColumnExpr(actualType));
		}

		rowSource.setFrom(leftRef);

		return
			new QueryResult(
				(SelectStatement)rowSource,
				false,
				QueryResult.Mode.Immediate);
	}

	/**
	 * Keeps only the values that are select items and drops any other expressions.
	 */
	private SyntaxItemList<SelectItem> toFilters(Expression[] expressions)
	{
		SyntaxItemList<SelectItem> items =
			new SyntaxItemList<SelectItem>();

		for (Expression expression : expressions)
		{
			if (!(expression instanceof SelectItem))
			{
				continue;
			}
			 
			items
				.add((SelectItem)expression);
		}

		return items;			
	}

    /**
     * Collects the column arguments of an aggregate, recursing into nested functions, which must
     * themselves be aggregates or an error is thrown. Example: SUM(price) gives [price].
     */
    private SyntaxItemList<SelectItem> collectAggregates(
		SelectItem column,
		SyntaxItemList<SelectItem> buffer)
		throws Exception
	{
		String func =
			column.getName();

		if (!(column instanceof FunctionItem &&
			StatementPlanner.isAggregateName(func)))
		{
			throw
				ErrorFactory
					.create(new ErrorRecord(
						393217,
							"Incorrect column "+func+". Aggregate function expected."));
		}

		if (buffer == null)
		{
			buffer =
				new SyntaxItemList<SelectItem>();
		}

		SyntaxItemList<Expression> args =
			((FunctionItem)column)
				.getArguments();

		for (Expression arg : args)
		{
			if (arg instanceof ColumnExpr)
			{
				buffer
					.add((ColumnExpr)arg);	
								
			}
			else if (arg instanceof FunctionItem)
			{
				buffer =
					collectAggregates((FunctionItem)arg, buffer);
			}
		}

		return buffer;
	}

	/**
	 * Compares names only, so equal names on different tables count as the same column.
	 */
	private boolean sameColumn(SelectItem a, SelectItem b)
	{
		return StringUtil.equalsNullSafe(a.getName(), b.getName());			
	}

	@Override
	public void setNativeColumns(SyntaxItemList<SelectItem> columns)
	{
		this.nativeColumns = columns;
    }

	@Override
	public void setExtraItems(List<ListNode> extraItems)
	{
		this.extraItems = extraItems;
    }

	@Override
	public void attach(RowSource source, Attachment attachment)
	{
		attachments.put(source, attachment);
	}

	@Override
	public Attachment getAttachment(RowSource source)
	{
		return attachments.get(source);
	}

	@Override
    public int planOf(Plannable target)
	{
		return
			joinPlanner.count(target);
	}

	/**
	 * Uses BufferedMerge when the session query is a QueryResult containing the table and
	 * optimization is enabled. Otherwise, when slicing is not native, a nested-query table may get
	 * a KeyedMerge. That needs the ref two places after it in the session to be natively ordered,
	 * an earlier ref to share that name, and every sort key to match a bound column. Failing that,
	 * it falls back to BufferedMerge or DefaultMerge.
	 */
	@Override
	public MergeStrategy chooseMerge(ColumnRef table, MergeOptions options)
		throws Exception
	{
		MergeStrategy mergeImpl = null;

		RowSource rowSource = context.getSession().getState() != null &&
			context.getSession().getState().getQuery() != null ?
			context.getSession().getState().getQuery().getSource() :
			null;

		if (rowSource != null)
		{
			if (rowSource instanceof QueryResult &&
				((QueryResult)rowSource).contains(table))
			{
				if (!context.getSettings().getBoolean("DisableMergeOptimization", false))
				{
					mergeImpl = new BufferedMerge(options);
				}
			}
			else if (!context.getOptions().isNativeSlicing() &&
				!context.getSettings().getBoolean("DisableMergeOptimization", false))
			{
				Session session = context.getSession();

				// Resolve optimization for native query
				List<ColumnRef> refs = session.getTableRefs();

				if (refs != null)
				{
					String tableName = table.getName();

					if (tableName.startsWith("NESTED_QUERY"))
					{
						ColumnRef upRef = null;

						int begin = -1;

						List<ColumnRef> effectiveRefs = new ArrayList<ColumnRef>();

						for (int i = 0; i < refs.size(); i ++)
						{
							ColumnRef ref = refs.get(i);

							effectiveRefs.add(ref);

							// References are compared by identity, so an equal but distinct ref
							// does not count.
							if (table != ref)
								continue;

							// Example: refs [r0, r1, table, x, u] with u natively ordered give
							// begin 2 and upRef u, with effectiveRefs [r0, r1, table].
							if (i + 2 < refs.size())
							{
								ref = refs.get(i + 2);

								if (ref.getOrdering() != null &&
									ref.getOrdering().nativeOrder)
								{
									begin = i;

									upRef = ref;
								}
							}

							break;
						}

						if (upRef != null)
						{
							for (int i = 0; i < begin; i ++)
							{
								ColumnRef ref = refs.get(i);

								if (!StringUtil.equalsNullSafe(upRef.getName(), ref.getName()))
									continue;

								List<ResultColumn> boundColumns = joinPlanner.rebind(effectiveRefs);

								List<SelectItem> sortKeys = session.getSortKeys(upRef.getName());
    
								if (boundColumns == null || sortKeys == null)
									break;

								// If all found, then optimization is possible
								List<ResultColumn> keyList = new ArrayList<ResultColumn>();

								for (SelectItem sortKey : sortKeys)
								{
									boolean keyFound = false;

									// A sort key may match several bound columns, and each match
									// is added.
									for (ResultColumn column : boundColumns)
									{
										if (StringUtil.equalsNullSafe(sortKey.getQualifier(), column.getTableRef().getName()) &&
											StringUtil.equalsNullSafe(sortKey.getOutputName(), column.getName()))
										{
											keyFound = true;

											keyList.add(column);
										}

									}

									// One unmatched sort key empties the list, so no KeyedMerge is
									// made.
									if (!keyFound)
									{
                                        keyList.clear();
                                        break;
									}

                                }

								if (keyList.size() > 0)
								{
									mergeImpl = new KeyedMerge(keyList, options);

									// Records which natively ordered table supplies the slicing
									// keys in the session properties.
									context.getSession().getProperties().put("TableWithNativeOrderForSlicingKeys", upRef.getQualifiedName());
								}

								break;
							}

						}

					}

				}

			}

		}

		if (mergeImpl == null)
		{
			String testMerge = context.getSettings().getString("emTestMergeJoining");
			// A non-empty emTestMergeJoining setting selects BufferedMerge; otherwise DefaultMerge
			// is used.
			mergeImpl = testMerge != null && testMerge.length() > 0 ?
				new BufferedMerge(options) :
				new DefaultMerge(options);				
		}

		return mergeImpl;
	}

}
