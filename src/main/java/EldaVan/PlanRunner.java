/*
 * Runs a query in memory once the planner has chosen how each table is read. run clones and
 * rewrites the query, plans it into steps and lays each table's values into one wide Object[] per
 * joined row, at that step's offset. It then joins, filters, groups, evaluates items and sort
 * keys, drops duplicates, sorts, pages, and expands pivot values with turn. Unions, derived tables
 * and subqueries call run again, and the first flag they share lets only the outermost query be
 * capped by MaxRows. With a tracer, provider reads become trace events.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs one query with the engine. The planner (StatementPlanner over a QueryPlanner) gives one step
 * per table, with the SELECT the table is read with, and the plan tree: the select items, the
 * conditions of ON, WHERE and HAVING, the GROUP BY and the ORDER BY. The rows of each table come
 * from its provider (merged when the table is read with several statements); the engine joins,
 * filters, groups, computes, sorts and limits them by the plan. With a tracer (EXPLAIN) no table
 * is read: each step is told to the tracer, and the steps after the reads run on no rows.
 */
class PlanRunner
{
	/**
	 * The columns and rows of a query.
	 */
	static class Output
	{
		final ColumnMeta[] columns;
		final List<Object[]> rows;

		Output(ColumnMeta[] columns, List<Object[]> rows)
		{
			this.columns = columns;
			this.rows = rows;
		}
	}

	/**
	 * An item of the result: the plan node that computes it and its name.
	 */
	private static class Item
	{
		final Node node;
		final String name;

		Item(Node node, String name)
		{
			this.node = node;
			this.name = name;
		}
	}

	private final ConnectionSettings connection;
	private final PropertyList parameters;
	/**
	 * check() is called in every per-row loop and before each table read.
	 */
	private final ExecutionHandle handle;
	/**
	 * Non-null only for EXPLAIN: then no provider is read, table functions are not run, and trace
	 * writes each operation.
	 */
	private final QueryTracer tracer;
	/**
	 * True until the first query is rewritten: the statement's own query, whose rows MaxRows caps
	 * (not those of its union sides, derived tables and subqueries, run after it).
	 */
	private boolean first = true;

	PlanRunner(ConnectionSettings connection, PropertyList parameters, ExecutionHandle handle, QueryTracer tracer)
	{
		this.connection = connection;
		// A null parameter list becomes an empty one, so every QueryContext built here gets a
		// list.
		this.parameters = parameters == null ? new PropertyList() : parameters;
		this.handle = handle;
		this.tracer = tracer;
	}

