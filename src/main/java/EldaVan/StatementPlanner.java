package EldaVan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Base planner class: processes basic parts of query, like SELECT fragments,
 * FROM clauses, joins and WHERE clauses
 */
public class StatementPlanner extends BasePlanner<Scope> {

    // index of resolved column items
    private ItemIndex items = new ItemIndex();
    private SchemaCatalog catalog;


    // arguments of the pair expression being created
    private Expression[] arguments = null;
    /**
     * True only inside resolveSubqueryColumn.
     */
    private boolean resolvingArgs = false;
    private boolean hasMatch = false;
    private boolean subPlan = false;

    /**
     * Names are stored in upper case, and the lookups below upper-case their input, so matching
     * ignores case and null is never found.
     */
    private static HashSet<String> AGGREGATE_FUNCTIONS = new HashSet<String>();
    private static HashSet<String> WINDOW_FUNCTIONS = new HashSet<String>();
    static {
        AGGREGATE_FUNCTIONS.add(Keywords.SUM.toUpperCase());
        AGGREGATE_FUNCTIONS.add(Keywords.COUNT.toUpperCase());
        AGGREGATE_FUNCTIONS.add(Keywords.COUNT_DISTINCT.toUpperCase());
        AGGREGATE_FUNCTIONS.add(Keywords.COUNT_BIG.toUpperCase());
        AGGREGATE_FUNCTIONS.add(Keywords.MIN.toUpperCase());
        AGGREGATE_FUNCTIONS.add(Keywords.MAX.toUpperCase());
        AGGREGATE_FUNCTIONS.add(Keywords.MEAN.toUpperCase());
        AGGREGATE_FUNCTIONS.add(Keywords.FIRST.toUpperCase());
        AGGREGATE_FUNCTIONS.add(Keywords.LAST.toUpperCase());
        AGGREGATE_FUNCTIONS.add(Keywords.LAST_VALUE.toUpperCase());
        AGGREGATE_FUNCTIONS.add(Keywords.FIRST_VALUE.toUpperCase());
        AGGREGATE_FUNCTIONS.add(Keywords.ANY_VALUE.toUpperCase());
        AGGREGATE_FUNCTIONS.add("_@@@PIVOT_AGGREGATION@@@_".toUpperCase());

        WINDOW_FUNCTIONS.add(Keywords.MEAN.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.MIN.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.MAX.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.SUM.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.COUNT.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.FIRST.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.FIRST_VALUE.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.LAST.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.LAST_VALUE.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.COUNT_DISTINCT.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.COUNT_BIG.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.FRAME_MIN.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.FRAME_MAX.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.FRAME_FIRST.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.FRAME_FIRST_VALUE.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.FRAME_SUM.toUpperCase());
        WINDOW_FUNCTIONS.add(Keywords.FRAME_MEAN.toUpperCase());
        WINDOW_FUNCTIONS.add("ROW_NUMBER");
    }

    /**
     * Constructor
     * @param scope parent scope of the plan step
     * @param catalog database structure for column resolver
     * @param visitor associated visitor to get or update the SQL tree
     * @param previous parent planner
     */
    StatementPlanner(Scope scope, SchemaCatalog catalog, SqlVisitor visitor, BasePlanner<Scope> previous) {
        super(scope, visitor, previous);
        // init runs before catalog is assigned, so catalog is still null inside it.
        init();
        this.catalog = catalog;
    }



    /**
     * Checks if a function is aggregate
     * @param name function name
     */
    public static boolean isAggregateName(String name) {
        return (name != null && AGGREGATE_FUNCTIONS.contains(name.toUpperCase()));
    }

    /**
     * Checks if a function is window one
     * @param name function name
     */
    public static boolean isWindowName(String name) {
        return (name != null && WINDOW_FUNCTIONS.contains(name.toUpperCase()));
    }

    /**
     * Checks if a function is a tumbling or hopping window
     * @param item FunctionItem to check
     */
    public static boolean isWindowCall(FunctionItem item) {
        String name = item.getName();
        return StringUtil.isSame(name, "TumblingWindow")
            || StringUtil.isSame(name, "HoppingWindow");
    }

    /**
     * Helper for ambiguous column names
     * @param colName column name
     * @param colRef table reference
     * @throws Exception always
     */
    public static void throwAmbiguous(String colName, ColumnRef colRef) throws Exception {
        // The alias is preferred, then the qualified name, and otherwise the owner is empty.
        String owner = "";
        if (colRef != null && !StringUtil.isEmpty(colRef.getAlias())) {
            owner = colRef.getAlias();
        } else if (colRef != null && !StringUtil.isEmpty(colRef.getQualifiedName())) {
            owner = colRef.getQualifiedName();
        }

        throw ErrorFactory.create(new ErrorRecord(393217,
            "Ambiguous column name '" + colName + "' for '" + owner + "'"));
    }

    /**
     * Throws error for invalid * sub-node
     * @param item column to check
     * @throws Exception always
     */
    private static void throwStarMisplaced(ResultColumn item) throws Exception {
        Node parent = item == null ? null : item.getParent();
        if (parent != null) {
            while (parent.getParent() != null) {
                parent = parent.getParent();
            }
        }

        throw ErrorFactory.create(new ErrorRecord(393217,
            "* cannot be put into clause " + parent.getDisplayText()));
    }

    /**
     * Throws exception for unknown column
     * @param item column that cannot be resolved
     * @param e cause of the error
     * @throws Exception always
     */
    private static void throwUnknownColumn(ResultColumn item, Exception e) throws Exception {
        String name = item == null ? ".." : item.getName();
        Node parent = item == null ? null : item.getParent();

        // The message names the root expression of the column when there is one.
        if (parent != null) {
            while (parent.getParent() != null) {
                parent = parent.getParent();
            }

            throw ErrorFactory.wrap(e, new ErrorRecord(393217,
                "Unknown column name '" + name + "'in " + parent.getDisplayText()));
        }
        throw ErrorFactory.wrap(e, new ErrorRecord(393217,
                "Unknown column name '" + name + "'"));
    }

    /**
     * Throws error for clauses without aggregation
     * @param display column or expression to display
     * @param expression aggregate expression
     * @param clause clause name
     * @throws Exception always
     */
    static void throwInvalidInClause(String display, String expression, String clause)
        throws Exception {

        StringBuilder builder = new StringBuilder();
        if (expression.length() == 0) {
            builder.append("Column or expression '").append(display);
            builder.append("' is invalid in the ").append(clause).append(" clause because it");
        } else {
            builder.append("Expression '").append(expression);
            builder.append("' is invalid in the ").append(clause).append(" clause because ");
            builder.append("column or expression '").append(display).append("'");
        }

        builder.append(" is not contained in either an aggregate function");
        builder.append(" or the GROUP BY clause.");
        throw ErrorFactory.create(new ErrorRecord(
            393217, builder.toString()));
    }

    /**
     * Expands star columns according to template
     * @param dstItems items to replace by
     * @param srcItems source items index
     * @param flags planner level passed by the caller
     * @throws Exception if error occurs
     */
    private void expandStars(ItemIndex dstItems, ItemIndex srcItems, int flags) throws Exception {
        if (dstItems == null) {
            return;
        }

        // Items are copied first because dstItems is changed by removeItem and addItem inside the
        // loop.
        ArrayList<ResultColumn> items = new ArrayList<ResultColumn>();

        for (ItemGroup group : dstItems.values()) {
            for (ResultColumn col : group.getItems()) {
                items.add(col);
            }
        }

        // walk through star items and replace by relative columns
        for (ResultColumn col : items) {
            String colName = col.getName();
            String tableName = col.getTableRef().getName();

            // A star is replaced by the first non-filter item of each source group, at consecutive
            // positions starting at the star's position. Example: a star at 5 over groups a and b
            // puts a at 5 and b at 6. Any ambiguous source group throws.
            if (colName.equals("*")) {
                int position = col.getPosition();
                for (ItemGroup group : srcItems.values()) {
                    if (group.isAmbiguous()) {
                        throwAmbiguous(col.getName(), col.getTableRef());
                    }

                    dstItems.removeItem(col);
                    for (ResultColumn item : group.getItems()) {
                        if (item.isInFilter()) {
                            continue;
                        }

                        dstItems.addItem(item.getTableIndex(), position++, item);
                        break;
                    }
                }

                continue;
            }

            // A named column is matched by the key "table.column", and every non-filter source
            // item with that key becomes one of its candidates.
            String key = tableName + "." + colName;
            if (!srcItems.containsKey(key)) {
                continue;
            }

            ItemGroup group = srcItems.get(key);
            if (group.isAmbiguous()) {
                throwAmbiguous(col.getName(), col.getTableRef());
            }

            for (ResultColumn exist : group.getItems()) {
                if (exist.isInFilter()) {
                    continue;
                }

                col.addCandidate(exist);
            }
        }

        // Filter columns of the source are always appended. orderFor gives them Integer.MAX_VALUE,
        // so they sort after all select columns.
        for (ItemGroup group : srcItems.values()) {
            for (ResultColumn column : group.getItems()) {
                if (!column.isInFilter()) {
                    continue;
                }

                dstItems.addItem(column.getTableIndex(), -1, column);
            }
        }
    }

    /**
     * Append the item to the index to resolve names
     * @param item column item
     * @throws Exception if error occurs
     */
    private void registerItem(ResultColumn item) throws Exception {
        Checks.isTrue(item.getTableRef() != null);
        items.addItem(currentTable(), -1, item);
    }

    /**
     * Binds the item to a single table column matching its table reference
     * @param item        column expression item
     * @param from        table reference list
     * @throws Exception  when any error occurs
     * @return column item
     */
    private ResultColumn resolveUnqualified(ResultColumn item, List<ColumnRef> from) throws Exception {
        Checks.isTrue(item != null);
        Checks.isTrue(item.getTableRef() != null);

        ColumnRef ref = item.getTableRef();
        // Only catalog tables are rebound; temporary tables and table functions are left as they
        // are.
        if (!ref.isTable() || ref.isTemporary() || ref.isTableFunction()) {
            return item;
        }

        ArrayList<ColumnRef> refs = new ArrayList<ColumnRef>();
        for (ColumnRef table : from) {
            for (ColumnRef column : expandColumns(table)) {
                String refName = ref.getName();
                if (StringUtil.isSame(refName, column.getName()) ||
                    StringUtil.isSame(refName, column.getAlias())) {

                    refs.add(column);
                }
            }
        }

        // The item is rebound only when exactly one column ref in FROM matches by name or alias,
        // case-insensitively. Zero or several matches leave it unchanged.
        if (refs.size() == 1) {
            item.setTableRef(refs.get(0));
        }

        return item;
    }

    /**
     * Resolve and save item source
     * @param item column item to be resolved
     * @param from table reference list
     * @throws Exception if error occurs
     */
    protected void resolveItem(ResultColumn item, List<ColumnRef> from) throws Exception {
        Checks.isTrue(item != null);
        Checks.isTrue(item.isConstant() || !StringUtil.isEmpty(item.getName()));

        // find table for resolved column
        if (item.getTableRef() == null) {
            // An item that already has a table is only registered.
            String name = item.getName();
            if (from.size() == 0) {
                // A column with no FROM table always fails as unknown.
                throwUnknownColumn(item, null);
            }

            // With several tables and no first-table binding, a star becomes one registered copy
            // per expanded column of every table. The star item itself is not registered.
            if (from.size() > 1 && !item.bindsToFirstTable()) {
                if (name.equalsIgnoreCase("*")) {
                    for (ColumnRef ref : from) {
                        for (ColumnRef col : expandColumns(ref)) {
                            ResultColumn newItem = item.copy();
                            newItem.setTableRef(col);
                            registerItem(newItem);
                        }
                    }
                    return;
                }

                // A plain name with several tables goes to the one table that has the column, else
                // to the scope's default table, or it is ambiguous.
                ColumnRef temporary = null;
                int holders = 0;
                for (ColumnRef ref : from) {
                    temporary = hasColumn(ref, name) && holders++ == 0 ? ref : temporary;
                }
                temporary = holders == 1 ? temporary : scope().defaultTable();
                if (temporary == null) {
                    throwAmbiguous(name, null);
                }

                item.setTableRef(temporary);

            } else {
                item.setTableRef(from.get(0));
            }
        }

        registerItem(item);
    }

    /**
     * True when the table has a column of that name
     */
    private boolean hasColumn(ColumnRef table, String name) throws Exception {
        for (ColumnMeta column : columnsOf(table)) {
            if (column.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Normalize key for the table or column name
     * @param value original value
     * @return normalized key
     */
    private static String normalizeKey(final String value) {
        return NameUtil.toKey(value);
    }

    /**
     * Collect initial set of column names of subquery table
     * @param ref initial table definition
     * @param result set of column names found
     */
    private static void collectNames(final ColumnRef ref, Hashtable<String, ColumnRef> result) {
        ColumnRef current = ref;
        while (current != null) {
            ColumnRef expr = current.getNested();
            if (expr != null) {
                collectNames(expr, result);

            } else {
                String colName = current.getAlias();
                if (!StringUtil.isEmpty(colName)) {
                    // Keys are normalized, so a later table whose alias gives the same key
                    // replaces the earlier one.
                    result.put(normalizeKey(colName), current);
                }
            }

            JoinSpec join = current.getJoin();
            current = join == null ? null : join.getTable();
        }
    }

    /**
     * Index set of column names of subquery table
     * @param ref initial table definition
     * @return index found
     */
    private static Hashtable<String, ColumnRef> indexColumns(final ColumnRef ref) {
        Hashtable<String, ColumnRef> result = new Hashtable<String, ColumnRef>();
        ColumnRef current = ref;
        while (current != null) {
            for (ColumnRef col : expandColumns(current)) {
                String colName = col.getAlias();
                if (!StringUtil.isEmpty(colName)) {
                    result.put(normalizeKey(colName), col);
                }
            }

            JoinSpec join = current.getJoin();
            current = join == null ? null : join.getTable();
        }

        return result;
    }

    /**
     * Extract column name list from full table definition
     * @param from list of column references
     * @return list of pure extended columns
     */
    private static List<ColumnRef> flattenColumns(final List<ColumnRef> from) {
        List<ColumnRef> result = new ArrayList<ColumnRef>();
        for (int i = 0; i < from.size(); i++) {
            ColumnRef ref = from.get(i);
            if (ref.getNested() != null) {
                flattenInto(ref.getNested(), result);
            } else {
                result.add(ref);
            }
        }

        return result;
    }

    /**
     * Extract column name list from full table definition
     * @param from initial table definition
     * @param result pure extended column list
     */
    private static void flattenInto(final ColumnRef from, final List<ColumnRef> result) {
        ColumnRef current = from;
        while (current != null) {
            ColumnRef expr = current.getNested();
            if (expr != null) {
                flattenInto(expr, result);

            } else {
                result.add(current);
            }

            JoinSpec join = current.getJoin();
            current = join == null ? null : join.getTable();
        }
    }

    /**
     * Extract column name list from full table definition and prepend into result list
     * @param stack previously found column names
     * @param from initial table definition
     */
    private static void prependColumn(final List<ColumnRef> stack, final ColumnRef from) {
        // The join table is visited only when joinsFirst is set, and it is inserted before its
        // owner is prepended. Example: A joining first to B gives [A, B]; if B joins first to C,
        // the result is [A, B, C].
        if (from.joinsFirst()) {
            prependColumn(stack, from.getJoin().getTable());
        }

        ColumnRef expr = from.getNested();
        if (expr == null) {
            stack.add(0, from);

        } else {
            prependColumn(stack, expr);
        }
    }

    /**
     * Extract column name list from full table definition
     * @param from initial table definition
     * @return list of pure extended columns
     */
    public static List<ColumnRef> expandColumns(ColumnRef from) {
        List<ColumnRef> result = new ArrayList<ColumnRef>();
        if (from.getNested() != null) {
            prependColumn(result, from.getNested());

        } else {
            result.add(from);
        }

        // extra columns go to end of list in original order
        ExtraColumn extra = from.getExtraColumns();
        while (extra != null) {
            result.add(extra.getColumn());
            extra = extra.next();
        }

        return result;
    }

    /**
     * @param item expression or function to check
     * @return true if neither the item nor its parents are aggregates and the root is in the select list
     */
    private static boolean isSimpleSelect(Node item) {
        // Any aggregate in the chain makes the expression non-simple. Otherwise only a root
        // outside all filter, HAVING, join, GROUP BY and ORDER BY clauses counts.
        Node root = item;
        for (Node current = item; current != null; current = current.getParent()) {
            if (current.isAggregate()) {
                return false;
            }

            root = current;
        }

        // check other exceptions
        return !(root.isInFilter() || root.isInHaving() || root.isInJoinCondition()
                 || root.isInGroupBy() || root.isInOrderBy());
    }

    /**
     * Create expression node by select item node
     * @param selectItem select item to convert
     * @param parent executable parent node
     * @param allowAnother means that non-following tables can be allowed
     * @param from        table reference list
     * @return expression node
     * @throws Exception when creation error occurs
     */
    private PlanNode createItemNode(SelectItem selectItem, Node parent,
                                    boolean allowAnother, List<ColumnRef> from) throws Exception {
        if (selectItem instanceof NegatedExpr && selectItem.isConstant()) {
            return new NegatedNode((NegatedExpr)selectItem, parent, selectItem.getAlias());

        } else if (selectItem instanceof DistinctPredicate) {
            return createDistinct(selectItem, parent, from);

        } else if (selectItem instanceof FunctionItem) {
            FunctionItem func = (FunctionItem)selectItem;
            String funcName = func.getName();
            if (funcName != null) {
                funcName = funcName.toUpperCase();
            }

            PlanNode result;
            // isAggregateName rejects null, so funcName is non-null everywhere inside this branch.
            if (isAggregateName(funcName) || isWindowName(funcName)) {
                // Planning an aggregate directly under another aggregate is rejected. Arguments
                // are planned with the new node as parent, so this check also sees nested
                // aggregates.
                if (parent != null && parent.isAggregate()) {
                    throw ErrorFactory.create(new ErrorRecord(393217,
                        "Cannot perform an aggregate function on an expression containing an aggregate"));
                }

                OverClause over = func.getOver();
                if (over != null) {
                    // Aggregate-only names such as Keywords.ANY_VALUE and the pivot aggregation
                    // marker reject OVER.
                    if (!isWindowName(funcName)) {
                        throw ErrorFactory.create(new ErrorRecord(
                            393220,
                            "Window function '" + funcName + "' is not supported."));
                    }

                    // The error needs a parent that is not purely in ORDER BY, or is in GROUP BY,
                    // HAVING or an aggregate, and whose chain is not a simple select-list
                    // expression. OVER with no parent is always allowed.
                    if (parent != null && (!parent.isInOrderBy() ||
                            parent.isInGroupBy() || parent.isAggregate() || parent.isInHaving())
                            && !isSimpleSelect(parent)) {

                        throw ErrorFactory.create(new ErrorRecord(
                            393217,
                            "Function with the OVER window is valid only in the SELECT list or in the ORDER BY clause."));
                    }

                    result = new OverNode(func, over.getFrame(), parent);
                } else {
                    // Window-only names such as Keywords.FRAME_SUM require OVER.
                    if (isWindowName(funcName) && !isAggregateName(funcName)) {
                        throw ErrorFactory.create(new ErrorRecord(393217,
                            "Window function '" + funcName + "' requires OVER clause."));
                    }

                    // A window-capable aggregate without OVER, over one non-subquery table,
                    // becomes a SubqueryItem. Its arguments are not planned into this node because
                    // of the early return.
                    if (isWindowName(funcName) &&
                            StatementUtil.isSupported(scope())) {

                        // aggregate over a subquery column
                        ColumnRef ref = resolveFunctionColumn(func, allowAnother, from);
                        if (ref != null) {
                            if (!ref.isSubquery()) {
                                return new SubqueryItem(true, func, parent, ref);
                            }
                        }
                    }

                    if (funcName.startsWith("_@@@PIVOT_AGGREGATION@@@_")) {
                        result = new PivotAggNode(func, parent);
                    } else {
                        result = new AggregateNode(func, parent);
                    }
                }
            } else if (StringUtil.isSame(funcName, "_@@@UNPIVOT@@@_")) {
                result = new UnpivotNode(func, parent);

            } else if (StringUtil.isSame(funcName, "_@@@PIVOT@@@_")) {
                result = new PivotNode(func, parent);

            } else if (StringUtil.isSame(funcName, "DISTINCT")) {
                result = new DistinctNode(func, parent);

            } else if (StringUtil.isSame(funcName, SpecialFuncNode.NAME)) {
                result = new SpecialFuncNode(funcName, parent, scope());

            } else if (StringUtil.isSame(funcName, SystemVarNode.NAME)) {
                result = new SystemVarNode(funcName, parent, scope());

            } else {
                Settings sc = scope().getSettings();
                FunctionRegistry registry = sc.registryFor(statement());
                // A window call is no registered function: it takes the window branch below.
                FunctionDef funcDef = isWindowCall(func) ? null : registry.lookup(func, false);
                Checks.isTrue(funcDef != null || isWindowCall(func));

                FunctionDef subqueryFunc = null;
                // For a server-side function, one resolvable non-nested table that the registry
                // accepts gives a SubqueryItem, marked constant when every argument is a literal
                // or a function of literals.
                if (funcDef != null && funcDef.isServerFunction()) {
                    ColumnRef ref = resolveFunctionColumn(func, allowAnother, from);
                    if (ref != null && !isNestedQueryName(ref) && registry.accepts(ref, func, false)) {
                        boolean constant = isConstantExpr((Expression)func);
                        return new SubqueryItem(false, func, parent, ref, constant);
                    }

                    FunctionDef signature = null;
                    try {
                        // Lookup failures leave signature null, and that is reported by the check
                        // below.
                        signature = registry.lookup(funcName, 1, null);
                    } catch(Exception e) {
                        // The actual exception will be thrown below
                    }

                    int col = func.getArguments().size();
                    // The argument count must lie within the signature's limits, where a maximum
                    // of -1 means unbounded. Example: min 1 and max 2 with 3 arguments throws. The
                    // check is skipped while resolvingArgs is set.
                    if (!resolvingArgs && (signature == null || signature.getMinArgs() > col
                                        || (signature.getMaxArgs() > -1 && signature.getMaxArgs() < col))) {
                        throw ErrorFactory.create(new ErrorRecord(393220,
                            "Statement clause with server-side function is not supported: "
                            + SqlWriter.instance().format(func)));
                    }

                    subqueryFunc = signature;
                }

                // For Tumbling and Hopping windows, result is the window node and func becomes its
                // inner function, so the loop below plans that function's arguments.
                if (isWindowCall(func)) {
                    result = WindowFunction.createWindow(func, parent);
                    func = ((WindowFunction)result).getFunction();
                } else {
                    result = FunctionNodeFactory.create(statement(),
                            func, sc, parent, subqueryFunc);
                }
            }

            for (Expression expr : func.getArguments()) {
                PlanNode colNode = createExprNode(expr, null, result, null, allowAnother, from);
                result.addChild(null, colNode);
            }

            // PARTITION BY and ORDER BY of an OVER clause are applied only to clause nodes.
            if (func.getOver() != null && result instanceof ClauseNode) {
                applyOrderBy(func.getOver(), (ClauseNode)result, from);
            }

            return result;
        }

        Expression expr = selectItem.getExpression();
        if (expr != null) {
            return createExprNode(expr, selectItem.getAlias(), parent, null, allowAnother, from);
        }

        if (selectItem instanceof ColumnExpr) {
            ColumnRef colIdentifier = selectItem.getTableRef();
            // A star whose table alias starts with the nested query marker becomes an OuterRef at
            // index 0 and is not resolved here.
            if (selectItem instanceof StarItem && colIdentifier != null
                    && colIdentifier.getAlias() != null
                    && colIdentifier.getAlias().startsWith("NESTED_QUERY_mq1234567890")) {

                return new OuterRef(0, selectItem.getName(), colIdentifier);
            }

            ResolvedColumn item = new ResolvedColumn(selectItem, parent, colIdentifier);
            // Only a non-star column with an unbound table reference is resolved against FROM.
            if (!(selectItem instanceof StarItem) && colIdentifier != null && !colIdentifier.isBound()) {
                return resolveUnqualified(item, from);

            } else {
                return item;
            }
        }

        throw ErrorFactory.create(new ErrorRecord(393220,
            "Not supported clause: " + selectItem.getName()));
    }

    /**
     * Create distinct node
     *
     * @param selectItem select item to convert
     * @param parent executable parent node
     * @param from        table reference list
     * @return native node
     * @throws Exception when creation error occurs
     */
    private PlanNode createDistinct(SelectItem selectItem, Node parent,
                                    List<ColumnRef> from) throws Exception {
        DistinctPredicate distinct = (DistinctPredicate)selectItem;
        Settings sc = scope().getSettings();
        PlanNode cond = FunctionNodeFactory.create(statement(),
                selectItem, sc, parent);

        Operator op = distinct.isNot() ? Operator.NOT_DISTINCT_FROM
                                       : Operator.DISTINCT_FROM;

        BinaryCondition item = new BinaryCondition(distinct.getLeft(), op, distinct.getRight());
        PlanNode colNode = createConditionNode(item, null, cond, null, false, from);
        cond.addChild(null, (BinaryCondNode) colNode);
        return cond;
    }

    /**
     * Apply over clause partition and order
     * @param over clause for creation
     * @param owner owner
     * @param from        table reference list
     * @throws Exception when creation error occurs
     */
    private void applyOrderBy(OverClause over, ClauseNode owner,
                              List<ColumnRef> from) throws Exception {

        SyntaxItemList<Expression> partition = over.getPartitionBy();
        // The list is cloned because partition items are inserted into it below, and the OVER
        // clause keeps its own list unchanged.
        SyntaxItemList<OrderItem> order = (SyntaxItemList<OrderItem>)over.getOrderBy().clone();
        // Order and partition are compared only when the owner does not require an order and both
        // lists are non-empty and the same length.
        if (!owner.requiresOrder() && order != null && order.size() > 0 && partition != null
                && partition.size() == order.size()) {

            // if the order by and partition by match then remove equal part
            boolean matches = true;
            for (int i = 0; i < order.size(); i++) {
                OrderItem orderItem = order.get(i);
                // Any descending item keeps the order, even when the names match.
                if (orderItem.getDirection() != SortDirection.Asc) {
                    matches = false;
                    break;
                }

                Expression part = partition.get(i);
                Expression item = orderItem.getExpression();

                boolean pairMatches;
                if (!(part instanceof SelectItem) || !(item instanceof SelectItem)) {
                    pairMatches = false;
                } else {
                    SelectItem partselect = (SelectItem)part;
                    SelectItem orderselect = (SelectItem)item;
                    // A pair matches only if both sides are select items with equal names and
                    // equal qualifiers, compared case-insensitively. Example: PARTITION BY t.a
                    // ORDER BY t.a drops the order; ORDER BY a DESC or ORDER BY t.b keeps it.
                    if (!StringUtil.isSame(partselect.getName(), orderselect.getName())) {
                        pairMatches = false;
                    } else {
                        pairMatches = StringUtil.isSame(partselect.getQualifier(), orderselect.getQualifier());
                    }
                }

                if (!pairMatches) {
                    matches = false;
                    break;
                }
            }

            if (matches) {
                order = null;
            }
        }

        if (order != null && order.size() > 0 && partition != null) {
            // partition definition goes before order definition
            for (int i = partition.size() - 1; i >= 0; i--) {
                Expression part = partition.get(i);
                order.add(0, new OrderItem(part, SortDirection.Asc, true, true));
            }
        }

        // The result of planning an OVER clause replaces hasMatch for the whole planner.
        // applySelect then passes it on as allowAnother, so the select list must be planned before
        // the WHERE and ORDER BY parts.
        hasMatch = buildSelectPlans(partition, order, from,
                                    null, owner, true);
    }

    /**
     * Checks if the name is a nested query reference
     * @param ref assigned resolved column instance
     * @return true if the reference is nested query
     */
    private static boolean isNestedQueryName(ColumnRef ref) {
        String alias = ref.getAlias();
        return alias != null && alias.startsWith("NESTED_QUERY_mq1234567890");
    }

    /**
     * Analyzes function argument and detects default column reference
     * @param func function item to analyze
     * @param allowAnother means that non-following tables can be allowed
     * @param from        table reference list
     * @return table reference or null if not found
     * @throws Exception if any parse error occurs
     */
    private ColumnRef resolveFunctionColumn(FunctionItem func, boolean allowAnother,
                                            List<ColumnRef> from) throws Exception {
        HashMap<String, ColumnRef> result= new HashMap<String, ColumnRef>();
        for (Expression expr : func.getArguments()) {
            PlanNode colNode = createExprNode(expr, func.getAlias(), null, null, allowAnother, from);
            collectItemNames(colNode, result);
        }

        // Exactly one table alias among the arguments gives that table. Several aliases give null.
        if (result.size() == 1) {
            Iterator<ColumnRef> itr = result.values().iterator();
            if (itr.hasNext()) {
                return itr.next();
            }
        }

        // When no argument names a table, a single FROM table is used. With several tables, the
        // other side of the enclosing pair decides.
        if (result.size() == 0 && from.size() == 1) {
            return from.get(0);

        } else if (result.size() == 0 && from.size() > 1) {
            return resolveSubqueryColumn(allowAnother, from);
        }

        return null;
    }

    /**
     * Checks all args are constants as they can be calculated at runtime as is
     * @param arg expression to check
     * @return true for constant function or literal
     */
    private static boolean isConstantExpr(Expression arg) {
        if (arg instanceof LiteralExpr) {
            return true;
        }

        if (arg instanceof FunctionItem) {
            for (Expression other : ((FunctionItem)arg).getArguments()) {
                if (!isConstantExpr(other)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Checks for unique table among the arguments of the current pair expression
     * @param allowAnother means that non-following tables can be allowed
     * @param from        table reference list
     * @return column reference or null if not found
     * @throws Exception if any parse error occurs
     */
    private ColumnRef resolveSubqueryColumn(boolean allowAnother, List<ColumnRef> from) throws Exception {
        // Returns null outside a pair expression and on reentry. The flag also keeps nested
        // lookups from throwing the server-function error.
        if (arguments == null || resolvingArgs) {
            return null;
        }

        resolvingArgs = true;

        try {
            HashMap<String, ColumnRef> result = new HashMap<String, ColumnRef>();
            for (int i = 0; i < arguments.length; i++) {
                if (arguments[i] == null) {
                    continue;
                }

                PlanNode colNode = createExprNode(
                    arguments[i], null, null, null, allowAnother, from);

                collectItemNames(colNode, result);
            }

            if (result.size() != 1) {
                return null;
            }

            Iterator<ColumnRef> itr = result.values().iterator();
            if (!itr.hasNext()) {
                return null;
            }

            return itr.next();

        } finally {
            // Cleared in finally, so a failed lookup does not leave later signature checks
            // disabled.
            resolvingArgs = false;
        }
    }

    /**
     * Create pair nodes
     * @param leftChild source of left expression item
     * @param rightChild source of right expression item
     * @param parent executable parent node
     * @param allowAnother means that non-following tables can be allowed
     * @param from        table reference list
     * @return native node
     * @throws Exception when creation error occurs
     */
    private PlanNode[] createPairNodes(Expression leftChild, Expression rightChild,
                                       Node parent, boolean allowAnother,
                                       List<ColumnRef> from) throws Exception {

        // The previous pair is restored in finally, so nested pairs each see their own two
        // arguments.
        Expression[] argReset = arguments;
        arguments = new Expression[2];
        arguments[0] = leftChild;
        arguments[1] = rightChild;

        try {
            PlanNode leftNode = createExprNode(leftChild, null, parent, null, allowAnother, from);
            PlanNode rightNode = createExprNode(rightChild, null, parent, null, allowAnother, from);
            return new PlanNode[] {leftNode, rightNode};

        } finally {
            arguments = argReset;
        }
    }

    /**
     * Collect table references of the column items
     * @param item expression to check
     * @param result table references found by alias
     * @throws Exception when creation error occurs
     */
    private void collectItemNames(Node item, HashMap<String, ColumnRef> result) throws Exception {
        if (item.getChildren() != null) {
            for (Node child : item.getChildren()) {
                collectItemNames(child, result);
            }
        }

        if (item instanceof ResultColumn) {
            ColumnRef ref = ((ResultColumn) item).getTableRef();
            if (ref != null) {
                String name = ref.getAlias();
                // Aliases are keyed in upper case, so t.a and T.b count as one table. The hidden
                // name is never counted.
                if (name != null && !name.equalsIgnoreCase(NamedItem.HIDDEN_NAME)) {
                    result.put(name.toUpperCase(), ref);
                }
            }
        }
    }

    /**
     * Create native condition node
     * @param condition condition item to convert
     * @param whereExpr associated where expression
     * @param parent executable parent node
     * @param join associated join source
     * @param allowAnother means that non-following tables can be allowed
     * @param from        table reference list
     * @return native node
     * @throws Exception when creation error occurs
     */
    private PlanNode createConditionNode(Condition condition, String whereExpr, Node parent,
                                         JoinSpec join, boolean allowAnother,
                                         List<ColumnRef> from) throws Exception {

        if (condition instanceof BinaryExpr) {
            BinaryExprNode binaryNode = new BinaryExprNode((BinaryExpr)condition, parent, join, allowAnother);

            PlanNode[] pair = createPairNodes(((BinaryExpr)condition).getLeft(),
                ((BinaryExpr)condition).getRight(), binaryNode, allowAnother, from);

            binaryNode.setLeft(pair[0]);
            binaryNode.setRight(pair[1]);
            return binaryNode;

        } else if (condition instanceof BinaryCondition) {
            PlanNode inNode = createInNode((BinaryCondition)condition, whereExpr,
                                           parent, allowAnother, from);

            if (inNode != null) {
                return inNode;
            }

            BinaryCondNode condiNode = new BinaryCondNode((BinaryCondition)condition,
                    parent, join, allowAnother);

            Expression leftChild = ((BinaryCondition)condition).getLeft();
            Expression rightChild = ((BinaryCondition)condition).getRight();
            // A missing side is replaced by a boolean true literal. If both sides are null,
            // createExprNode turns each into a null literal.
            if (leftChild == null && rightChild != null) {
                leftChild = new LiteralExpr(
                    ValueType.BOOLEAN, "true");
            }

            if (rightChild == null && leftChild != null) {
                rightChild = new LiteralExpr(
                    ValueType.BOOLEAN, "true");
            }

            PlanNode[] pair = createPairNodes(leftChild, rightChild,
                                              condiNode, allowAnother, from);
            condiNode.setLeft(pair[0]);
            condiNode.setRight(pair[1]);
            return condiNode;

        } else if (condition instanceof UnaryExpr) {
            UnaryExprNode unaryNode = new UnaryExprNode((UnaryExpr)condition, parent, join, allowAnother);
            PlanNode colNode = createExprNode(((UnaryExpr)condition).getOperand(),
                null, unaryNode, join, allowAnother, from);

            unaryNode.addChild(null, colNode);
            return unaryNode;

        } else if (condition instanceof SubqueryCondition) {
            RowSource subQuery = ((SubqueryCondition)condition).getSource();
            List<MatchedItem> items = planSubquery(subQuery, from);

            ParameterExpr expr = new ParameterExpr(subQuery);
            return new InListNode(items, expr, whereExpr, parent, join, allowAnother, catalog, scope());
        }

        throw ErrorFactory.create(new ErrorRecord(393220,
            "Expression is not supported by condition clause: "
            + condition.toString()));
    }

    /**
     * Plans the subquery and collects the correlated columns
     * @param source parametrized subquery source
     * @param from external table list
     * @return list of columns correlated with matching columns, empty if not found
     * @throws Exception when an error occurs
     */
    private List<MatchedItem> planSubquery(RowSource source, List<ColumnRef> from) throws Exception {
        // Derived tables and union sides are planned here too, so each needs its FROM.
        ensureDummy(source);
        StatementPlanner planner;
        if (source instanceof UnionSource) {
            planner = new UnionPlanner(scope(), catalog, source, null);
        } else {
            planner = new StatementPlanner(scope(), catalog, source, null);
        }

        // Makes isSubPlan true for the nested planner and for everything it plans.
        planner.subPlan = true;

        QueryPlanner stub = new QueryPlanner(scope());
        stub.close();
        planner.run(stub);

        List<MatchedItem> result = new ArrayList<MatchedItem>();
        Hashtable<String, ColumnRef> nativeNames = new Hashtable<String, ColumnRef>();
        collectNames(source.from(), nativeNames);
        List<ColumnRef> fromColumns = flattenColumns(from);
        for (ColumnRef ref : fromColumns) {
            String refName = ref.getAlias();
            if (!StringUtil.isEmpty(refName)) {
                refName = normalizeKey(refName);
            }

            // do not bind by name the nested sub query and external table if there are the same names
            if (refName != null && nativeNames.containsKey(refName)) {
                ColumnRef subquery = nativeNames.get(refName);
                if (StringUtil.isSame(ref.getName(), subquery.getName())) {
                    continue;
                }
            }

            for (ResultColumn item : stub.findColumns(ref.getAlias())) {
                result.add(new MatchedItem(item, ref));
            }
        }

        // plan subqueries of the source
        List<RowSource> sources = new ArrayList<RowSource>();
        // Union sides and FROM subqueries are planned recursively. Their matches are added only
        // when the "tableAlias.itemName" key is new, compared case-insensitively.
        collectSources(source, sources);
        for (RowSource subSource : sources) {
            List<MatchedItem> nested = planSubquery(subSource, from);
            for (MatchedItem item : nested) {
                if (!containsItem(result, item)) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Creates node for IN (SELECT...) if the subquery is correlated or null if not
     * @param cond binary condition to check
     * @param whereExpr associated where expression
     * @param parent executable parent node
     * @param allowAnother means that non-following tables can be allowed
     * @param from        table reference list
     * @return InSubqueryNode if correlated
     * @throws Exception if an error occurs
     */
    private PlanNode createInNode(BinaryCondition cond, String whereExpr, Node parent, boolean allowAnother,
                                  List<ColumnRef> from) throws Exception {
        // A correlated IN node is built only for "column IN (subquery)" where the left side is a
        // plain, non-star column with a table alias.
        if (!cond.getOperator().equals(Operator.IN) || !(cond.getRight() instanceof ParameterExpr)
           || !(cond.getLeft() instanceof ColumnExpr) || cond.getLeft() instanceof StarItem
           || ((ColumnExpr)cond.getLeft()).getTableRef() == null
           || StringUtil.isEmpty(((ColumnExpr)cond.getLeft()).getTableRef().getAlias())) {
            return null;
        }

        ColumnExpr col = (ColumnExpr)cond.getLeft();

        RowSource subSource = ((ParameterExpr)cond.getRight()).getSource();
        if (subSource instanceof SelectStatement || subSource instanceof UnionSource) {
            // The subquery must return exactly one column. Otherwise planning goes on as a plain
            // condition.
            if (subSource.items().size() != 1) {
                return null;
            }

            ensureDummy(subSource);
        } else {
            return null;
        }

        List<MatchedItem> items = planSubquery(subSource, from);
        // An uncorrelated subquery returns null, and the caller builds a BinaryCondNode instead.
        if (items.size() == 0) {
            return null;
        }

        RowSource wrapped = subSource;
        SelectItem subResultItem = subSource.items().get(0);
        String resultKey = itemKey(subResultItem);
        // A result column with no alias or name is given "CorrelatedInList" on a cloned source, so
        // the wrapper can select it by name.
        if (resultKey == null) {
            wrapped = aliasFirstItem(subSource, "CorrelatedInList");
            resultKey = "CorrelatedInList";
        }

        // wrap the subquery to select its result together with the left column of IN
        ColumnRef dummyRef = ColumnRef.named("CorrelatedInSubQuery").build();
        SyntaxItemList<SelectItem> dummySelect = new SyntaxItemList<SelectItem>();
        dummySelect.add(new ColumnExpr(dummyRef, resultKey));
        dummySelect.add(new ColumnExpr(
            col.getTableRef(), col.getName(), "CorrelatedInLeft",
            null, true));

        SelectStatement dummyChild = new SelectStatement(subSource.getDialect());
        dummyChild.setItems(dummySelect);
        dummyChild.setFrom(ColumnRef.ofSource(wrapped).name("CorrelatedInSubQuery").build());
        dummyChild.getOptions().addAll(subSource.getOptions());

        List<MatchedItem> matching = planSubquery(dummyChild, from);

        return new InSubqueryNode(matching, new ParameterExpr(dummyChild),
                whereExpr, parent, allowAnother, catalog, scope());
    }

    /**
     * Assigns new name to the first item of a copy of the source
     * @param source subquery or union to copy
     * @param itemName name to assign
     * @return copied subquery or union
     * @throws Exception if an error occurs
     */
    private static RowSource aliasFirstItem(RowSource source, String itemName) throws Exception {
        source = (RowSource)source.clone();

        RowSource subSelect = source;
        while (subSelect instanceof UnionSource) {
            subSelect = ((UnionSource) subSelect).getLeft();
        }

        SelectItem subResultItem = subSelect.items().get(0);
        subSelect.items().set(0, new ColumnBuilder().copyOf(subResultItem)
            .alias(itemName).build());
        return source;
    }

    /**
     * The unique subquery item name to match with parent query potentially
     * @param item select item to check
     * @return the key composed or null if key can't be calculated
     */
    private static String itemKey(SelectItem item) {
        if (!StringUtil.isEmpty(item.getAlias())) {
            return item.getAlias();

        } else if (item instanceof ColumnExpr && !(item instanceof StarItem)
                && !StringUtil.isEmpty(item.getName())) {
            return item.getName();

        } else {
            return null;
        }
    }

    /**
     * Collects the sides of a union or the subqueries of the source tables
     * @param source to collect subqueries from
     * @param list pre-allocated list to store the result in
     */
    private static void collectSources(RowSource source, List<RowSource> list) {
        if (source instanceof UnionSource) {
            list.add(((UnionSource)source).getLeft());
            list.add(((UnionSource)source).getRight());
        } else {
            collectSourcesFromRef(source.from(), list);
        }
    }

    /**
     * Collects all subqueries found in the table chain
     * @param ref initial table
     * @param list pre-allocated list to store the result in
     */
    private static void collectSourcesFromRef(ColumnRef ref, List<RowSource> list) {
        ColumnRef temp = ref;
        while (temp != null) {
            ColumnRef expr = temp.getNested();
            if (expr != null) {
                collectSourcesFromRef(expr, list);
            } else if (temp.getSource() != null) {
                list.add(temp.getSource());
            }

            JoinSpec join = temp.getJoin();
            temp = join == null ? null : join.getTable();
        }
    }

    /**
     * Checks if the distinct column item is in the list
     * @param columnItems matched items to check distinction
     * @param newItem new item to check
     * @return true if the column is already in the list
     */
    private static boolean containsItem(List<MatchedItem> columnItems, MatchedItem newItem) {
        String key = itemKeyOf(newItem);
        for (MatchedItem item : columnItems) {
            if (StringUtil.isSame(key, itemKeyOf(item))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Composes display name for native column
     * @param item column item to calculate name for
     * @return the key composed
     */
    private static String itemKeyOf(MatchedItem item) {
        ResultColumn columnItem = item.getColumn();

        Expression select = columnItem.getExpression();
        String itemName = select instanceof SelectItem
                ? ((SelectItem)select).getAlias() : columnItem.getName();

        String cie = columnItem.getTableRef() == null ? null : columnItem.getTableRef().getAlias();
        // Example: table alias t and item alias x give "t.x". Missing parts become "", so two
        // columns without either part share the key ".".
        return (cie == null ? "" : cie) + "." + (itemName == null ? "" : itemName);
    }

    /**
     * Assigns dummy table for source if not defined
     * @param subSource source select to ensure
     */
    private void ensureDummy(RowSource subSource) {
        if (subSource instanceof SelectStatement) {
            if (subSource.from() == null) {
                // A SELECT without FROM gets the "#dummy" table before it is planned. Union sides
                // are handled recursively.
                subSource.setFrom(ColumnRef.named("#dummy").build());
            }
        } else if (subSource instanceof UnionSource) {
            ensureDummy(((UnionSource)subSource).getLeft());
            ensureDummy(((UnionSource)subSource).getRight());
        }
    }

    /**
     * Create native expression node
     * @param item expression item to convert
     * @param whereExpr associated where expression
     * @param parent executable parent node
     * @param join associated join source
     * @param allowAnother means that non-following tables can be allowed
     * @param from        table reference list
     * @return native node
     * @throws Exception when creation error occurs
     */
    private PlanNode createExprNode(Expression item, String whereExpr,
                    Node parent, JoinSpec join, boolean allowAnother,
                    List<ColumnRef> from) throws Exception {

        if (item == null) {
            // A missing expression is planned as a null literal.
            item = new LiteralExpr(AggregateRef.nullValue());
        }

        if (item instanceof SelectItem) {
            return createItemNode((SelectItem)item, parent, allowAnother, from);

        } else if (item instanceof Condition) {
            return createConditionNode((Condition)item, whereExpr, parent,
                                         join, allowAnother, from);

        } else if (item instanceof TextLiteral) {
            LiteralExpr literal = new LiteralExpr(
                ValueType.STRING, ((TextLiteral)item).getText());
            return new LiteralNode(literal, parent, whereExpr);

        } else if (item instanceof LiteralExpr) {
            return new LiteralNode((LiteralExpr)item, parent, whereExpr);

        } else if (item instanceof BinaryExpression) {
            return createBinaryNode((BinaryExpression)item, whereExpr,
                                    parent, allowAnother, from);

        } else if (item instanceof ParameterExpr) {
            RowSource source = ((ParameterExpr)item).getSource();
            if (source instanceof SelectStatement || source instanceof UnionSource) {
                ensureDummy(source);
                // Under a comparison that expects one value, a one-column subquery gives
                // SingleRowNode and a wider one gives MultiRowNode.
                if (parent != null && parent instanceof BinaryCondNode
                        && ((BinaryCondNode)parent).expectsSingleValue()) {

                    SingleRowNode.Context factory = new SingleRowNode.Context(
                        scope().getSession(), from);

                    int schemaSize = source.items().size();
                    if (schemaSize == 1) {
                        return new SingleRowNode((ParameterExpr)item, whereExpr,
                            (BinaryCondNode)parent, allowAnother, catalog, scope(), factory);

                    } else {
                        return new MultiRowNode((ParameterExpr)item, whereExpr,
                            (BinaryCondNode)parent, allowAnother, catalog, scope(), factory, schemaSize);
                    }
                }


                List<MatchedItem> items = planSubquery(source, from);
                // An uncorrelated subquery is planned as one value. A correlated one becomes
                // InRowsNode, which is marked single-item whenever there is a parent.
                if (items == null || items.size() == 0) {
                    return new SubqueryValueNode((ParameterExpr)item, whereExpr, parent, allowAnother, catalog, scope());
                }

                boolean singleItem = (parent != null);
                return new InRowsNode(singleItem, items, (ParameterExpr)item, whereExpr,
                                      parent, allowAnother, catalog, scope());
            }

        } else if (item instanceof ArrayExpr) {
            return createArrayNode((ArrayExpr)item, whereExpr, parent, join, allowAnother, from);
        }

        throw ErrorFactory.create(new ErrorRecord(393220,
            "Expression is not supported: " + item.toString()));
    }

    /**
     * Creates array node
     * @param arrayExpr array expression
     * @param whereExpr side expression at this level
     * @param parent executable parent node
     * @param join associated join source
     * @param allowAnother means that non-following tables can be allowed
     * @param from        table reference list
     * @return native node
     * @throws Exception when creation error occurs
     */
    private PlanNode createArrayNode(ArrayExpr arrayExpr, String whereExpr,
                Node parent, JoinSpec join, boolean allowAnother,
                List<ColumnRef> from) throws Exception {

        Expression[] items = arrayExpr.getElements();
        ArrayNode arrayNode = new ArrayNode(parent, arrayExpr);
        for (Expression item : items) {
            PlanNode colNode = createExprNode(
                item, whereExpr, arrayNode, join, allowAnother, from);

            arrayNode.addChild(null, colNode);
        }

        return arrayNode;
    }

    /**
     * Create native binary node
     * @param item expression item to convert
     * @param whereExpr side expression at this level
     * @param parent executable parent node
     * @param allowAnother means that non-following tables can be allowed
     * @param from        table reference list
     * @return native node
     * @throws Exception when creation error occurs
     */
    private PlanNode createBinaryNode(BinaryExpression item, String whereExpr, Node parent,
                                      boolean allowAnother, List<ColumnRef> from) throws Exception {
        // A binary expression is planned as the function EXPR with arguments (operator text, left,
        // right).
        SyntaxItemList<Expression> args = new SyntaxItemList<Expression>();
        args.add(new LiteralExpr(ValueType.STRING,
                item.getOperatorSymbol()));
        args.add(item.getLeft());
        args.add(item.getRight());

        FunctionItem func = new FunctionItem("EXPR", whereExpr, args);
        return createItemNode(func, parent, allowAnother, from);
    }

    /**
     * Expands node tree into column items
     * @param parent executable parent node
     * @param items select list to resolve items
     * @param join associated join source
     * @param defaultRef means that non-following tables can be allowed
     * @param from        table reference list
     * @return expanded list of column items
     * @throws Exception when an error occurs
     */
    protected ArrayList<ResultColumn> expandItems(Node parent, SyntaxItemList<SelectItem> items,
                                                JoinSpec join, boolean defaultRef, List<ColumnRef> from)
                                                throws Exception {
        ArrayList<ResultColumn> colItems = new ArrayList<ResultColumn>();
        if (parent == null) {
            return colItems;
        }

        List<?> childNodes = parent.getChildren();
        if (childNodes != null) {
            // The children are copied first because the recursive call may replace a child
            // (replaceChild) while this loop runs.
            PlanNode[] nodeList = childNodes.toArray(new PlanNode[childNodes.size()]);
            for (PlanNode child : nodeList) {
                colItems.addAll(expandItems(child, items, join, defaultRef, from));
            }
        }

        // A correlated InListNode is reached through its columns; an uncorrelated one stands as a
        // column of the hidden table, like a scalar subquery.
        if (!(parent instanceof ResultColumn) || parent instanceof InListNode && !childNodes.isEmpty()) {
            return colItems;
        }

        ResultColumn item = (ResultColumn)parent;
        int selectIndex = -1;
        
        // bind position argument within ORDER BY
        if (items != null && item.isInOrderBy() && !ItemUtil.hasOverClause(items)
                && item.isConstant()) {

            // top integer literal within order list
            Node orderRefNode = item.getParent();
            if (orderRefNode != null && orderRefNode.getParent() == null) {
                Expression orderRef = item.getExpression();
                if (orderRef != null && orderRef.isLiteral()) {
                    AggregateRef ordinal = orderRef.getLiteral();
                    if (ordinal != null && ordinal.getType() == ValueType.NUMBER) {
                        selectIndex = (int) ordinal.getLong(-1);
                    }
                }
            }

            if (selectIndex >= 0) {
                // Positions are one-based. Example: ORDER BY 2 over a 3-item list picks index 1,
                // while ORDER BY 0 or ORDER BY 4 throws. getLong(-1) leaves selectIndex negative
                // for values it cannot convert, and those fall through to alias matching.
                if (selectIndex == 0 || selectIndex > items.size()) {
                    throw ErrorFactory.create(new ErrorRecord(393217, "The ORDER BY position number "
                        + selectIndex + " is out of range of the number of items in the select list."));
                }

                // it is one-based but we need zero-based
                selectIndex--;
            }
        }

        // use select item with the same alias if any
        if (selectIndex < 0) {
            if (item.isInOrderBy() || item.isInGroupBy() || item.isInHaving()) {
                selectIndex = findSelectIndex(item, items);
            }
        }

        if (selectIndex >= 0) {
            SelectItem selectItem = items.get(selectIndex);
            Node nextNode = item.getParent();
            PlanNode selectNode = createExprNode(
                selectItem, selectItem.getAlias(), nextNode, join, defaultRef, from);

            if (nextNode != null) {
                nextNode.replaceChild(item, selectNode);
            }

            // The replacement tree is expanded with no select list. Otherwise an alias inside the
            // substituted item could be substituted again without end.
            return expandItems(selectNode, null, join, defaultRef, from);
        }

        colItems.add(item);
        return colItems;
    }

    /**
     * Binds the root table reference of the statement
     * @param metadata statement to resolve tables from
     * @param from an initial table definition
     * @return table definition
     */
    private ColumnRef bindRef(SqlVisitor metadata, ColumnRef from) {
        return resolveAlias(metadata, from);
    }

    /**
     * Resolves WHERE and ORDER BY parts of the query
     * @param metadata select statement instance
     * @param columns order of resolved columns
     * @throws Exception if error occurs
     */
    private void applySelect(SqlVisitor metadata, ArrayList<ColumnRef> columns) throws Exception {
        hasMatch = buildSelectPlans(getWhereList(metadata), getOrderList(metadata),
                                     columns, getSelectList(metadata), null, hasMatch);
    }

    /**
     * @param metadata select statement instance
     * @return where list
     */
    private SyntaxItemList<Expression> getWhereList(SqlVisitor metadata) throws Exception {
        return getWhereFilter(metadata);
    }

    /**
     * @param metadata select statement instance
     * @return order list
     */
    private SyntaxItemList<OrderItem> getOrderList(SqlVisitor metadata) throws Exception {
        return getOrderItems(metadata);
    }

    /**
     * @param metadata select statement instance
     * @return select list
     */
    private SyntaxItemList<SelectItem> getSelectList(SqlVisitor metadata) throws Exception {
        return getSelectItems(metadata);
    }

    /**
     * Visits table source clause
     * @param metadata an initial table definition
     * @param columns order of resolved columns
     * @throws Exception if error occurs
     */
    private void visitSelect(SqlVisitor metadata, ArrayList<ColumnRef> columns) throws Exception {
        walkSource(metadata, columns);
    }

    /**
     * Adjusts plan with select context
     * @param metadata select statement visitor
     * @param context plan's select context to fill
     * @throws Exception if error occurs
     */
    private void finishSelect(SqlVisitor metadata, Planner context) throws Exception {
        bindPlan(metadata, context);
    }

    /**
     * Resolves the join chain if any tables are listed
     * @param columns order of resolved columns
     * @throws Exception if any error occurs
     */
    private void resolveAll(ArrayList<ColumnRef> columns) throws Exception {
        if (columns.size() > 0) {
            resolveSingle(columns);
        }
    }

    /**
     * Resolves union references
     * @param context execution plan generated
     * @param columns order of resolved columns
     * @throws Exception when internal error occurs
     */
    private void resolveUnionRefs(Planner context, ArrayList<ColumnRef> columns)
            throws Exception {
        resolveUnions(context, columns);
    }

    /**
     * Constructs execution plan on native nodes
     * @param context execution plan for update
     * @param columns order of resolved columns
     * @throws Exception when internal error occurs
     */
    private void buildPlans(Planner context, ArrayList<ColumnRef> columns)
            throws Exception {
        
        List<ListNode> pending =  buildNodes(columns, null);
        context.setExtraItems(pending);
    }

    /**
     * Resolves the select list
     * @param metadata select statement visitor
     * @param columns order of resolved columns
     * @throws Exception if error occurs
     */
    private void visitSource(SqlVisitor metadata, ArrayList<ColumnRef> columns) throws Exception {
        resolveSelect(metadata.items(), columns);
    }

    /**
     * @param item to search parents for aggregate
     * @return true if any parent is an aggregate
     */
    private boolean hasNestedParent(ResultColumn item) {
        Node parent = item.getParent();
        while (parent != null) {
            if (parent.isAggregate()) {
                return true;
            }

            parent = parent.getParent();
        }

        return false;
    }

    /**
     * Finds select index for ORDER BY or grouping
     * @param column column item to search
     * @param selectItems to search an existing item in
     * @return found index or -1
     * @throws Exception when ambiguity occurs
     */
    private int findSelectIndex(ResultColumn column, SyntaxItemList<SelectItem> selectItems) throws Exception {
        if (selectItems == null) {
            return -1;
        }

        String alias = column.getKeyName();
        ColumnRef columnRef = column.getTableRef();
        String cieName = columnRef == null ? null : columnRef.getAlias();

        int result = -1;
        int candidate = -1;
        for (SelectItem selectItem : selectItems) {
            candidate++;
            if (!StringUtil.isSame(alias, selectItem.getAlias())) {
                continue;
            }

            // When the column has a table alias, a select item with its own table alias must carry
            // the same one, and the first such match wins at once. An item without a table alias
            // is considered only if it is a ColumnExpr.
            if (cieName != null) {
                ColumnRef cieRef = selectItem.getTableRef();
                String selectName = cieRef == null ? null : cieRef.getAlias();
                if (!StringUtil.isEmpty(selectName)) {
                    if (StringUtil.isSame(selectName, cieName)) {
                        result = candidate;
                        break;
                    }

                    continue;
                } else if (!(selectItem instanceof ColumnExpr)) {
                    continue;
                }
            }

            // exclude item that could not be with aggregate
            if ((!column.isInGroupBy() || !(selectItem instanceof NegatedExpr) &&
                !AggregateUtil.isAggregate(selectItem)) && !(hasNestedParent(column) &&
                AggregateUtil.isAggregate(selectItem))) {
                
                if (result >= 0) {
                    throwAmbiguous(alias, columnRef);
                }

                result = candidate;
            }
        }

        return result;
    }

    /**
     * Counts positional order by arguments
     * @param orderItems order by items to check
     * @return number of all positional columns
     */
    private static int countPositionalOrder(SyntaxItemList<OrderItem> orderItems) {
        int result = 0;
        for (OrderItem orderItem : orderItems) {
            Expression expr = orderItem.getExpression();
            // Only literal numbers count as positions.
            if ((expr instanceof LiteralExpr) && expr.isLiteral()) {
                AggregateRef ref = expr.getLiteral();
                if (ref != null && ref.getType() == ValueType.NUMBER) {
                    result++;
                }
            }
        }

        return result;
    }

    /**
     *
     * @param orderItems to check
     * @return true if the order by refers to numbers
     */
    private static boolean hasPositionalOrder(SyntaxItemList<OrderItem> orderItems) {
        return countPositionalOrder(orderItems) > 0;
    }

    /**
     * Creates the node of the select item at a position and resolves its columns
     * @param selectItems select list
     * @param selectIndex position within the selectItems
     * @param owner executable clause
     * @param from        table reference list
     * @return created node or null
     * @throws Exception if some error occurs
     */
    PlanNode resolveSelectAt(SyntaxItemList<SelectItem> selectItems, int selectIndex,
                            Node owner, List<ColumnRef> from) throws Exception {

        // Out-of-range indexes and star items give null.
        if (selectIndex < 0 || selectIndex >= selectItems.size()) {
            return null;
        }

        SelectItem selectItem = selectItems.get(selectIndex);
        if (selectItem instanceof StarItem) {
            return null;
        }

        // createExprNode can reach applyOrderBy, which overwrites hasMatch. The caller's value is
        // restored in finally, even when planning throws.
        boolean prev = hasMatch;
        try {
            PlanNode item = createExprNode(
                selectItem, selectItem.getAlias(), owner, null,
                false, from);

            for (ResultColumn column : QueryPlanner.collectColumns(item)) {
                resolveItem(column, from);
            }

            return item;

        } finally {
            hasMatch = prev;
        }
    }

    /**
     * Resolves fields from where, order by and applies to group
     * @param whereList filter
     * @param orderList order by expressions
     * @param groupItems table reference list
     * @param selectList select list when order by refers final list
     * @param owner executable clause to attach the nodes to
     * @param allowAnother means that non-following tables can be allowed
     * @return true if the order by cannot be merged into the filter
     * @throws Exception if error occurs
     */
    private boolean buildSelectPlans(SyntaxItemList<Expression> whereList, SyntaxItemList<OrderItem> orderList,
           List<ColumnRef> groupItems, SyntaxItemList<SelectItem> selectList, ClauseNode owner, boolean allowAnother) throws Exception {
        boolean empty1 = (whereList == null || whereList.size() == 0);
        boolean empty2 = (orderList == null || orderList.size() == 0);
        if (empty1 && empty2) {
            return false;
        }

        // A statement with no WHERE list always allows other tables, whatever the caller passed.
        boolean anotherTable = allowAnother || empty1;

        ArrayList<ResultColumn> orderColumnItems = null;
        ArrayList<ResultColumn> whereItems = null;
        SelectNode orderNode = null;
        SelectNode whereNode = null;

        boolean anotherTableOrder = anotherTable;
        if (orderList != null && orderList.size() > 0) {
            Hashtable<PlanNode, OrderItem> orderNodes = new Hashtable<PlanNode, OrderItem>();
            orderNode = new SelectNode(null, orderList, owner);
            orderNode.setOrderItems(orderNodes);

            for (OrderItem orderItem : orderList) {
                Expression expr = orderItem.getExpression();
                PlanNode whereItemNode = createExprNode(expr,
                    null, orderNode, null, false, groupItems);

                orderNode.addChild(null, whereItemNode);
                orderNodes.put(whereItemNode, orderItem);
            }

            // With window functions in the select list, numeric ORDER BY items are bound per OVER
            // column. positionalOrder gets one entry per select item: null for plain items, and
            // colCount nodes built from that same item for OVER items. Example: a 3-item select
            // list whose second item has OVER, with ORDER BY 1, 2, gives [null, [n, n], null].
            if (selectList != null && ItemUtil.hasOverClause(selectList) && hasPositionalOrder(orderList)) {
                int colCount = countPositionalOrder(orderList);

                ArrayList<ArrayList<PlanNode>> positionalOrder = new ArrayList<ArrayList<PlanNode>>();
                for (SelectItem selectItem : selectList) {
                    ArrayList<PlanNode> forColumn = null;

                    FunctionItem function = selectItem instanceof FunctionItem
                                    ? (FunctionItem)selectItem : null;

                    if (function != null && function.getOver() != null) {
                        forColumn = new ArrayList<PlanNode>();
                        for (int i = 0; i < colCount; i++) {
                            forColumn.add(resolveSelectAt(
                                selectList, positionalOrder.size(), orderNode, groupItems));
                        }
                    }

                    positionalOrder.add(forColumn);
                }

                SyntaxItemList frames = null;
                boolean[] inList = null;
                if (statement() instanceof QueryResult) {
                    QueryResult query = (QueryResult)statement();
                    // Frames and hidden flags are used only when they line up with the select
                    // list. There must be one frame per flag, and the count of non-hidden flags
                    // must equal the select list size. Example: flags [false, true, false] give 2
                    // visible items, so they are used only for a 2-item select list.
                    if (query.getFrames() != null && query.getHiddenFlags() != null
                            && query.getFrames().size() == query.getHiddenFlags().length) {

                        int resultSize = 0;
                        for (int i = 0; i < query.getHiddenFlags().length; i++) {
                            if (!query.getHiddenFlags()[i]) {
                                resultSize++;
                            }
                        }

                        if (resultSize == selectList.size()) {
                            frames = query.getFrames();
                            inList = query.getHiddenFlags();
                        }
                    }
                }

                orderNode.bindPositions(this, selectList, groupItems,
                        positionalOrder, frames, inList);
            }

            // resolve and fill hidden properties
            ArrayList<ResultColumn> orderItems = expandItems(
                orderNode, selectList, null, false, groupItems);
            for (ResultColumn orderItem : orderItems) {
                resolveItem(orderItem, groupItems);
            }

            orderColumnItems = expandItems(
                orderNode, null, null, false, groupItems);

            for (ResultColumn orderItem : orderColumnItems) {
                // One aggregate or external column in ORDER BY is enough to keep the order apart
                // from the filter.
                if (orderItem.isAggregate() || orderItem.isExternal()) {
                    anotherTableOrder = true;
                    break;
                }
            }
        }

        if (whereList != null && whereList.size() > 0) {
            // The filter node carries the order list only while the order can still be merged. If
            // any order column is aggregate or external, it gets null.
            whereNode = new SelectNode(whereList, anotherTableOrder
                ? null : orderList, owner);

            for (Expression filter : whereList) {
                PlanNode whereItemNode = createExprNode(
                    filter, null, whereNode, null, false, groupItems);

                whereNode.addChild(null, whereItemNode);
            }

            for (ResultColumn whereItem : expandItems(
                    whereNode, selectList, null, false, groupItems)) {
                resolveItem(whereItem, groupItems);
            }

            whereItems = expandItems(whereNode, null, null, false, groupItems);
        }

        // when every order node repeats a filter node, the repeated order nodes are dropped
        if (owner == null && !anotherTableOrder
                && orderColumnItems != null && whereItems != null) {

            List orderItemNodes = orderNode.getChildren();
            List whereItemNodes = whereNode.getChildren();

            // Any ORDER BY node with no equal filter node sets anotherTableOrder. That cancels all
            // dropping below, so the order is merged into the filter completely or not at all.
            for (int i = 0; i < orderItemNodes.size(); i++) {
                PlanNode orderNode1 = (PlanNode)orderItemNodes.get(i);
                boolean matches = false;
                for (int j = 0; j < whereItemNodes.size(); j++) {
                    if (orderNode1.matches((Node)whereItemNodes.get(j), scope())) {
                        matches = true;
                        break;
                    }
                }

                if (!matches) {
                    anotherTableOrder = true;
                    break;
                }
            }

            // The first pass only gets here with anotherTableOrder still false when every ORDER BY
            // node matched some filter node. This pass then removes each such order node together
            // with its matching filter node. It walks backwards because removeChild shrinks the
            // child list. The removed node's columns are also dropped from the item index, so they
            // are not grouped or validated a second time.
            for (int i = orderItemNodes.size() - 1; !anotherTableOrder && i >= 0; i--) {
                PlanNode orderNode1 = (PlanNode)orderItemNodes.get(i);

                for (int j = 0; j < whereItemNodes.size(); j++) {
                    PlanNode whereItemNode = (PlanNode)whereItemNodes.get(j);
                    if (!orderNode1.matches(whereItemNode, scope())) {
                        continue;
                    }

                    whereNode.detachChild(whereItemNode);

                    List<ResultColumn> resolvedColumns = expandItems(
                        orderNode1, null, null, false, groupItems);

                    for (ResultColumn column : resolvedColumns) {
                        items.removeItem(column);
                    }

                    orderNode.removeChild(orderNode1);
                    break;
                }
            }
        }

        if (owner != null) {
            if (whereNode != null) {
                owner.addChild(null, whereNode);
            }

            if (orderNode != null) {
                owner.addChild(null, orderNode);
            }
        }

        return anotherTableOrder;
    }

    /**
     * Resolves the columns of a table or join condition
     * @param cond expression to resolve
     * @param groupItems table reference list
     * @param join associated join source
     * @param allowAnother means that non-following tables can be allowed
     * @param selectList select list to resolve aliases from
     * @throws Exception when an error occurs
     */
    private void resolveCondition(Condition cond, ArrayList<ColumnRef> groupItems, JoinSpec join,
                                  boolean allowAnother, SyntaxItemList<SelectItem> selectList) throws Exception {
        if (cond == null) {
            return;
        }

        PlanNode expr = createExprNode((Expression)cond, null, null, join, allowAnother, groupItems);

        for (ResultColumn columnItem : expandItems(expr, selectList, join,
                    allowAnother, groupItems)) {

            resolveItem(columnItem, groupItems);
        }
    }

    /**
     * Checks if the column has no table alias or belongs to the indexed tables
     * @param column column item to match
     * @param ownTables columns belonging to this table
     * @return true if the item has no table alias or its alias is indexed
     */
    private static boolean matchesTable(ResultColumn column, Hashtable<String, ColumnRef> ownTables) {
        // A column without a table or with an empty alias counts as belonging to this query.
        ColumnRef tableLink = column.getTableRef();
        if (tableLink == null) {
            return true;
        }

        String cie = tableLink.getAlias();
        if (StringUtil.isEmpty(cie)) {
            return true;
        }

        String key = normalizeKey(cie);
        return ownTables.containsKey(key);
    }

    /**
     * Means that the planner or any of its parents plans a subquery
     * @return true for a subquery plan
     */
    private boolean isSubPlan() {
        // True when this planner was flagged as a subquery plan, when its scope has an outer
        // scope, or when any StatementPlanner above it is a subquery plan.
        if (!subPlan && scope().outerScope() == null) {
            return parent() instanceof StatementPlanner
                         && ((StatementPlanner)parent()).isSubPlan();
        }

        return true;
    }

    /**
     * Check group is valid for group by conditions so every select item is contained
     * in the group by clause.
     * @param groupItems map of all items to group by
     * @param cieRef associated table reference
     * @param scope clause scope
     * @param ownTablesOnly check only columns of the tables of this query
     * @param hasOverClause the select list contains window functions
     * @throws Exception when an item is misplaced or aggregate is used within filter
     */
    private static void checkGroupBy(TreeMap<String, ItemView> groupItems,
                                     ColumnRef cieRef, Scope scope, boolean ownTablesOnly,
                                     boolean hasOverClause)  throws Exception {

        Hashtable<String, ColumnRef> cie = null;
        boolean hasAggregate = false;

        HashSet<PlanNode> aggregates = new HashSet<PlanNode>();
        HashSet<PlanNode> columns = new HashSet<PlanNode>();
        HashSet<PlanNode> others = new HashSet<PlanNode>();
        HashSet<PlanNode> having = new HashSet<PlanNode>();

        for (ItemView group : groupItems.values()) {
            for (ResultColumn item : group.getItems()) {
                if (item.isAggregate()) {
                    hasAggregate = true;
                }

                // A star is rejected in filters and in GROUP BY. Under an aggregate, the star is
                // accepted only when the root node reports acceptsStar.
                if (StringUtil.isSame(item.getName(), "*")) {
                    if (item.isInFilter() || item.isInGroupBy()) {
                        throwStarMisplaced(item);
                    }

                    if (item.isAggregate()) {
                        Node parent = item;
                        while (parent.getParent() != null) {
                            parent = parent.getParent();
                        }

                        if (parent.isAggregate() && !((ExprNodeTail)parent).acceptsStar()) {
                            throwStarMisplaced(item);
                        }
                    }
                }

                if (item.isInGroupBy()) {
                    if (item.isAggregate()) {
                        throw ErrorFactory.create(new ErrorRecord(393217,
                            "Cannot use an aggregate in GROUP BY clause"));
                    }

                    if (!item.isExternal()) {
                        addToSet(item, aggregates, false);
                    }

                } else if (item.isInOrderBy()) {
                    // This reads (hasOverClause && constant) || external. External columns are
                    // always skipped here, and constants only when window functions exist.
                    if (hasOverClause && item.isConstant() || item.isExternal()) {
                        continue;
                    }

                    // The table index is built once, lazily, and only when ownTablesOnly is set.
                    if (ownTablesOnly && cie == null) {
                        cie = indexColumns(cieRef);
                    }

                    if (ownTablesOnly && !matchesTable(item, cie)) {
                        continue;
                    }

                    addToSet(item, columns, false);

                } else if (!item.isAggregate() && !item.isConstant() && !isSubqueryRef(item)) {
                    if (ownTablesOnly) {
                        if (cie == null) {
                            cie = indexColumns(cieRef);
                        }

                        if (!matchesTable(item, cie)) {
                            continue;
                        }
                    }

                    // Columns outside filters go to the SELECT list check, except alias
                    // references. HAVING columns are checked against GROUP BY. Plain WHERE columns
                    // are not collected at all.
                    if (!item.isInFilter()) {
                        if (!isNamedRef(item)) {
                            addToSet(item, others, true);
                        }
                    } else if (item.isInHaving()) {
                        addToSet(item, having, false);
                    }
                }
            }
        }

        // The SELECT list and ORDER BY are checked only when there is an aggregate or a GROUP BY
        // column. HAVING is checked in every case.
        if (hasAggregate || aggregates.size() > 0) {
            others = dropStars(others, scope);

            checkClause(others, aggregates, "SELECT list", scope);
            checkClause(columns, aggregates, "ORDER BY", scope);
        }

        checkClause(having, aggregates, "HAVING", scope);
    }

    /**
     * Checks if the item is a subquery column
     * @param item column to check
     * @return true if the item is a subquery column
     */
    private static boolean isSubqueryRef(ResultColumn item) {
        return (item instanceof SubqueryItem) && ((SubqueryItem)item).isSubqueryColumn();
    }

    /**
     * Checks if the node is a subquery node
     * @param node to check
     * @return true if the node is a subquery node
     */
    private static boolean isSubqueryNode(Node node) {
        return (node instanceof SubqueryItem) && ((SubqueryItem)node).isSubqueryNode();
    }

    /**
     * Checks if it is resolved subquery/function select item
     * @param item to check
     * @return true if it is an alias
     */
    private static boolean isNamedRef(ResultColumn item) {
        return (item instanceof NamedItem)
            && ((NamedItem)item).isAliasRef();
    }

    /**
     * Expands columns for *
     * @param select list to check
     * @param scope clause scope
     * @return expanded list or select itself if does not contain *
     * @throws Exception when * cannot be resolved
     */
    private static HashSet<PlanNode> dropStars(HashSet<PlanNode> select,
                                               Scope scope) throws Exception {
        // Copy on write: the given set is returned unchanged when no star is expanded.
        HashSet<PlanNode> result = null;

        for (PlanNode node : select) {
            if (!(node instanceof ResultColumn)) {
                continue;
            }
            
            ResultColumn columnItem = (ResultColumn)node;
            if (!StringUtil.isSame(columnItem.getName(), "*")) {
                continue;
            }
            
            ColumnRef columnRef = columnItem.getTableRef();
            if (columnRef == null) {
                continue;
            }

            ArrayList<NamedItem> items = null;
            if (columnRef.isSubquery()) {
                RowSource from = columnRef.getSource();
                if (from instanceof SelectStatement) {
                    items = expandSelectStar((SelectStatement)from, columnRef, scope);
                }
            } else if (columnRef.isTable() && !columnRef.isTemporary()
                           && !columnRef.isTableFunction()) {

                ColumnMeta[] columns = scope.getSettings()
                    .getColumns(columnRef.getCatalog(), columnRef.getSchema(), columnRef.getName());

                if (columns != null && columns.length > 0) {
                    items = new ArrayList<NamedItem>();
                    for (ColumnMeta column : columns) {
                        items.add(new ResolvedColumn(column.getName(), columnRef));
                    }
                }
            }

            // star without columns is not expanded
            if (items == null) {
                continue;
            }

            if (result == null) {
                result = new HashSet<PlanNode>();
                for (PlanNode other : select) {
                    result.add(other);
                }
            }

            result.remove(node);
            for (NamedItem item : items) {
                result.add(item);
            }
        }

        return result != null ? result : select;
    }

    /**
     * Expands * within SelectStatement
     * @param subQuery to take columns from
     * @param columnRef to resolve star items against
     * @param scope clause scope
     * @return expanded list or null if the columns cannot be listed
     * @throws Exception when a column name repeats
     */
    private static ArrayList<NamedItem> expandSelectStar(SelectStatement subQuery,
                                 ColumnRef columnRef, Scope scope) throws Exception {
        SyntaxItemList<SelectItem> items = subQuery.items();
        if (items == null) {
            return null;
        }

        ArrayList<NamedItem> result = new ArrayList<NamedItem>();
        for (SelectItem item : items) {
            if (!(item instanceof StarItem)) {
                String itemName = item.getAlias();
                if (StringUtil.isEmpty(itemName)) {
                    itemName = item.getName();
                }

                if (!StringUtil.isEmpty(itemName)) {
                    result.add(new ResolvedColumn(itemName, columnRef));
                }

                continue;
            }

            ColumnRef cie = item.getTableRef();
            // One star without a table, or one that cannot be expanded, makes the whole list null.
            if (cie == null) {
                return null;
            }

            ArrayList<NamedItem> columns = expandRef(cie, columnRef, scope);
            if (columns == null) {
                // can't figure out all columns
                return null;
            }

            for (NamedItem column : columns) {
                result.add(column);
            }
        }

        checkDuplicates(result);
        // Repeated names, compared case-insensitively, throw as ambiguous, and an empty list is
        // returned as null.
        return result.size() == 0 ? null : result;
    }

    /**
     * Expands reference list
     * @param cie table to expand
     * @param columnRef qualifier
     * @param scope clause scope
     * @return resolved columns
     * @throws Exception when a column name repeats
     */
    private static ArrayList<NamedItem> expandRef(ColumnRef cie, ColumnRef columnRef,
                                                 Scope scope) throws Exception {
        if (cie.isSubquery()) {
            RowSource nested = cie.getSource();
            if (nested instanceof SelectStatement) {
                return expandSelectStar((SelectStatement)nested, columnRef, scope);
            }
        } else if (cie.isTable() && !cie.isTemporary()
                && !cie.isTableFunction()) {

            ColumnMeta[] columns = scope.getSettings().getColumns(
                cie.getCatalog(), cie.getSchema(), cie.getName());

            if (columns != null && columns.length > 0) {
                ArrayList<NamedItem> result = new ArrayList<NamedItem>();
                for (ColumnMeta column : columns) {
                    result.add(new ResolvedColumn(
                        column.getName(), columnRef));
                }

                return result;
            }

            // if the columns are not resolved stop processing
        }

        return null;
    }

    /**
     * Checks expanded column names for repeats
     * @param newList expanded whole list
     * @throws Exception if any name repeats
     */
    private static void checkDuplicates(ArrayList<NamedItem> newList) throws Exception {
        if (newList == null) {
            return;
        }

        ArrayList<String> stack = new ArrayList<String>();
        for (NamedItem ref : newList) {
            String cie = ref.getName();
            if (StringUtil.isEmpty(cie)) {
                continue;
            }

            for (String prev : stack) {
                if (StringUtil.isSame(prev, cie)) {
                    throwAmbiguous(cie, ref.getTableRef());
                }
            }

            stack.add(cie);
        }
    }

    /**
     * Adds the node just below the root of the column's tree, or the root itself
     * for a whole expression unless the column is within a matched item
     *
     * @param column detected column
     * @param aggregates set to add to
     * @param wholeExpression add the root node instead of the node below it
     */
    private static void addToSet(ResultColumn column, HashSet<PlanNode> aggregates,
                                 boolean wholeExpression) {
        PlanNode nestedNode = column;
        Node parentNode = nestedNode;
        // Walks up to the root. nestedNode ends as the root's direct child, or the column itself
        // when it has no parent. Example: for root R over F over column c, false adds F and true
        // adds R. With true, a MatchedItem anywhere above adds nothing.
        while (parentNode instanceof PlanNode && parentNode.getParent() != null) {
            nestedNode = (PlanNode)parentNode;
            parentNode = parentNode.getParent();
            if (wholeExpression && parentNode instanceof MatchedItem) {
                return;
            }
        }

        aggregates.add(wholeExpression && parentNode instanceof PlanNode
                       ? (PlanNode)parentNode : nestedNode);
    }

    /**
     * Checks that the columns are covered by the matching nodes
     * @param columns list of columns to check for matching anything
     * @param matching list of columns to match with
     * @param clause clause name
     * @param scope clause scope
     * @throws Exception when a column is not covered
     */
     private static void checkClause(HashSet<PlanNode> columns, HashSet<PlanNode> matching,
                       String clause, Scope scope) throws Exception {

        for (PlanNode column : columns) {
            if (column.isAggregate() || column.isExternal()) {
                continue;
            }

            // An empty expression text selects the short message, used when the column itself is
            // the unmatched node.
            Node foundNode = findUnmatched(column, matching, scope);
            if (foundNode != null) {
                String translated = column == foundNode
                    ? "" : column.getDisplayText();

                throwInvalidInClause(foundNode.getDisplayText(), translated, clause);
            }
        }
    }

    /**
     * Plans the correlated query of the session to validate it
     * @param session to execute
     * @param moment to calculate parameter values on
     * @param context query context
     * @param catalog to resolve the tables
     * @throws Exception if an error occurs
     */
    static void checkSession(Session session, int moment, QueryContext context,
                             SchemaCatalog catalog) throws Exception {
        // Only SELECT statements with a join condition are planned, and always on a clone.
        if (session.getState().getQuery().getTarget() instanceof ValidatedSource) {
            return;
        }

        RowSource subquery = session.getState().getQuery().getSource();
        if (subquery instanceof SelectStatement
            && ((SelectStatement)subquery).getHaving() != null) {

            // plan a clone so the original statement stays untouched
            subquery = (RowSource)subquery.clone();

            SessionContext subCtx = new SessionContext(session, moment, context);
            StatementPlanner planner = new StatementPlanner(subCtx,
                catalog, subquery, null);

            planner.run(new QueryPlanner(subCtx));
        }
    }

    /**
     * Finds the first node that is not covered by the matching nodes
     * @param column node to check
     * @param matching list of nodes to match with
     * @param scope clause scope
     * @return first not-matching node or null if all are covered
     * @throws Exception when matching fails
     */
    static Node findUnmatched(Node column, HashSet<PlanNode> matching,
                                  Scope scope) throws Exception {
        // Subquery nodes and children of parameter nodes always count as covered.
        if (isSubqueryNode(column)) {
            return null;
        }

        for (Node match : matching) {
            if (column.matches(match, scope)) {
                return null; // the column matches a grouped expression
            }
        }

        if (column.getParent() != null && column.getParent() instanceof ParameterNode) {
            return null;
        }

        List children = column.getChildren();
        if (children != null) {
            for (Node child : (List<Node>) children) {
                if (!child.isConstant() && !child.isAggregate()) {
                    Node foundNode = findUnmatched(child, matching, scope);
                    if (foundNode != null) {
                        return foundNode;
                    }
                }
            }
        } else {
            // A leaf that matches nothing is returned as the offending node. Constant and
            // aggregate children are not searched.
            return column;
        }

        return null;
    }

    /**
     * @return grouped items
     * @throws Exception if error occurs
     */
    private TreeMap<String, ItemView> getGroupMap() throws Exception {
        return items.groups();
    }

    /**
     * Appends the frame boundary filter to the condition
     * @param condition existing expression
     * @param frame frame containing time window lower or upper boundary
     * @param atStart true for the lower boundary, false for the upper one
     * @return new condition
     */
    private Condition wrapFrame(Condition condition, FrameSpec frame, boolean atStart) {

        DateValue bound = atStart ? frame.getStart() : frame.getEnd();
        if (bound == null) {
            return condition;
        }

        String alias;
        Operator op;
        if (atStart) {
            alias = frame.getStartColumn();
            op = Operator.BIGGER_EQUAL;
        } else {
            alias = frame.getEndColumn();
            op = Operator.SMALLER_EQUAL;
        }

        ColumnRef ref = frame.getTableRef();
        int timeBase = bound.getUnit();
        // Unit 0 maps to 93, unit 1 maps to 91, and every other unit maps to 92. The result is the
        // type passed to AggregateRef for the boundary literal.
        timeBase = (timeBase == 0) ? 93 : (timeBase == 1) ? 91 : 92;
        LiteralExpr endTime = new LiteralExpr(new AggregateRef(timeBase, bound, null));

        Condition baseCondition = new BinaryCondition(
            new ColumnExpr(ref, alias), op, new NegatedExpr(endTime));

        // The frame keeps the same literal instance that is used in the condition.
        frame.setBoundValue(endTime);
        return condition == null ? baseCondition : new BinaryExpr(condition, LogicalOperator.And, baseCondition);
    }

    /**
     * Appends the boundaries of all frames of the scope to the condition
     * @param condition existing expression
     * @param scope clause scope
     * @return new condition
     */
    private Condition applyFrames(Condition condition, Scope scope) {
        List<FrameSpec> frames = scope.getContext().getFrames();
        if (frames != null) {
            for (FrameSpec frame : frames) {
                // The start bound is added first, then the end bound, and a null bound adds
                // nothing. Example: condition C and a frame with both bounds give (C AND start >=
                // s) AND end <= e. With no existing condition, the first term stands alone.
                condition = wrapFrame(wrapFrame(condition, frame, true), frame, false);
            }
        }

        return condition;
    }

    /**
     * Collects the tables and resolves all clauses of the statement
     * @param context clause context
     * @param metadata select statement instance
     * @return collection of referenced tables
     * @throws Exception when unexpected error occurs
     */
    @Override
    protected ArrayList<ColumnRef> collect(Planner context, SqlVisitor metadata) throws Exception {
        ArrayList<ColumnRef> cies = super.collect(context, metadata);

        // Joined tables are appended to cies here, before any clause is resolved, so select, where
        // and order columns can bind to every table in the join chain.
        resolveAll(cies);
        visitSource(metadata, cies);

        // Frame boundaries become extra AND terms of the WHERE condition before it is resolved, so
        // the frame columns are registered like any other filter column.
        Condition wherePart = applyFrames((Condition) metadata.getCondition(),
                                          context.getContext());

        resolveCondition(wherePart, cies, null, false, null);
        // This must run after visitSource. Any OVER clause in the select list has set hasMatch by
        // then, and applySelect passes it on as allowAnother.
        applySelect(metadata, cies);
        visitSelect(metadata, cies);
        finishSelect(metadata, context);

        resolveUnionRefs(context, cies);
        buildPlans(context, cies);
        return cies;
    }

    /**
     * Resets plan using plan steps provided
     * @param steps full list of steps in plan
     */
    @Override
    protected void reset(List<PlanStep<Scope>> steps) {
        super.reset(steps);
        items.clear();
    }

    /**
     * Expands stars, validates grouping and stores the groups
     * @param level tab level of the calling planner
     * @param context clause context
     * @throws Exception when unexpected error occurs
     */
    @Override
    protected void finish(int level, Planner context) throws Exception {
        // A top-level planner has no parent and passes null, so nothing is expanded. A nested
        // planner resolves the stars held in its parent's index against its own items.
        expandStars(parent() == null ? null : ((StatementPlanner)parent()).items, items, level);
        // isSubPlan() becomes ownTablesOnly, so in subqueries, columns of outer tables are left
        // out of the group-by check.
        checkGroupBy(getGroupMap(), statement().from(), scope(), isSubPlan(),
                ItemUtil.hasOverClause(statement().items()));

        context.setTables(getGroupMap(), hasMatch);
    }

    /**
     * @param statement statement to take the root table from
     * @return root table reference
     */
    @Override
    protected ColumnRef rootRef(SqlVisitor statement) {
        ColumnRef ref = super.rootRef(statement);
        return bindRef(statement, ref);
    }

    /**
     * Resolves result columns and adds them to groups
     * @param selectList select list to resolve items from
     * @param groupList table reference list
     * @throws Exception when error occurs
     */
    protected void resolveSelect(SyntaxItemList<SelectItem> selectList, ArrayList<ColumnRef> groupList)
                               throws Exception {

        for (SelectItem item : selectList) {
            PlanNode itemNode = createExprNode(
                item, item.getAlias(), null, null, false, groupList);
            itemNode.setSelectItem();

            for (ResultColumn selectRef : expandItems(
                    itemNode, null, null, false, groupList)) {
                resolveItem(selectRef, groupList);
            }
        }
    }

    /**
     * Gets where list from select statement
     * @param metadata select statement visitor
     * @return filter list
     * @throws Exception if an error occurs
     */
    protected SyntaxItemList<Expression> getWhereFilter(SqlVisitor metadata) throws Exception {
        return ((SelectStatement)metadata).getGroupBy();
    }

    /**
     * Gets list of order by items
     * @param metadata select statement visitor
     * @return order by items
     * @throws Exception if an error occurs
     */
    protected SyntaxItemList<OrderItem> getOrderItems(SqlVisitor metadata) throws Exception {
        return ((SelectStatement)metadata).getOrderBy();
    }

    /**
     * Gets list of select items
     * @param metadata select statement visitor
     * @return select items
     * @throws Exception if an error occurs
     */
    protected SyntaxItemList<SelectItem> getSelectItems(SqlVisitor metadata) throws Exception {
        return metadata.items();
    }

    /**
     * Resolves the join condition of the statement
     * @param metadata select statement visitor
     * @param groupList table reference list
     * @throws Exception if an error occurs
     */
    protected void walkSource(SqlVisitor metadata, ArrayList<ColumnRef> groupList)
        throws Exception {

        resolveCondition(
            (Condition) ((SelectStatement)metadata).getHaving(),
            groupList, null, true, metadata.items());
    }

    /**
     * Copies top statements to the context
     * @param metadata select statement visitor
     * @param context statement context
     * @throws Exception if an error occurs
     */
    protected void bindPlan(SqlVisitor metadata, Planner context) throws Exception {
        SelectStatement navigator = (SelectStatement)metadata;
        context.setRowLimit(QueryUtil.intValue(navigator.getLimit()));
        context.setRowOffset(QueryUtil.intValue(navigator.getOffset()));
    }

    /**
     * Appends the joined tables of the single root table and resolves their ON conditions
     * @param identifiers list holding the root table, extended by the joined tables
     * @throws Exception if any error occurs
     */
    protected void resolveSingle(ArrayList<ColumnRef> identifiers) throws Exception {
        // Exactly one root table is expected here.
        Checks.isTrue(identifiers.size() == 1);

        ColumnRef temporary = identifiers.get(0);
        JoinSpec join = temporary.getJoin();
        while (join != null) {
            temporary = join.getTable();
            identifiers.add(temporary);

            Condition condition = join.getCondition();
            // A NATURAL join's condition: each column of its table equal to the same-named column
            // of the first table listed before that has one.
            for (ColumnMeta column : join.getType() == JoinType.NATURAL ? columnsOf(temporary) : new ColumnMeta[0]) {
                for (ColumnRef other : identifiers.subList(0, identifiers.size() - 1)) {
                    if (hasColumn(other, column.getName())) {
                        ColumnExpr left = new ColumnExpr(ColumnRef.named(other.getAlias()).build(), column.getName());
                        ColumnExpr right = new ColumnExpr(ColumnRef.named(temporary.getAlias()).build(), column.getName());
                        condition = JoinUtils.and(condition, new BinaryCondition(left, Operator.EQUAL, right));
                        break;
                    }
                }
            }
            // Each ON condition is resolved against the tables listed so far, which end with this
            // join's table.
            resolveCondition(condition, identifiers, join, false, null);
            join = temporary.getJoin();
        }
    }

    /**
     * Plans the union sources of the tables and registers their correlated columns
     * @param context to store the planned sources
     * @param identifiers order of resolved columns
     * @throws Exception if any error occurs
     */
    protected void resolveUnions(Planner context, ArrayList<ColumnRef> identifiers) throws Exception {
        // Starts at 1, so the root table is never planned as a union.
        for (int i = 1; i < identifiers.size(); i++) {
            ColumnRef ref = identifiers.get(i);
            if (QueryUtil.isUnion(ref)) {
                RowSource source = ref.getSource();

                List<MatchedItem> items = planSubquery(source, identifiers);
                for (MatchedItem item : items) {
                    ResultColumn result = item.getColumn();
                    // Matched columns are detached from their subquery parent before they are
                    // registered here.
                    item.setParent((Node)null);
                    resolveItem(result, identifiers);
                }

                context.attach(source, new Attachment(items));
            }
        }
    }

    /**
     * Builds execution nodes
     * @param identifiers order of resolved columns
     * @param pending to extend
     * @return root nodes for execution
     * @throws Exception when unexpected error occurs
     */
    protected List<ListNode> buildNodes(ArrayList<ColumnRef> identifiers, List<ListNode> pending) throws Exception {
        for (ColumnRef cieIdentifier : identifiers) {
            if (!cieIdentifier.isNestedJoin()) {
                continue;
            }

            ArrayList<ColumnRef> nestedList = new ArrayList<ColumnRef>();
            ColumnRef nestedRef = cieIdentifier.getNested();
            JoinSpec spec = nestedRef.getJoin();

            nestedList.add(nestedRef);
            nestedList.add(spec.getTable());
            pending = buildNodes(nestedList, pending);

            Expression expression = spec.getCondition();
            PlanNode conditionNode = createExprNode(expression, null, null, spec, false, nestedList);

            // pending is created only when a nested join gives a ListNode, so null is returned
            // when there is none.
            if (conditionNode instanceof ListNode) {
                if (pending == null) {
                    pending = new ArrayList<ListNode>();
                }
                pending.add((ListNode)conditionNode);
            }
        }

        return pending;
    }

    /**
     * Chains the tables of the statement by inner joins
     * @param tableRef root table reference
     * @param statement select statement listing the tables
     * @return chained table reference or the given one if nothing to chain
     */
    static ColumnRef joinChain(ColumnRef tableRef, SelectStatement statement) {
        Condition condition = (Condition) statement.getCondition();
        SyntaxItemList<ColumnRef> children = statement.getTables();
        // Only a root without a join and with several listed tables is chained. Tables are chained
        // right to left as INNER joins, and the statement condition goes only to the last pair.
        // Example: A, B, C with condition W gives A joined to (B joined to C on W), with the outer
        // join having no condition.
        if (tableRef != null && tableRef.getJoin() == null && children.size() > 1) {
            // the statement condition goes to the innermost join
            ColumnRef childColumn = children.get(children.size() - 1);
            for (int i = children.size() - 2; i >= 0; i--) {
                JoinSpec join = new JoinSpec(JoinType.INNER, childColumn, condition);
                ColumnRef parentColumn = children.get(i);

                // The rebuilt reference keeps alias, source, extras and hints, and has no nested
                // table and no qualifier.
                childColumn = ColumnRef.of(parentColumn.getCatalog(),
                        parentColumn.getSchema(), parentColumn.getName()).alias(parentColumn.getAlias())
                    .join(join).nested((ColumnRef)null).source(parentColumn.getSource())
                    .qualifier((Qualifier)null).extras(parentColumn.getExtraColumns())
                    .hints(parentColumn.getHints()).build();

                condition = null;
            }

            tableRef = childColumn;
        }

        return tableRef;
    }

    /**
     * Chains the tables of the statement
     * @param queryMetadata select statement
     * @param cieRef table definition
     * @return chained table reference or existing one
     */
    protected ColumnRef resolveAlias(SqlVisitor queryMetadata, ColumnRef cieRef) {
        SelectStatement metadata = (SelectStatement)queryMetadata;
        return joinChain(cieRef, metadata);
    }

    /**
     * Represents a nested query reference that is constant except while evaluated
     */
    class OuterRef extends LiteralNode {
        private boolean resolving = false;

        /**
         * Constructor
         * @param index index of the column
         * @param name name of the column
         * @param cie table where the column source is selected
         */
        public OuterRef(int index, String name, ColumnRef cie) {
            super(new LiteralExpr(new AggregateRef(
                ValueType.UNKNOWN, name)), null,
                name, name);

            setIndex(index);
            setOrder(index);
            setTableRef(cie);
        }

        /**
         * Does nothing
         * @param scope clause context
         * @throws Exception when an error occurs
         */
        @Override
        public void resolve(Scope scope) throws Exception {

        }

        /**
         * Evaluates the value while marked as resolving
         * @param ctx evaluation context
         * @return value of the field
         * @throws Exception if an error occurs
         */
        @Override
        public Object evaluate(ExecutionContext ctx, RowContext row) throws Exception {
            try {
                resolving = true;
                return super.evaluate(ctx, row);
            } finally {
                resolving = false;
            }
        }

        /**
         * @return false while evaluated, true otherwise
         */
        @Override
        public boolean isConstant() {
            // Constant for planning, but not while its own value is evaluated.
            return !resolving;
        }

        /**
         * Provides clone for the column
         * @return new reference with the same index, name and table
         * @throws Exception if an error occurs
         */
        @Override
        protected NamedItem duplicate() throws Exception {
            return new OuterRef(getIndex(), getName(), getTableRef());
        }
    }

    /**
     * Stores group nodes
     */
    public class ItemBucket extends ArrayList<ResultColumn> implements ItemView {
        private int position = -1;

        /**
         * @return self
         */
        @Override
        public List<ResultColumn> getItems() {
            return this;
        }

        /**
         * Adds new item to the list
         * @param item column to add
         */
        @Override
        public void addItem(ResultColumn item) {
            this.add(item);
        }
    }

    /**
     * Index of column items by table and column name
     */
    public class ItemIndex extends TreeMap<String, ItemGroup> {
        private TreeMap<String, ItemView> cache = null;
        private int counter = -1;

        /**
         * Constructor
         */
        public ItemIndex() {
            super(new NameComparator());
        }

        /**
         * Calculates the order of the item, generating one if the position is negative
         * @param position current position index
         * @param item to check
         * @return column order
         */
        private int orderFor(int position, PlanNode item) {
            // Filter, GROUP BY and ORDER BY items always sort last, whatever position was passed.
            if (item != null && (item.isInFilter()
                    || item.isInGroupBy() || item.isInOrderBy())) {
                return Integer.MAX_VALUE;
            }

            if (position >= 0) {
                return position;
            }

            // counter starts at -1, so generated orders are 9999, 19999, 29999, and so on. A star
            // expanded from order 9999 takes 9999 up to 9999+n-1, which stays below the next
            // generated order while n is at most 10000.
            counter += 10000;
            return counter;
        }

        /**
         * Generates simple key from table and column names
         * @param colName column name
         * @param tableName table name
         * @return composed key
         */
        private String keyOf(String colName, String tableName) {
            return tableName + "." + colName;
        }

        /**
         * Adds new column item to the list
         * @param table just current table
         * @param position associated select position for star order
         * @param item column item to register
         * @throws Exception if error occurs
         */
        public void addItem(int table, int position, ResultColumn item) throws Exception {
            String alias = item.getKeyName();
            String key = keyOf(alias, item.getTableKey());
            ItemGroup groupList;
            if (containsKey(key)) {
                groupList = get(key);

            } else {
                groupList = new ItemGroup();
                put(key, groupList);
            }

            groupList.addItem(
                table, orderFor(position, item), item);
        }

        /**
         * Removes column from grouping
         * @param item to remove from list
         */
        public void removeItem(ResultColumn item) {
            ItemGroup groupList = item.getGroup();
            String colName = item.getKeyName();
            String cieName = item.getTableKey();

            String key = keyOf(colName, cieName);
            Checks.isTrue(groupList != null, "Associated node is not assigned");

            groupList.getItems().remove(item);
            // The group key is removed together with its last item, and the groups cache is
            // cleared so groups() rebuilds it.
            if (groupList.getItems().size() == 0) {
                remove(key);
            }

            // clean up cache with removed item
            this.cache = null;
        }

        /**
         * Groups the items by table
         * @return items by table name
         * @throws Exception when some error occurs
         */
        public TreeMap<String, ItemView> groups() throws Exception {
            // The result is cached until removeItem or clear runs. Within one table, items follow
            // the index order of "table.column" keys.
            if (this.cache != null) {
                return this.cache;
            }

            TreeMap<String, ItemView> cieGroups = new TreeMap<String, ItemView>(new NameComparator());
            for (ItemGroup columnRefs : values()) {
                for (ResultColumn columnItem : columnRefs.getItems()) {
                    // Buckets are keyed by qualified table name, so two aliases of the same table
                    // share one bucket.
                    String cieName = columnItem.getTableRef().getQualifiedName();
                    ItemView cieGroup;
                    if (cieGroups.containsKey(cieName)) {
                        cieGroup = cieGroups.get(cieName);
                    } else {
                        cieGroup = new ItemBucket();
                        cieGroups.put(cieName, cieGroup);
                    }

                    cieGroup.addItem(columnItem);
                }
            }

            this.cache = cieGroups;
            return cieGroups;
        }
    }
}