	Output run(RowSource query) throws Exception
	{
		handle.check();
		// The rewriters and pivot change the tree in place (setFrom, addCondition, setItems), so
		// they work on a clone and the caller's query is left as it was.
		RowSource statement = rewrite((RowSource) query.clone());
		// A union goes to runUnion, which calls run again for each side; everything below is for a
		// single SELECT.
		if (statement instanceof UnionSource)
		{
			return runUnion((UnionSource) statement);
		}
		// Every SELECT needs a FROM before conditions are propagated and the statement is planned,
		// so one without gets #dummy.
		ensureDummy(statement);
		propagateConditions(statement);
		// The values compared with columns are normalized before the statement is planned.
		ColumnValueNormalizer normalizer = new ColumnValueNormalizer(connection);
		ColumnRef from = statement.from();
		// The normalizer gets a column list only for a single base table with no join that the
		// connection has metadata for; for joins and derived tables it runs without one.
		if (from != null && from.isTable() && from.getJoin() == null && connection.getMetadata(from.getName()) != null)
		{
			normalizer.setColumns(connection.getColumns(null, from.getSchema(), from.getName()));
		}
		normalizer.transform(statement);
		// Date and time columns compared with numbers or text that is no date fail.
		new ColumnTypeChecker((java.util.Hashtable<String, TypeMap>) connection.typeMaps(new TableConverter(statement)))
			.transform(statement);
		Scope scope = new Scope(connection, new Session(connection), new QueryContext(new QueryOptions(connection), parameters), null);
		// The time frames of the windows (RANGE BETWEEN) bound the rows read (StatementPlanner.applyFrames).
		for (SelectItem item : statement.items())
		{
			if (item instanceof FunctionItem && ((FunctionItem) item).getOver() != null && ((FunctionItem) item).getOver().getFrame() != null)
			{
				scope.getContext().getFrames().add(((FunctionItem) item).getOver().getFrame());
			}
		}
		// The StatementPlanner fills the QueryPlanner with the roots, head items and tail items
		// read below, and returns one step per table, each with an offset into the joined row.
		QueryPlanner planner = new QueryPlanner(scope);
		List<PlanStep<Scope>> steps = new StatementPlanner(scope, null, statement, null).run(planner);
		ExecutionContext exec = new ExecutionContext(connection);
		// Subqueries met while nodes are evaluated run through this same runner. A correlated one
		// first has the outer row's values written into a copy (bindOuter), so it runs again for
		// every outer row.
		exec.setSubqueryRunner(new ExecutionContext.SubqueryRunner()
		{
			@Override
			public List<Object[]> run(RowSource subquery, RowContext outer) throws Exception
			{
				return PlanRunner.this.run(outer == null ? subquery : bindOuter(subquery, outer, steps)).rows;
			}
		});
		List<Node> roots = planner.computeItems();

		// The joined row is as wide as the furthest step's offset plus its column count: steps at
		// offset 0 with 3 columns and offset 3 with 2 columns give width 5.
		int width = 0;
		for (PlanStep<Scope> step : steps)
		{
			width = Math.max(width, step.getOffset() + step.getColumns().length);
		}

		// The plan tree: conditions by clause, the GROUP BY and ORDER BY, and the select items.
		List<Node> joinConditions = new ArrayList<Node>();
		List<Node> filters = new ArrayList<Node>();
		List<Node> having = new ArrayList<Node>();
		List<Node> selected = new ArrayList<Node>();
		// The GROUP BY and ORDER BY come from the first head and tail item when that is a
		// SelectNode, else from the first grouping or non-grouping SelectNode among the roots.
		SelectNode groupBy = first(planner.getHeadItems());
		SelectNode orderBy = first(planner.getTailItems());
		// Each root goes to the first list whose clause it belongs to; head and tail roots are
		// skipped, and what is left are the select items, in the planner's order.
		for (Node root : roots)
		{
			if (root instanceof SelectNode)
			{
				groupBy = ((SelectNode) root).isGrouping() && groupBy == null ? (SelectNode) root : groupBy;
				orderBy = !((SelectNode) root).isGrouping() && orderBy == null ? (SelectNode) root : orderBy;
			}
			else if (root.isInJoinCondition())
			{
				joinConditions.add(root);
			}
			else if (root.isInHaving())
			{
				having.add(root);
			}
			else if (root.isInFilter())
			{
				// A WHERE root is split at its ANDs so that parts on pseudo columns, which the
				// source already applied, are dropped.
				addFilterParts(root, filters);
			}
			else if (!root.isTail() && !root.isHead())
			{
				selected.add(root);
			}
		}
		List<Item> items = items(statement, selected, scope, naturalColumns(statement, scope));

		// Read and join the tables.
		List<Object[]> rows = null;
		// rows is first set by step 0; each later step either joins its table rows to rows, or for
		// a table function runs the function against every row so far.
		for (int i = 0; i < steps.size(); i++)
		{
			PlanStep<Scope> step = steps.get(i);
			if (TableChecks.isEngineFunction(step.getTable()))
			{
				trace("APPLY", SqlWriter.instance().format(step.getTable().getFunction()) + " " + step.getTable().getAlias());
				// A function as the first step runs against one all-null row of width columns;
				// under a tracer it is traced but not run.
				rows = tracer != null ? rows : apply(i == 0 ? Collections.singletonList(new Object[width]) : rows, step, steps.subList(0, i), scope, exec);
				continue;
			}
			List<Object[]> tableRows = tableRows(step, width);
			if (i == 0)
			{
				rows = tableRows;
				continue;
			}
			// This step's ON conditions are moved out of joinConditions, and whatever no step
			// takes is left over as a filter.
			JoinSpec join = joinOf(step.getTable(), steps.subList(0, i));
			List<Node> conditions = new ArrayList<Node>();
			for (Node condition : new ArrayList<Node>(joinConditions))
			{
				// A condition belongs to this join when the JoinSpec found in its nodes is the
				// very object that brings the table in; it is removed so it is not checked again
				// as a filter.
				if (join != null && joinOf(condition) == join)
				{
					// the source took the inputs (pseudo columns) of an inner or left join's ON (JoinPlanner.conditionsOf)
					if (join.getType() == JoinType.INNER || join.getType() == JoinType.LEFT)
					{
						addFilterParts(condition, conditions);
					}
					else
					{
						conditions.add(condition);
					}
					joinConditions.remove(condition);
				}
			}
			// A table that no earlier table's join brings in, such as the second table of a comma
			// list, is joined as CROSS; with no conditions, isTrue accepts every pair.
			JoinType type = join == null ? JoinType.CROSS : join.getType();
			trace(type.toString(), step.getTable().getAlias() + (conditions.isEmpty() ? "" : " ON " + texts(conditions, " AND ")));
			rows = join(rows, tableRows, step, type, conditions, exec);
		}
		// Conditions of joins the steps do not name filter the joined rows.
		filters.addAll(0, joinConditions);
		if (!filters.isEmpty())
		{
			trace("FILTER", texts(filters, " AND "));
			rows = filter(rows, filters, exec);
		}

		// Group the rows: by the GROUP BY, or all in one group for aggregates without one.
		List<RowContext> contexts = new ArrayList<RowContext>();
		// HAVING, the items and the ORDER BY keys are searched for aggregates or window functions,
		// so COUNT(*) without a GROUP BY still takes the grouped path.
		List<Node> aggregated = new ArrayList<Node>(having);
		for (Item item : items)
		{
			aggregated.add(item.node);
		}
		if (orderBy != null)
		{
			aggregated.addAll(orderBy.getSortItems());
		}
		if (groupBy != null || hasAggregate(aggregated))
		{
			List<Node> keys = new ArrayList<Node>();
			// The keys are the GROUP BY's sort items and then the items it consumed, each swapped
			// for a bound column when the planner left it unbound.
			if (groupBy != null)
			{
				for (PlanNode key : groupBy.getSortItems())
				{
					keys.add(bound(key, roots, scope));
				}
				for (PlanNode key : groupBy.getConsumedItems())
				{
					keys.add(bound(key, roots, scope));
				}
			}
			trace(groupBy != null ? "GROUP BY" : "AGGREGATE", keys.isEmpty() ? null : texts(keys, ", "));
			// The LinkedHashMap keeps groups in the order of their first row. The key is a List of
			// evaluated values, so rows with equal values (by equals), nulls included, share a
			// group.
			Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<List<Object>, List<Object[]>>();
			for (Object[] row : rows)
			{
				List<Object> key = new ArrayList<Object>();
				for (Node node : keys)
				{
					key.add(node.evaluate(exec, new RowContext(row)));
				}
				List<Object[]> group = groups.get(key);
				if (group == null)
				{
					group = new ArrayList<Object[]>();
					groups.put(key, group);
				}
				group.add(row);
			}
			// With no rows and no GROUP BY, an aggregate query still has one empty group, so
			// COUNT(*) over an empty table gives one row; with a GROUP BY it gives none.
			if (groups.isEmpty() && groupBy == null)
			{
				groups.put(Collections.emptyList(), new ArrayList<Object[]>());
			}
			for (List<Object[]> group : groups.values())
			{
				// Each group's context carries its first row, which plain columns are read from,
				// and all its rows, which aggregates use; an empty group gets an all-null row of
				// width columns.
				contexts.add(new RowContext(group.isEmpty() ? new Object[width] : group.get(0), group));
			}
			if (!having.isEmpty())
			{
				trace("HAVING", texts(having, " AND "));
				List<RowContext> kept = new ArrayList<RowContext>();
				for (RowContext context : contexts)
				{
					if (isTrue(having, context, exec))
					{
						kept.add(context);
					}
				}
				contexts = kept;
			}
		}
		else
		{
			// Without grouping, window calls are given the whole row list before any item is
			// evaluated, since their values depend on partitions of all rows.
			for (Node node : aggregated)
			{
				partitionWindows(node, rows, exec);
			}
			for (Object[] row : rows)
			{
				contexts.add(new RowContext(row));
			}
		}

		// Compute the items and the sort keys of each row.
		ColumnMeta[] columns = new ColumnMeta[items.size()];
		// Column metadata is built once per item, before the rows are computed, and each item is
		// traced as a select-list entry.
		for (int i = 0; i < columns.length; i++)
		{
			columns[i] = columnOf(i + 1, items.get(i), exec);
			if (tracer != null)
			{
				tracer.onEntry(new TraceEntry(items.get(i).name, items.get(i).node.getDisplayText()), ClauseType.SelectListItem);
			}
		}
		List<Node> sortKeys = new ArrayList<Node>();
		List<OrderItem> sortOrder = new ArrayList<OrderItem>();
		// The sort keys are bound the same way as the GROUP BY keys, so an unbound column reads
		// the joined row through its bound match.
		sortItems(orderBy, groupBy, statement.items(), sortKeys, sortOrder);
		for (int i = 0; i < sortKeys.size(); i++)
		{
			sortKeys.set(i, bound(sortKeys.get(i), roots, scope));
		}
		List<SortRow> output = new ArrayList<SortRow>();
		Set<List<Object>> seen = new HashSet<List<Object>>();
		// Only a SelectStatement can be DISTINCT. Rows are compared on their item values alone,
		// not on the sort keys added after them.
		boolean distinct = statement instanceof SelectStatement && ((SelectStatement) statement).isDistinct();
		if (distinct)
		{
			trace("DISTINCT", null);
		}
		for (RowContext context : contexts)
		{
			handle.check();
			// Each array holds the item values followed by the sort key values: two items and one
			// key give three slots, and the key is read from slot 2.
			Object[] values = new Object[items.size() + sortKeys.size()];
			for (int i = 0; i < items.size(); i++)
			{
				values[i] = items.get(i).node.evaluate(exec, context);
			}
			// Sort keys are evaluated only for rows that survive DISTINCT.
			if (distinct && !seen.add(new ArrayList<Object>(java.util.Arrays.asList(values).subList(0, items.size()))))
			{
				continue;
			}
			for (int i = 0; i < sortKeys.size(); i++)
			{
				values[items.size() + i] = sortKeys.get(i).evaluate(exec, context);
			}
			output.add(new SortRow(values));
		}
		if (!sortKeys.isEmpty())
		{
			int[] positions = new int[sortKeys.size()];
			boolean[] descending = new boolean[sortKeys.size()];
			boolean[] nullsFirst = new boolean[sortKeys.size()];
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < positions.length; i++)
			{
				OrderItem order = sortOrder.get(i);
				positions[i] = items.size() + i;
				descending[i] = order != null && order.getDirection() == SortDirection.Desc;
				// With no explicit null order, nulls sort first when ascending and last when
				// descending; a missing OrderItem sorts ascending with nulls first.
				nullsFirst[i] = order == null || order.isDefaultNullOrder() ? !descending[i] : order.isNullsFirst();
				text.append(i > 0 ? ", " : "").append(sortKeys.get(i).getDisplayText()).append(descending[i] ? " DESC" : "");
			}
			trace("ORDER BY", text.toString());
			output = RowSorter.sort(output, positions, new RowComparator(descending, nullsFirst));
		}

		// The limit only applies when getLimit is non-null. OFFSET 2 LIMIT 3 over ten sorted rows
		// keeps the rows at positions 2, 3 and 4.
		int offset = QueryUtil.intValue(statement.getOffset());
		int limit = QueryUtil.intValue(statement.getLimit());
		if (offset > 0 || statement.getLimit() != null)
		{
			trace("LIMIT", (statement.getLimit() != null ? String.valueOf(limit) : "ALL") + (offset > 0 ? " OFFSET " + offset : ""));
		}
		List<Object[]> result = new ArrayList<Object[]>();
		// The limit is compared with the rows after turn, so an UNPIVOT row that turns into
		// several rows counts as that many.
		for (int i = offset; i < output.size() && (statement.getLimit() == null || result.size() < limit); i++)
		{
			Object[] values = output.get(i).getValues();
			// The sort-key values are cut off before turn, so turn sees exactly one value per
			// item.
			result.addAll(turn(items, values.length == items.size() ? values : java.util.Arrays.copyOf(values, items.size())));
		}
		return new Output(columns, result);
	}

	/**
	 * The query as the rewriters and rules leave it: the WITH definitions checked and inlined, the
	 * positions in GROUP BY and ORDER BY replaced by the items they stand for, tables joined by WHERE
	 * equalities turned into INNER JOINs with those as their ON conditions, NULLIF(a, b) turned
	 * into CASE, a column that a NATURAL JOIN shares named by the first table that has it (in the
	 * query itself, not in its derived tables and subqueries); then the rules: repeated IN values left out, INTERVAL arithmetic turned into
	 * DATEADD (unless the connection supports intervals), "value op column" turned around, IS NULL
	 * tests on key columns worked out, LIMIT and OFFSET made whole numbers (capped by MaxRows); a NOT
	 * before a value fails first. Last, a query grouped by an expression and sorted is sorted over its
	 * grouping (sortOutside).
	 */
	private RowSource rewrite(RowSource statement) throws Exception
	{
		// Errors from the rewriters and rules are collected in errors; only the first is thrown,
		// after every rule has run and first has been cleared.
		new CteValidator(statement).validate();
		new CteColumnRewriter().visit(new SqlParser(statement));
		QueryContext context = new QueryContext(new QueryOptions(connection), parameters);
		// pivot starts from the FROM table of a SELECT only; for any other source it gets null and
		// does nothing.
		pivot(statement, statement instanceof SelectStatement ? statement.from() : null, null, context);
		List<Exception> errors = new ArrayList<Exception>();
		for (ClauseType clause : new ClauseType[] { ClauseType.Grouping, ClauseType.OrderBy })
		{
			if (PositionalClauseRewriter.hasPositionalRef(statement, clause))
			{
				new PositionalClauseRewriter(null, errors, clause).rewrite(statement, context, null);
			}
		}
		new JoinFlattener(null, errors).rewrite(statement, context, null);
		// Shared NATURAL JOIN columns are worked out after JoinFlattener, on the FROM clause as it
		// leaves it.
		final Map<String, ColumnRef> shared = naturalColumns(statement, new Scope(connection, new Session(connection), context, null));
		final ExpressionRewriter nullIf = new NullIfRewriter();
		new SqlRewriter()
		{
			/** The query walked: the statement, or a derived table or subquery in it. */
			private SqlVisitor walked;

			@Override
			protected boolean visitNode(SqlVisitor node) throws Exception
			{
				// walked is saved and restored around each nested query, so walked == statement
				// holds only for the outer query's own items.
				SqlVisitor outer = walked;
				walked = node;
				try
				{
					return super.visitNode(node);
				}
				finally
				{
					walked = outer;
				}
			}

			@Override
			protected SelectItem rewrite(SelectItem item) throws Exception
			{
				// An unqualified column that a NATURAL JOIN shares, such as id in a NATURAL JOIN
				// b, is qualified by the first table that has it (a.id).
				if (walked == statement && item instanceof ColumnExpr && item.getTableRef() == null && shared.containsKey(item.getName().toLowerCase()))
				{
					item = new ColumnExpr(ColumnRef.named(shared.get(item.getName().toLowerCase()).getAlias()).build(), item.getName(), item.getAlias());
				}
				return super.rewrite(nullIf.canRewrite(item) ? (SelectItem) nullIf.rewrite(item) : item);
			}
		}.visitNode(statement);
		// The rules run in this order, each only on a statement it matches.
		// OffsetNormalizerVisitor gets the connection, and with it the MaxRows cap, only while
		// first is set.
		for (AbstractRule rule : new AbstractRule[] { new ExceptionCollectingVisitor(context, errors),
			new DeduplicateInListValuesRule(context, errors), new TransformIntervalRule(context, connection, errors),
			new CriteriaVisitor(context, errors), new IsNullKeyColumnMinimizer(context, errors),
			new OffsetNormalizerVisitor(context, first ? connection : null, errors) })
		{
			if (rule.matches(statement))
			{
				rule.apply(statement, context);
			}
		}
		// first is cleared before any error is thrown, so no later rewrite by this runner passes
		// the connection to the offset rule.
		first = false;
		if (!errors.isEmpty())
		{
			throw errors.get(0);
		}
		return sortOutside(statement, context);
	}

	/**
	 * The columns that the NATURAL JOINs of the query's FROM share, by lower-case name, each with
	 * the first table that has it: they stand once in the joined rows.
	 */
	private Map<String, ColumnRef> naturalColumns(RowSource statement, Scope scope) throws Exception
	{
		// Walks the join chain from the FROM table. For each NATURAL join, every column of the
		// joined table is mapped to the earliest earlier table that has it: with id in a, b and c,
		// a NATURAL JOIN b NATURAL JOIN c maps id to a.
		Map<String, ColumnRef> shared = new java.util.HashMap<String, ColumnRef>();
		StatementPlanner planner = new StatementPlanner(scope, null, statement, null);
		List<ColumnRef> before = new ArrayList<ColumnRef>();
		for (ColumnRef table = statement.from(); table != null && table.getJoin() != null; table = table.getJoin().getTable())
		{
			before.add(table);
			for (String name : table.getJoin().getType() == JoinType.NATURAL ? columnNames(planner, table.getJoin().getTable()) : new ArrayList<String>())
			{
				for (ColumnRef other : before)
				{
					if (!shared.containsKey(name) && columnNames(planner, other).contains(name))
					{
						shared.put(name, other);
					}
				}
			}
		}
		return shared;
	}

	/**
	 * The lower-case names of the columns of a table (the planner's, leaving out pseudo columns).
	 */
	private static List<String> columnNames(StatementPlanner planner, ColumnRef table) throws Exception
	{
		List<String> names = new ArrayList<String>();
		for (ColumnMeta column : planner.columnsOf(table))
		{
			// Pseudo columns are left out, so an input of the source never counts as a shared
			// column.
			if (!"true".equalsIgnoreCase(column.getProperty("ispseudocolumn")))
			{
				names.add(column.getName().toLowerCase());
			}
		}
		return names;
	}

	/**
	 * A PIVOT or UNPIVOT after a table of the FROM clause (table, which before joins, or the first;
	 * the tables joined after it are done first): the table becomes the derived table
	 * the planner rewrites it into (pivotTable), with the table's alias and joins. The rewrite reads
	 * the call of the pivot the planner writes for such a table: PIVOT(aggregate, value, ...), or
	 * UNPIVOT(value column, name column, column, ...) with the names of the two new columns.
	 */
	private void pivot(RowSource statement, ColumnRef table, JoinSpec before, QueryContext context) throws Exception
	{
		// The recursion goes to the end of the join chain first, so later tables are replaced
		// before earlier ones; before is the join that holds table, or null for the FROM table.
		if (table != null && table.getJoin() != null)
		{
			pivot(statement, table.getJoin().getTable(), table.getJoin(), context);
		}
		PivotSpec spec = table == null ? null : table.getPivot();
		if (spec == null)
		{
			return;
		}
		Scope scope = new Scope(connection, new Session(connection), context, null);
		List<String> names = new ArrayList<String>();
		// names holds the table's columns as the planner sees them before pivoting; they are
		// handed to pivotTable.
		for (ColumnMeta column : new StatementPlanner(scope, null, statement, null).columnsOf(table))
		{
			names.add(column.getName());
		}
		SyntaxItemList<Expression> arguments = new SyntaxItemList<Expression>();
		boolean unpivot = spec.getType() == PivotType.UNPIVOT;
		// For an UNPIVOT the first two arguments are the value column and name column names as
		// string literals, so UNPIVOT(qty FOR month IN (jan, feb)) gives ('qty', 'month', jan,
		// feb); a PIVOT puts the aggregate call first, then the IN values.
		arguments.add(unpivot ? new LiteralExpr(ValueType.STRING, spec.getAggregate().getName()) : spec.getAggregate());
		if (unpivot)
		{
			arguments.add(new LiteralExpr(ValueType.STRING, spec.getPivotColumn().getName()));
		}
		arguments.addAll(java.util.Arrays.asList(spec.getValues()));
		SyntaxItemList<SelectItem> items = new SyntaxItemList<SelectItem>();
		items.add(new FunctionItem(unpivot ? "_@@@UNPIVOT@@@_" : "_@@@PIVOT@@@_", table.getAlias(), arguments));
		// the pivoted table without the tables joined to it
		ColumnRef alone = ColumnRef.of(table.getCatalog(), table.getSchema(), table.getName()).alias(table.getAlias())
			.source(table.getSource()).function(table.getFunction()).hints(table.getHints()).pivot(spec).build();
		SelectStatement source = new SelectStatement(statement.getDialect());
		source.setItems(items);
		source.setFrom(alone);
		RowSource pivoted = new QueryPlanner(scope).pivotTable(source, alone, names.toArray(new String[0]));
		// The derived table takes over the original alias and join, so the rest of the chain and
		// any references to the alias still resolve.
		ColumnRef turned = ColumnRef.ofSource(pivoted).alias(table.getAlias()).join(table.getJoin()).build();
		if (before == null)
		{
			statement.setFrom(turned);
		}
		else
		{
			before.setTable(turned);
		}
	}

	/**
	 * A SELECT grouped by an expression and sorted: the grouping runs as a derived table, and the
	 * ORDER BY, LIMIT and OFFSET over its columns (SelectListRewriter). Each select item, aliased by
	 * its name, becomes a column of it; each ORDER BY item the column of the item it stands for, or
	 * a column added for it.
	 */
	private RowSource sortOutside(RowSource statement, QueryContext context) throws Exception
	{
		boolean byExpression = false;
		// byExpression is set when any GROUP BY entry is not a plain column, and cleared again
		// when any select item is a star.
		for (int i = 0; statement instanceof SelectStatement && i < ((SelectStatement) statement).getGroupBy().size(); i++)
		{
			byExpression |= !(((SelectStatement) statement).getGroupBy().get(i) instanceof ColumnExpr);
		}
		for (SelectItem item : statement.items())
		{
			byExpression &= !(item instanceof StarItem);
		}
		// Only such a query with a non-empty ORDER BY is restructured; any other is returned
		// unchanged.
		if (!byExpression || statement.getOrderBy() == null || statement.getOrderBy().isEmpty())
		{
			return statement;
		}
		SyntaxItemList<SelectItem> items = new SyntaxItemList<SelectItem>();
		for (SelectItem item : statement.items())
		{
			// Items without an alias are given their name (alias, column name or text) as one, so
			// the outer query can refer to them as columns.
			items.add(item.hasAlias() ? item : item.withAlias(nameOf(item)));
		}
		RowSource grouped = (RowSource) statement.clone();
		ColumnRef table = ColumnRef.ofSource(grouped).alias(SelectRewriterBase.randomAlias("HPC0123456789")).build();
		SyntaxItemList<SelectItem> outer = new SyntaxItemList<SelectItem>();
		SyntaxItemList<SelectItem> inner = new SyntaxItemList<SelectItem>();
		Session session = new Session(connection);
		// When expandSelectList does not split the items into outer and inner lists, the statement
		// is kept as it is.
		if (!SelectListRewriter.expandSelectList(session, context, items, new QueryResult((SelectStatement) statement, false, QueryResult.Mode.Immediate),
			table, outer, inner, null, null))
		{
			return statement;
		}
		SyntaxItemList<SelectItem> keys = new SyntaxItemList<SelectItem>();
		for (OrderItem order : statement.getOrderBy())
		{
			// An ORDER BY expression that is not a select item is wrapped in a NegatedExpr with an
			// alias from randomAlias, so it can be mapped like an item.
			keys.add(order.getExpression() instanceof SelectItem ? (SelectItem) order.getExpression() : new NegatedExpr(order.getExpression(), SelectRewriterBase.randomAlias("HPC0123456789")));
		}
		Hashtable<SelectItem, SelectItem> aliases = SelectListRewriter.buildAliasMap(session, context, keys, table, new SyntaxItemList<SelectItem>(),
			inner, null, null, ClauseType.OrderBy);
		SyntaxItemList<OrderItem> orderBy = new SyntaxItemList<OrderItem>();
		for (int i = 0; i < keys.size(); i++)
		{
			OrderItem order = statement.getOrderBy().get(i);
			// Each new order item keeps the original direction and null order, with its expression
			// remapped to the derived table's columns.
			orderBy.add(new OrderItem(SelectListRewriter.remapExpression(keys.get(i), aliases), order.getDirection(), order.isNullsFirst(),
				order.isDefaultNullOrder()));
		}
		// The inner query keeps the grouping but loses ORDER BY, LIMIT and OFFSET, which move to
		// the outer SELECT so that paging applies after the outer sort.
		grouped.setItems(inner);
		grouped.setOrderBy(null);
		grouped.setLimit(null);
		grouped.setOffset(null);
		SelectStatement sorted = new SelectStatement(statement.getDialect());
		sorted.setItems(outer);
		sorted.setFrom(table);
		sorted.setOrderBy(orderBy);
		sorted.setLimit(statement.getLimit());
		sorted.setOffset(statement.getOffset());
		return sorted;
	}

	/**
	 * Gives the WHERE clause of a query over a chain of INNER JOINs the comparisons of its columns
	 * with values that carry over to the columns they equal (ConditionPropagation): with a.id = b.id
	 * and a.id = 'x' also b.id = 'x', which the table of b is then read with.
	 */
	private void propagateConditions(RowSource statement) throws Exception
	{
		TableConverter tables = new TableConverter(statement);
		// Propagation applies only when the SELECT has one FROM entry that joins several tables
		// and every join is INNER and not nested; otherwise sets stays null.
		boolean inner = statement instanceof SelectStatement && ((SelectStatement) statement).getTables().size() == 1
			&& tables.getTables().size() > 1;
		for (ColumnRef table : tables.getTables())
		{
			inner &= !table.isNestedJoin() && (table.getJoin() == null || table.getJoin().getType() == JoinType.INNER);
		}
		EqualColumnSets sets = inner ? new ConditionPropagation(tables.getTables(), new ConditionResolver(statement), tables,
			connection.getLogger()).getEqualSets() : null;
		SyntaxItemList<Expression> conditions = new SyntaxItemList<Expression>();
		JoinUtils.splitConditions(sets == null ? null : statement.getCondition(), conditions, conditions);
		// written holds the text of each existing condition, so a derived condition is never added
		// twice, for example when b.id = 'x' was already in the WHERE clause.
		Set<String> written = new HashSet<String>();
		for (Expression e : conditions)
		{
			written.add(e.toString());
		}
		for (Expression e : conditions)
		{
			BinaryCondition c = e instanceof BinaryCondition ? (BinaryCondition) e : null;
			// Only comparisons of a column with a constant carry over; IS and IS NOT tests are
			// skipped.
			if (c == null || !(c.getLeft() instanceof ColumnExpr) || !c.getRight().isConstant() || c.getOperator() == Operator.IS
				|| c.getOperator() == Operator.IS_NOT)
			{
				continue;
			}
			SourceColumn column = new SourceColumn(tables.tableOf((ColumnExpr) c.getLeft()), c.getLeft());
			for (Set<SourceColumn> set : sets)
			{
				for (SourceColumn other : set.contains(column) ? set : Collections.<SourceColumn>emptySet())
				{
					// Every other column in the equal set gets the same operator and a copy of the
					// constant, qualified by its table name.
					Condition derived = new DerivedCondition(new ColumnExpr(ColumnRef.named(other.getTableName()).build(),
						other.getColumn().getName()), c.getOperator(), Expression.copy(c.getRight()));
					if (written.add(derived.toString()))
					{
						statement.addCondition(derived);
					}
				}
			}
		}
	}

	/**
	 * Gives each SELECT without FROM, of the query and of its derived tables, the #dummy table.
	 */
	private static void ensureDummy(RowSource query)
	{
		if (query instanceof UnionSource)
		{
			ensureDummy(((UnionSource) query).getLeft());
			ensureDummy(((UnionSource) query).getRight());
		}
		else if (query.from() == null)
		{
			query.setFrom(ColumnRef.named("#dummy").build());
		}
		else
		{
			// Derived tables anywhere in the join chain are handled recursively; only the FROM
			// chain is walked.
			for (ColumnRef table = query.from(); table != null; table = table.getJoin() == null ? null : table.getJoin().getTable())
			{
				if (table.isSubquery())
				{
					ensureDummy(table.getSource());
				}
			}
		}
	}

	/**
	 * UNION [ALL]: the rows of both sides, made distinct unless ALL, then sorted and limited by the
	 * union's ORDER BY (positions or column names) and LIMIT.
	 */
	private Output runUnion(UnionSource union) throws Exception
	{
		// Each side runs as a full query, rewritten, sorted and limited on its own, before the
		// union's own ORDER BY and LIMIT.
		Output left = run(union.getLeft());
		Output right = run(union.getRight());
		// The column names and types of the result come from BasePlanner.unionColumns once the
		// counts match.
		if (left.columns.length != right.columns.length)
		{
			throw ErrorFactory.create(new ErrorRecord(393217,
				"Queries combined using a UNION operator must have an equal number of expressions in their target lists"));
		}
		trace(union.isAll() ? "UNION ALL" : "UNION", null);
		List<Object[]> rows = new ArrayList<Object[]>(left.rows);
		rows.addAll(right.rows);
		if (!union.isAll())
		{
			Set<List<Object>> seen = new HashSet<List<Object>>();
			List<Object[]> distinct = new ArrayList<Object[]>();
			for (Object[] row : rows)
			{
				// Arrays.asList compares rows element by element, so a row that repeats on either
				// side is dropped and the first one is kept.
				if (seen.add(java.util.Arrays.asList(row)))
				{
					distinct.add(row);
				}
			}
			rows = distinct;
		}
		List<SortRow> output = new ArrayList<SortRow>();
		for (Object[] row : rows)
		{
			output.add(new SortRow(row));
		}
		SyntaxItemList<OrderItem> order = union.getOrderBy();
		if (order != null && !order.isEmpty())
		{
			int[] positions = new int[order.size()];
			boolean[] descending = new boolean[order.size()];
			boolean[] nullsFirst = new boolean[order.size()];
			for (int i = 0; i < positions.length; i++)
			{
				Expression e = order.get(i).getExpression();
				positions[i] = -1;
				// A numeric literal is a 1-based position, so ORDER BY 2 sorts on column index 1;
				// any other key is matched by name against the left side's labels, ignoring case.
				if (e.isLiteral() && e.getLiteral().getType() == ValueType.NUMBER)
				{
					positions[i] = (int) e.getLiteral().getLong(0L) - 1;
				}
				// The loop stops at the first label that matches, because a match makes the
				// position non-negative.
				for (int c = 0; positions[i] < 0 && c < left.columns.length; c++)
				{
					positions[i] = e instanceof ColumnExpr && left.columns[c].getLabel().equalsIgnoreCase(((ColumnExpr) e).getName()) ? c : -1;
				}
				// A position out of range, or a key that names no column, is rejected.
				if (positions[i] < 0 || positions[i] >= left.columns.length)
				{
					throw ErrorFactory.create(new ErrorRecord(393217, "ORDER BY items must appear in the select list if the statement contains a UNION."));
				}
				descending[i] = order.get(i).getDirection() == SortDirection.Desc;
				nullsFirst[i] = order.get(i).isDefaultNullOrder() ? !descending[i] : order.get(i).isNullsFirst();
			}
			output = RowSorter.sort(output, positions, new RowComparator(descending, nullsFirst));
		}
		int offset = QueryUtil.intValue(union.getOffset());
		int limit = QueryUtil.intValue(union.getLimit());
		List<Object[]> result = new ArrayList<Object[]>();
		for (int i = offset; i < output.size() && (union.getLimit() == null || result.size() < limit); i++)
		{
			result.add(output.get(i).getValues());
		}
		return new Output(BasePlanner.unionColumns(left.columns, union, right.columns), result);
	}

	/**
	 * The result items in select-list order. The planner keeps the items that reach a column (or a
	 * literal) as roots, in their order; a star stands for the roots of its columns, and a constant
	 * item, which reaches none, is computed from the syntax tree.
	 */
	private static List<Item> items(RowSource statement, List<Node> selected, Scope scope, Map<String, ColumnRef> shared) throws Exception
	{
		// next moves through selected in step with the select list: an ordinary item takes one
		// root, and a star takes the run of ResultColumns whose expression is that star.
		List<Item> items = new ArrayList<Item>();
		int next = 0;
		for (SelectItem item : statement.items())
		{
			if (item instanceof StarItem)
			{
				// The columns of a star share its weight: they are put table by table in the order of FROM.
				final List<String> from = new ArrayList<String>();
				for (ColumnRef first : statement instanceof SelectStatement ? ((SelectStatement) statement).getTables() : Collections.singletonList(statement.from()))
				{
					for (ColumnRef t = first; t != null; t = t.getJoin() == null ? null : t.getJoin().getTable())
					{
						from.add(String.valueOf(t.getAlias()).toLowerCase());
					}
				}
				// The star's columns are reordered by the position of their table alias in FROM.
				// Collections.sort is stable, so one table's columns keep the planner's order, and
				// a column whose table is not found gets -1 and sorts first.
				int end = next;
				while (end < selected.size() && selected.get(end) instanceof ResultColumn && ((ResultColumn) selected.get(end)).getExpression() == item)
				{
					end++;
				}
				Collections.sort(selected.subList(next, end), new java.util.Comparator<Node>()
				{
					@Override
					public int compare(Node a, Node b)
					{
						return fromIndex(a) - fromIndex(b);
					}

					private int fromIndex(Node column)
					{
						ColumnRef table = ((ResultColumn) column).getTableRef();
						return from.indexOf(table == null ? null : String.valueOf(table.getAlias()).toLowerCase());
					}
				});
				while (next < selected.size() && selected.get(next) instanceof ResultColumn
					&& ((ResultColumn) selected.get(next)).getExpression() == item)
				{
					// A star leaves out the pseudo columns, as the table's column list does, and a
					// NATURAL JOIN's shared columns (unless qualified) but in the first table that has them.
					ColumnMeta meta = ((ResultColumn) selected.get(next)).getMeta();
					ColumnRef first = shared.get(((ResultColumn) selected.get(next)).getName().toLowerCase());
					ColumnRef table = ((ResultColumn) selected.get(next)).getTableRef();
					// For an unqualified star, a shared column is kept only from the table that
					// first has it, so SELECT * FROM a NATURAL JOIN b lists id once, from a; a
					// qualified star such as b.* keeps it.
					if ((meta == null || !"true".equalsIgnoreCase(meta.getProperty("ispseudocolumn")))
						&& (first == null || table == null || item.getTableRef() != null || first.getAlias().equalsIgnoreCase(table.getAlias())))
					{
						items.add(new Item(selected.get(next), ((ResultColumn) selected.get(next)).getName()));
					}
					next++;
				}
			}
			else if (item instanceof NegatedExpr && item.isConstant())
			{
				// A constant NegatedExpr reaches no column, so the planner gives it no root and
				// its node is built here.
				items.add(new Item(new NegatedNode((NegatedExpr) item, null, item.getAlias()), nameOf(item)));
			}
			else if (item instanceof FunctionItem && callNode((FunctionItem) item, scope) != null)
			{
				items.add(new Item(callNode((FunctionItem) item, scope), nameOf(item)));
			}
			else if (next < selected.size())
			{
				// Any other item takes the next root in order.
				items.add(new Item(selected.get(next++), nameOf(item)));
			}
			else
			{
				// A non-star item with no root left cannot be computed.
				throw ErrorFactory.create(new ErrorRecord(393220, "Expression is not supported: " + item.getText()));
			}
		}
		return items;
	}

	/**
	 * The rows of a result row: the values a PIVOT collected become as many columns, and each
	 * (name, value) pair of an UNPIVOT a row with those two columns; other values stay as they are.
	 */
	private static List<Object[]> turn(List<Item> items, Object[] values)
	{
		// Starts from one empty row and widens it item by item: a PIVOT value is an array spread
		// over several columns, an UNPIVOT value is a list of arrays that multiplies the rows, and
		// anything else is one column. Items (id, UNPIVOT) with values (7, [[jan,1],[feb,2]]) give
		// [7,jan,1] and [7,feb,2].
		List<Object[]> rows = Collections.singletonList(new Object[0]);
		for (int i = 0; i < items.size(); i++)
		{
			Node node = items.get(i).node;
			List<Object[]> parts = node instanceof UnpivotNode ? (List<Object[]>) values[i]
				: Collections.singletonList(node instanceof PivotNode ? (Object[]) values[i] : new Object[] { values[i] });
			List<Object[]> next = new ArrayList<Object[]>();
			for (Object[] row : rows)
			{
				for (Object[] part : parts)
				{
					Object[] turned = java.util.Arrays.copyOf(row, row.length + part.length);
					System.arraycopy(part, 0, turned, row.length, part.length);
					next.add(turned);
				}
			}
			rows = next;
		}
		return rows;
	}

	/**
	 * The node of a call with no column or literal under it (SYSUTCDATETIME(), YEAR(NOW())), which
	 * the planner gives no node; DATABASE() and USER() as the planner's own nodes for them; null for
	 * any other call and for a window call (OVER), which the planner gives its node.
	 */
	private static PlanNode callNode(FunctionItem call, Scope scope) throws Exception
	{
		if (call.getOver() != null)
		{
			return null;
		}
		if (StringUtil.isSame(call.getName(), SpecialFuncNode.NAME) || StringUtil.isSame(call.getName(), SystemVarNode.NAME))
		{
			return StringUtil.isSame(call.getName(), SpecialFuncNode.NAME) ? new SpecialFuncNode(SpecialFuncNode.NAME, null, scope)
				: new SystemVarNode(SystemVarNode.NAME, null, scope);
		}
		List<Argument> arguments = new ArrayList<Argument>();
		for (Expression argument : call.getArguments())
		{
			// Every argument must itself be such a call; a column, a literal or any other argument
			// makes the whole result null, and the planner's node is used instead.
			PlanNode node = argument instanceof FunctionItem ? callNode((FunctionItem) argument, scope) : null;
			if (node == null)
			{
				return null;
			}
			arguments.add(node);
		}
		FunctionNode node = new FunctionNode(call, call.getName(), arguments);
		// The definition comes from the default FunctionRegistry, so the node can be evaluated
		// without the planner.
		node.setDefinition(FunctionRegistry.getDefault().lookup(call, false));
		return node;
	}

	/**
	 * The alias of an item, else the name of a column, else the item's text.
	 */
	private static String nameOf(SelectItem item)
	{
		return item.getAlias() != null ? item.getAlias() : item instanceof ColumnExpr ? item.getName() : item.getText();
	}

	/**
	 * The metadata of a result column: that of the table column it reads, else the type of its
	 * node, named by the item.
	 */
	private static ColumnMeta columnOf(int index, Item item, ExecutionContext exec) throws Exception
	{
		// A column read from a table keeps its table metadata, with the item's name as label; any
		// other item gets the type its node computes.
		ColumnMeta meta = item.node instanceof ResultColumn ? ((ResultColumn) item.node).getMeta() : null;
		DataType type = item.node.getType(exec);
		boolean signed = type.sqlType >= -7 && type.sqlType <= 8 && type.sqlType != -7 && type.sqlType != 1;
		if (meta != null)
		{
			return new ColumnMeta(index, meta.getCatalogName(), meta.getSchemaName(), meta.getTableName(), meta.getTableAlias(),
				meta.getName(), item.name, meta.getType(), meta.getLength(), meta.getPrecision(), meta.getScale(), meta.isCaseSensitive(),
				meta.isCurrency(), meta.isSigned(), true, meta.isSearchable(), meta.isKey(), true, meta.getDescription(), null, null);
		}
		return new ColumnMeta(index, null, null, null, null, item.name, item.name, type.sqlType, type.width, type.precision,
			type.scale, false, false, signed, true, false, false, true, null, null, null);
	}

	/**
	 * Gives each window call under the node the values of its partitions of the rows.
	 */
	private static void partitionWindows(Node node, List<Object[]> rows, ExecutionContext exec) throws Exception
	{
		if (node instanceof OverNode)
		{
			((OverNode) node).partition(rows, exec);
		}
		// The whole tree is walked, so window calls nested inside expressions are partitioned as
		// well.
		for (PlanNode child : node.getChildren() == null ? new ArrayList<PlanNode>() : node.getChildren())
		{
			partitionWindows(child, rows, exec);
		}
	}

	/**
	 * The ORDER BY keys and their order items: those of the ORDER BY clause, or, when the GROUP BY
	 * took the ORDER BY that repeats it, the GROUP BY's keys of its order list.
	 */
	private static void sortItems(SelectNode orderBy, SelectNode groupBy, SyntaxItemList<SelectItem> items, List<Node> keys, List<OrderItem> order)
	{
		if (orderBy != null)
		{
			for (PlanNode node : orderBy.getSortItems())
			{
				keys.add(node);
				order.add(orderBy.getOrderItem(node));
			}
		}
		else if (groupBy != null && groupBy.getOrderList() != null)
		{
			// When the GROUP BY took the ORDER BY, each order item is matched to a GROUP BY node
			// by the same OrderItem, the same display text, or a column of the same name. An item
			// with no match adds no key.
			List<PlanNode> candidates = new ArrayList<PlanNode>(groupBy.getConsumedItems());
			candidates.addAll(groupBy.getSortItems());
			for (OrderItem item : groupBy.getOrderList())
			{
				Expression e = item.getExpression();
				// an ORDER BY by alias (or by position, which names the alias) stands for its select item
				for (SelectItem selected : e instanceof ColumnExpr && ((ColumnExpr) e).getTableRef() == null ? items : new SyntaxItemList<SelectItem>())
				{
					// An ORDER BY total, where total aliases SUM(x), is replaced by SUM(x), so it
					// matches that node's text.
					e = ((ColumnExpr) item.getExpression()).getName().equalsIgnoreCase(selected.getAlias()) ? selected : e;
				}
				String text = SqlWriter.instance().format(e);
				String name = e instanceof ColumnExpr ? ((ColumnExpr) e).getName() : null;
				for (PlanNode node : candidates)
				{
					if (groupBy.getOrderItem(node) == item || node.getDisplayText().equalsIgnoreCase(text)
						|| (node instanceof ResultColumn && ((ResultColumn) node).getName().equalsIgnoreCase(name)))
					{
						keys.add(node);
						order.add(item);
						break;
					}
				}
			}
		}
	}

	/**
	 * The node to evaluate for a GROUP BY or ORDER BY key: the key itself, or, for a column the
	 * planner took out of the clause without binding it, the bound column of the plan it matches.
	 */
	private static Node bound(Node key, List<Node> roots, Scope scope) throws Exception
	{
		// A key is kept as it is when it is bound (index 0 or more) or constant; otherwise the
		// first matching bound column in any root is used, and failing that the key itself.
		if (!(key instanceof ResultColumn) || ((ResultColumn) key).getBoundIndex() >= 0 || key.isConstant())
		{
			return key;
		}
		for (Node root : roots)
		{
			Node match = findBound((ResultColumn) key, root, scope);
			if (match != null)
			{
				return match;
			}
		}
		return key;
	}

	/**
	 * Depth-first search for a bound ResultColumn that key.matches accepts; the first one found
	 * wins.
	 */
	private static Node findBound(ResultColumn key, Node node, Scope scope) throws Exception
	{
		if (node instanceof ResultColumn && ((ResultColumn) node).getBoundIndex() >= 0 && key.matches(node, scope))
		{
			return node;
		}
		if (node.getChildren() != null)
		{
			for (PlanNode child : node.getChildren())
			{
				Node match = findBound(key, child, scope);
				if (match != null)
				{
					return match;
				}
			}
		}
		return null;
	}

	/**
	 * The rows of a table as joined rows: its values at its offset, the other tables' empty.
	 */
	private List<Object[]> tableRows(PlanStep<Scope> step, int width) throws Exception
	{
		ColumnRef table = step.getTable();
		ColumnMeta[] columns = step.getColumns();
		// A virtual table contributes one all-null row of width columns.
		if (TableChecks.isVirtualTable(table.getName()))
		{
			trace("CONSTANT ROW", null);
			List<Object[]> one = new ArrayList<Object[]>();
			one.add(new Object[width]);
			return one;
		}
		List<List<Object[]>> parts = new ArrayList<List<Object[]>>();
		if (table.isSubquery())
		{
			trace("SUBQUERY", table.getAlias());
			// A derived table runs as a full query through run, and its rows are placed at this
			// step's offset.
			parts.add(place(run(table.getSource()).rows, columns, step.getOffset(), width));
		}
		else
		{
			TableProvider provider = connection.getTableProvider(table);
			// A missing provider fails only when rows are really read; under a tracer the
			// statements are only traced.
			if (provider == null && tracer == null)
			{
				throw SqlException.create(ErrorCategory.DATA_SOURCE,
					"The rows of the table [{0}] cannot be read: this build of the driver has no provider for the Talkdesk tables.",
					table.getName());
			}
			for (SqlParser statement : step.getResult().getStatements())
			{
				// Under a tracer each statement is traced but not sent, so parts stays empty.
				if (tracer != null)
				{
					tracer.traceTimedExecution(statement.getStatement(), new TraceEvent("READ TABLE", false, false, TracePriority.UNKNOWN));
					tracer.onError(null, null);
					continue;
				}
				handle.check();
				parts.add(place(provider.select(connection, statement, columns, handle), columns, step.getOffset(), width));
			}
			if (step.getResult().getStatements().length > 1)
			{
				trace("MERGE", table.getAlias());
			}
		}
		// The step's merge combines the parts from every statement into one row list.
		return step.getMerge().merge(parts);
	}

	/**
	 * The rows of a table function (CROSS APPLY) for each row so far, with that row: the function
	 * runs with the values its arguments take in the row, and each value it gives goes to the
	 * column its item resolves to.
	 */
	private List<Object[]> apply(List<Object[]> left, PlanStep<Scope> step, List<PlanStep<Scope>> before, Scope scope,
		ExecutionContext exec) throws Exception
	{
		ColumnRef table = step.getTable();
		// items name each function column as alias.column, so the resolver maps each returned
		// value to that column's 1-based index.
		SyntaxItemList<SelectItem> items = new SyntaxItemList<SelectItem>();
		for (ColumnMeta column : step.getColumns())
		{
			items.add(new ColumnExpr(ColumnRef.named(table.getAlias()).build(), column.getName()));
		}
		ArrayColumnResolver resolver = new ArrayColumnResolver(items, step.getColumns());
		List<Object[]> result = new ArrayList<Object[]>();
		for (Object[] row : left)
		{
			handle.check();
			SyntaxItemList<Expression> arguments = table.getFunction().getArguments();
			Object[] values = new Object[arguments.size()];
			for (int i = 0; i < values.length; i++)
			{
				values[i] = argumentValue(arguments.get(i), row, before);
			}
			for (Object[] applied : TableFunction.create(table, values, items, scope).getRows(scope, exec))
			{
				// Each function row is written into a copy of the left row at the step's offset,
				// so a left row for which the function gives no rows produces no output.
				Object[] joined = row.clone();
				for (int k = 0; k < applied.length; k++)
				{
					joined[step.getOffset() + resolver.resolve(table, items.get(k)).getIndex() - 1] = applied[k];
				}
				result.add(joined);
			}
		}
		return result;
	}

	/**
	 * A copy of a correlated subquery for a row of the outer query: each column qualified by a
	 * table of the outer query (and by none of the subquery's own) becomes the literal value it has
	 * in the row, so the subquery runs on its own.
	 */
	private static RowSource bindOuter(RowSource subquery, final RowContext outer, final List<PlanStep<Scope>> steps) throws Exception
	{
		RowSource bound = (RowSource) subquery.clone();
		new SqlRewriter()
		{
			// inner holds the tables of every query level being visited; a qualifier that any of
			// them knows belongs to the subquery and is not replaced.
			private final java.util.Deque<TableConverter> inner = new java.util.ArrayDeque<TableConverter>();

			@Override
			protected boolean visitChildren(SqlVisitor node) throws Exception
			{
				inner.push(new TableConverter(node));
				try
				{
					return super.visitChildren(node);
				}
				finally
				{
					inner.pop();
				}
			}

			@Override
			protected SelectItem rewrite(SelectItem item) throws Exception
			{
				LiteralExpr value = valueOf(item);
				// An outer column used as a select item becomes a NegatedExpr over its value,
				// keeping the item's alias.
				return value == null ? super.rewrite(item) : new NegatedExpr(value, item.getAlias());
			}

			@Override
			protected Expression rewriteExpression(Expression e) throws Exception
			{
				LiteralExpr value = e instanceof SelectItem ? valueOf((SelectItem) e) : null;
				return value == null ? super.rewriteExpression(e) : value;
			}

			private LiteralExpr valueOf(SelectItem item)
			{
				String qualifier = item.getTableRef() == null ? null : item.getTableRef().getAlias();
				for (TableConverter tables : inner)
				{
					// The qualifier is cleared as soon as one level's tables know it, and a
					// cleared qualifier gets no value.
					qualifier = tables.convert(qualifier) == null ? qualifier : null;
				}
				for (PlanStep<Scope> step : qualifier == null || !(item instanceof ColumnExpr) || item instanceof StarItem
					? new ArrayList<PlanStep<Scope>>() : steps)
				{
					for (ColumnMeta column : qualifier.equalsIgnoreCase(step.getTable().getAlias()) ? step.getColumns() : new ColumnMeta[0])
					{
						if (column.getName().equalsIgnoreCase(item.getName()))
						{
							// The value is read from the outer row at the step's offset plus the
							// column's index.
							return new LiteralExpr(new AggregateRef(column.getType(), outer.getValue(step.getOffset() + column.getIndex()), null));
						}
					}
				}
				return null;
			}
		}.visitNode(bound);
		return bound;
	}

	/**
	 * The value of an argument of a table function in a row: a constant, or a column of a table
	 * before the function.
	 */
	private static Object argumentValue(Expression argument, Object[] row, List<PlanStep<Scope>> before) throws Exception
	{
		if (argument.isConstant())
		{
			return argument.evaluate().getValue();
		}
		for (PlanStep<Scope> step : before)
		{
			// A column matches by name, and also by table alias when qualified; the first earlier
			// step that has it wins, and the value is read at offset + index - 1.
			ColumnRef qualifier = argument instanceof ColumnExpr ? ((ColumnExpr) argument).getTableRef() : null;
			for (ColumnMeta column : argument instanceof ColumnExpr ? step.getColumns() : new ColumnMeta[0])
			{
				if (column.getName().equalsIgnoreCase(((ColumnExpr) argument).getName())
					&& (qualifier == null || qualifier.getName().equalsIgnoreCase(step.getTable().getAlias())))
				{
					return row[step.getOffset() + column.getIndex() - 1];
				}
			}
		}
		throw ErrorFactory.create(new ErrorRecord(393217, "Column or function '" + SqlWriter.instance().format(argument) + "' is not recognized"));
	}

	/**
	 * Copies each row into an array of width columns: value k goes to offset + index of column k -
	 * 1, so offset 3 and index 2 give slot 4; values beyond either length are ignored.
	 */
	private static List<Object[]> place(List<Object[]> rows, ColumnMeta[] columns, int offset, int width)
	{
		List<Object[]> placed = new ArrayList<Object[]>();
		for (Object[] row : rows)
		{
			Object[] joined = new Object[width];
			for (int k = 0; k < columns.length && k < row.length; k++)
			{
				joined[offset + columns[k].getIndex() - 1] = row[k];
			}
			placed.add(joined);
		}
		return placed;
	}

	/**
	 * The join that brings the table into the FROM clause, from one of the tables before it.
	 */
	private static JoinSpec joinOf(ColumnRef table, List<PlanStep<Scope>> before)
	{
		// The comparison is by identity (==), so table must be the very ColumnRef held in an
		// earlier step's join chain.
		for (PlanStep<Scope> step : before)
		{
			for (ColumnRef t = step.getTable(); t != null && t.getJoin() != null; t = t.getJoin().getTable())
			{
				if (t.getJoin().getTable() == table)
				{
					return t.getJoin();
				}
			}
		}
		return null;
	}

	/**
	 * The join a condition of an ON clause belongs to, or null.
	 */
	private static JoinSpec joinOf(Node node)
	{
		// The tree is searched depth-first, and the first ConditionNode or InListNode that carries
		// a JoinSpec decides.
		if (node instanceof ConditionNode && ((ConditionNode<?>) node).getJoin() != null)
		{
			return ((ConditionNode<?>) node).getJoin();
		}
		if (node instanceof InListNode && ((InListNode) node).getJoin() != null)
		{
			return ((InListNode) node).getJoin();
		}
		if (node.getChildren() != null)
		{
			for (PlanNode child : node.getChildren())
			{
				JoinSpec join = joinOf(child);
				if (join != null)
				{
					return join;
				}
			}
		}
		return null;
	}

	/**
	 * Joins the rows so far with the rows of the step's table: the pairs the conditions hold for,
	 * with the rows an outer join keeps without a match.
	 */
	private List<Object[]> join(List<Object[]> left, List<Object[]> right, PlanStep<Scope> step, JoinType type, List<Node> conditions,
		ExecutionContext exec) throws Exception
	{
		// Nested loop: each left row is paired with each right row by copying the right row's
		// slice [from, to) into a clone of the left row.
		int from = step.getOffset();
		int to = from + step.getColumns().length;
		List<Object[]> result = new ArrayList<Object[]>();
		boolean[] rightMatched = new boolean[right.size()];
		for (Object[] l : left)
		{
			boolean matched = false;
			for (int r = 0; r < right.size(); r++)
			{
				handle.check();
				Object[] row = l.clone();
				System.arraycopy(right.get(r), from, row, from, to - from);
				if (isTrue(conditions, new RowContext(row), exec))
				{
					result.add(row);
					matched = true;
					rightMatched[r] = true;
				}
			}
			// LEFT and FULL keep an unmatched left row, with nulls in the right table's slice.
			if (!matched && (type == JoinType.LEFT || type == JoinType.FULL))
			{
				result.add(l.clone());
			}
		}
		// RIGHT and FULL add each unmatched right row as placed, with nulls in the slots of the
		// tables before it.
		if (type == JoinType.RIGHT || type == JoinType.FULL)
		{
			for (int r = 0; r < right.size(); r++)
			{
				if (!rightMatched[r])
				{
					result.add(right.get(r).clone());
				}
			}
		}
		return result;
	}

	/**
	 * Keeps, in order, the rows for which every condition evaluates to Boolean.TRUE.
	 */
	private List<Object[]> filter(List<Object[]> rows, List<Node> conditions, ExecutionContext exec) throws Exception
	{
		List<Object[]> kept = new ArrayList<Object[]>();
		for (Object[] row : rows)
		{
			handle.check();
			if (isTrue(conditions, new RowContext(row), exec))
			{
				kept.add(row);
			}
		}
		return kept;
	}

	private static boolean isTrue(List<Node> conditions, RowContext row, ExecutionContext exec) throws Exception
	{
		// A FALSE or null result rejects the row, and an empty list accepts every row, which turns
		// a join with no conditions into a cross product.
		for (Node condition : conditions)
		{
			if (!Boolean.TRUE.equals(condition.evaluate(exec, row)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds the parts of an AND that the engine evaluates: those not on a pseudo column, and every OR
	 * and NOT, which the source is not handed (FilterTranslator).
	 */
	private static void addFilterParts(Node node, List<Node> filters)
	{
		// An AND is split recursively: a = 1 AND (b = 2 AND p = 3), with p a pseudo column, adds a
		// = 1 and b = 2. Only BinaryCondNode parts are dropped for pseudo columns, so an OR
		// holding one is kept.
		if (node instanceof BinaryExprNode && ((BinaryExprNode) node).getCondition().getOperator() == LogicalOperator.And)
		{
			addFilterParts(node.getChildren().get(0), filters);
			addFilterParts(node.getChildren().get(1), filters);
		}
		else if (!(node instanceof BinaryCondNode) || !onPseudoColumn(node))
		{
			filters.add(node);
		}
	}

	/**
	 * True for a condition on a pseudo column: an input of the data source (such as a report's
	 * TimespanFrom), which its rows do not hold; the source applied it.
	 */
	private static boolean onPseudoColumn(Node node)
	{
		// True when the node or any node below it is a pseudo ResultColumn.
		boolean pseudo = node instanceof ResultColumn && ((ResultColumn) node).isPseudo();
		for (int i = 0; !pseudo && node.getChildren() != null && i < node.getChildren().size(); i++)
		{
			pseudo = onPseudoColumn(node.getChildren().get(i));
		}
		return pseudo;
	}

	private static boolean hasAggregate(List<? extends Node> nodes)
	{
		for (Node node : nodes)
		{
			// A GroupNode or WindowFunction anywhere below a node counts.
			if (node instanceof GroupNode || node instanceof WindowFunction || (node.getChildren() != null && hasAggregate(node.getChildren())))
			{
				return true;
			}
		}
		return false;
	}

	private static SelectNode first(List<Node> nodes)
	{
		// Only a SelectNode in first place counts; otherwise null, and run looks among the roots
		// instead.
		return nodes != null && !nodes.isEmpty() && nodes.get(0) instanceof SelectNode ? (SelectNode) nodes.get(0) : null;
	}

	private static String texts(List<? extends Node> nodes, String separator)
	{
		StringBuilder text = new StringBuilder();
		for (Node node : nodes)
		{
			text.append(text.length() > 0 ? separator : "").append(node.getDisplayText());
		}
		return text.toString();
	}

	/**
	 * Tells an operation to the tracer of an EXPLAIN.
	 */
	private void trace(String operation, String detail) throws Exception
	{
		// Without a tracer this does nothing, so the trace calls cost nothing in a normal run.
		if (tracer != null)
		{
			tracer.traceOperationResult(new TraceOperation(operation, false), detail == null ? null : new TraceTarget(detail));
		}
	}
}
