/*
 * Plans how each table of one statement is read. run clears the previous steps, collects the
 * tables, lets finish check them and removes duplicates. It then sets up the Planner, binds every
 * table in order with its column metadata and a running column offset, and asks the Planner for
 * each table's read statement and merge choice. A table's columns sit at its offset plus their
 * index in the joined row. The steps list is reused and returned directly, so each run clears the
 * list an earlier run returned.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Plans one statement against a Planner. run collects the tables and resolves every clause
 * (collect), checks the result (finish), then binds the items of each table to its metadata and has
 * the planner write the statements each table is read with, one PlanStep per table.
 */
public abstract class BasePlanner<S extends Scope>
{
	private final S scope;
	private final SqlVisitor statement;
	private final BasePlanner<S> parent;
	private List<PlanStep<S>> steps = new ArrayList<PlanStep<S>>();
	private int currentTable;

	/**
	 * The parent is the planner of the statement this one is part of, or null.
	 */
	protected BasePlanner(S scope, SqlVisitor statement, BasePlanner<S> parent)
	{
		this.scope = scope;
		this.statement = statement;
		this.parent = parent;
	}

	/**
	 * Starts with the first table.
	 */
	protected void init()
	{
		currentTable = 0;
	}

	public S scope()
	{
		return scope;
	}

	public SqlVisitor statement()
	{
		return statement;
	}

	public BasePlanner<S> parent()
	{
		return parent;
	}

	/**
	 * The index of the table being planned.
	 */
	public int currentTable()
	{
		return currentTable;
	}

	/**
	 * The nesting level: 0 for a statement, one more for each planner above.
	 */
	protected int level()
	{
		return parent == null ? 0 : parent.level() + 1;
	}

	/**
	 * The steps of the last run.
	 */
	public List<PlanStep<S>> getSteps()
	{
		return steps;
	}

	/**
	 * Plans the statement: returns one step per table, in join order.
	 */
	public List<PlanStep<S>> run(Planner planner) throws Exception
	{
		// Clears the earlier run's steps and, through init, sets currentTable back to 0.
		reset(steps);
		ArrayList<ColumnRef> refs = collect(planner, statement);
		finish(level(), planner);

		List<ColumnRef> tables = new ArrayList<ColumnRef>();
		// Each collected ref can expand into several tables. Expansion keeps their order, and
		// contains drops a table already listed, so a table reached twice is planned once.
		for (ColumnRef ref : refs)
		{
			for (ColumnRef table : StatementPlanner.expandColumns(ref))
			{
				if (!tables.contains(table))
				{
					tables.add(table);
				}
			}
		}
		// The Planner gets the whole table list and is set up before any table is bound or any
		// statement is built below.
		planner.putTableList(0, tables);
		planner.updateFlags();
		planner.setEnabled(true);
		planner.initPlanner(0, 0);

		// Each offset is the column count of all earlier tables: tables of 3 and 5 columns get
		// offsets 0 and 3, and a third table gets 8.
		int[] offsets = new int[tables.size()];
		ColumnMeta[][] columns = new ColumnMeta[tables.size()][];
		int offset = 0;
		for (int i = 0; i < tables.size(); i++)
		{
			currentTable = i;
			ColumnRef table = tables.get(i);
			columns[i] = columnsOf(table);
			offsets[i] = offset;
			// All tables are bound in this loop before the next loop builds any statement, so
			// every table is bound by the time a statement is built.
			planner.bindTable(table, Collections.singletonList(table), index(columns[i], table), columns[i], offset);
			offset += columns[i].length;
		}
		for (int i = 0; i < tables.size(); i++)
		{
			ColumnRef table = tables.get(i);
			PlanResult result = null;
			// Derived tables and engine functions get no statement, so their step carries a null
			// result.
			if (!table.isSubquery() && !TableChecks.isEngineFunction(table))
			{
				planner.prepareTable(table);
				result = planner.buildStatement(false, false, table);
			}
			List<Integer> keys = new ArrayList<Integer>();
			for (ColumnMeta column : columns[i])
			{
				if (column.isKey())
				{
					// Key positions are absolute in the joined row: a key at index 2 in a table at
					// offset 3 is recorded as 5.
					keys.add(Integer.valueOf(offsets[i] + column.getIndex()));
				}
			}
			steps.add(new PlanStep<S>(scope, table, offsets[i], columns[i], result,
				planner.chooseMerge(table, new MergeOptions(keys))));
		}
		// Reset so that currentTable reads 0 once the run is over.
		currentTable = 0;
		return steps;
	}

	/**
	 * The metadata by lower-case column name, and by name::alias for joins.
	 */
	private static Hashtable<String, List<ColumnMeta>> index(ColumnMeta[] columns, ColumnRef table)
	{
		// Each column is listed under two lower-cased keys, its name and name::alias. For example,
		// Id in a table aliased T gives id and id::t, and same-named columns share one list in
		// column order.
		Hashtable<String, List<ColumnMeta>> index = new Hashtable<String, List<ColumnMeta>>();
		for (ColumnMeta column : columns)
		{
			for (String key : new String[] { column.getName(), column.getName() + "::" + table.getAlias() })
			{
				key = key.toLowerCase(Locale.ROOT);
				if (!index.containsKey(key))
				{
					index.put(key, new ArrayList<ColumnMeta>());
				}
				index.get(key).add(column);
			}
		}
		return index;
	}

	/**
	 * The columns of a table: of a catalog table from its metadata, of a derived table from its
	 * select list, of a table function those it describes, none for temporary tables.
	 */
	protected ColumnMeta[] columnsOf(ColumnRef table) throws Exception
	{
		if (table.isSubquery())
		{
			return derivedColumns(table, table.getSource());
		}
		if (TableChecks.isEngineFunction(table))
		{
			// The function is created with one null slot per argument, and only the column list it
			// describes is used.
			return TableFunction.create(table, new Object[table.getFunction().getArguments().size()], null, scope).getColumns(scope);
		}
		// Refs that are not catalog tables, and temporary tables, get an empty column array.
		if (!table.isTable() || table.isTemporary())
		{
			return new ColumnMeta[0];
		}
		return scope.getSettings().getColumns(table.getCatalog(), table.getSchema(), table.getName());
	}

	/**
	 * Builds a derived table's columns, numbered from 1 in select-list order. A star expands to
	 * the source tables' columns and pivot markers give their generated columns. A plain column
	 * copies the type of the first matching source column, a constant negation gets its computed
	 * type, and any other item becomes a VARCHAR column of length 2000.
	 */
	private ColumnMeta[] derivedColumns(ColumnRef table, RowSource source) throws Exception
	{
		// A UNION's sides are resolved recursively and then merged by unionColumns.
		if (source instanceof UnionSource)
		{
			UnionSource union = (UnionSource) source;
			return unionColumns(derivedColumns(table, union.getLeft()), union, derivedColumns(table, union.getRight()));
		}
		List<ColumnRef> sourceTables = new ArrayList<ColumnRef>();
		// Walks the join chain from the first FROM table through each join's table, expanding each
		// one.
		for (ColumnRef t = source.from(); t != null; t = t.getJoin() == null ? null : t.getJoin().getTable())
		{
			sourceTables.addAll(StatementPlanner.expandColumns(t));
		}
		List<ColumnMeta> result = new ArrayList<ColumnMeta>();
		for (SelectItem item : source.items())
		{
			if (item instanceof StarItem)
			{
				for (ColumnRef t : sourceTables)
				{
					// A star qualified by a name takes only tables whose alias matches that name,
					// while an unqualified star takes every source table.
					if (item.getTableRef() == null || StringUtil.isSame(item.getTableRef().getName(), t.getAlias()))
					{
						for (ColumnMeta column : columnsOf(t))
						{
							result.add(derived(table, result.size() + 1, column.getName(), column));
						}
					}
				}
				continue;
			}
			if (item instanceof FunctionItem && (StringUtil.isSame(item.getName(), "_@@@PIVOT@@@_")
				|| StringUtil.isSame(item.getName(), "_@@@UNPIVOT@@@_")))
			{
				// a PIVOT gives a column for each of its values, an UNPIVOT its name and value columns
				SyntaxItemList<Expression> arguments = ((FunctionItem) item).getArguments();
				boolean unpivot = StringUtil.isSame(item.getName(), "_@@@UNPIVOT@@@_");
				// A PIVOT names a column from each argument from index 1 to the end. An UNPIVOT
				// makes two columns, from argument 1 and then argument 0, since i=1 gives 2-1=1
				// and i=2 gives 0.
				for (int i = 1; i < (unpivot ? 3 : arguments.size()); i++)
				{
					result.add(derived(table, result.size() + 1, PivotNode.columnName(arguments.get(unpivot ? 2 - i : i)), null));
				}
				continue;
			}
			ColumnMeta found = null;
			if (item instanceof ColumnExpr)
			{
				for (ColumnRef t : sourceTables)
				{
					if (item.getTableRef() == null || StringUtil.isSame(item.getTableRef().getName(), t.getAlias()))
					{
						for (ColumnMeta column : columnsOf(t))
						{
							// Names are compared ignoring case, and the first match across all
							// source tables is kept; later same-named columns never replace it.
							found = found == null && column.getName().equalsIgnoreCase(item.getName()) ? column : found;
						}
					}
				}
			}
			// The NegatedNode is built with no parent and no context only to compute its type. The
			// column is marked signed for codes from -6 to 8, except 1.
			if (item instanceof NegatedExpr && item.isConstant())
			{
				DataType type = new NegatedNode((NegatedExpr) item, null, null).getType(null);
				found = new ColumnMeta(0, null, null, null, null, null, null, type.sqlType, type.width, type.precision, type.scale,
					false, false, type.sqlType >= -6 && type.sqlType <= 8 && type.sqlType != 1, true, true, false, true, null, null, null);
			}
			String name = item.getOutputName() != null ? item.getOutputName() : item.getText();
			// found stays null for items not matched above, so derived falls back to the VARCHAR
			// defaults.
			result.add(derived(table, result.size() + 1, name, found));
		}
		return result.toArray(new ColumnMeta[0]);
	}

	/**
	 * The columns of a UNION from those of its sides: a side that selects NULL does not decide a
	 * column's type, and differing types give the type they promote to.
	 */
	static ColumnMeta[] unionColumns(ColumnMeta[] left, UnionSource union, ColumnMeta[] right)
	{
		// Starts from a copy of the left columns, so the left side's names and positions win, and
		// only as many columns as both sides have are compared.
		ColumnMeta[] columns = left.clone();
		for (int i = 0; i < columns.length && i < right.length; i++)
		{
			ColumnMeta l = left[i];
			ColumnMeta r = right[i];
			boolean leftNull = selectsNull(union.getLeft(), i, left.length);
			int type = leftNull ? r.getType() : NumericPromotion.promote(l.getType(), r.getType());
			// A column is replaced only when its new type differs from the left's and the right
			// side does not select NULL. A NULL on the right therefore never changes the column,
			// and NULL on both sides keeps the left column.
			if (type != l.getType() && !selectsNull(union.getRight(), i, right.length))
			{
				// The replacement keeps the left column's naming and flags, but takes length,
				// precision, scale and signedness from the right column.
				columns[i] = new ColumnMeta(l.getIndex(), l.getCatalogName(), l.getSchemaName(), l.getTableName(), l.getTableAlias(),
					l.getName(), l.getLabel(), type, r.getLength(), r.getPrecision(), r.getScale(), l.isCaseSensitive(), l.isCurrency(),
					r.isSigned(), true, l.isSearchable(), l.isKey(), l.isReadOnly(), l.getDescription(), l.getDefaultValue(), null);
			}
		}
		return columns;
	}

	/**
	 * True when the side (a single SELECT) selects the constant NULL as the column.
	 */
	private static boolean selectsNull(RowSource side, int column, int count)
	{
		// A side that is itself a UNION never counts as selecting NULL. The select list must have
		// exactly as many items as the side has columns, so that a column index also indexes the
		// select list.
		SyntaxItemList<SelectItem> items = side instanceof UnionSource ? null : side.items();
		return items != null && items.size() == count && items.get(column).isConstant() && items.get(column).evaluate().getValue() == null;
	}

	private static ColumnMeta derived(ColumnRef table, int index, String name, ColumnMeta like)
	{
		// Without a model column, the result is VARCHAR (12) of length 2000 with precision and
		// scale -1 and not signed; with one, it copies type, length, precision, scale and
		// signedness.
		return new ColumnMeta(index, null, null, table.getAlias(), table.getAlias(), name, null,
			like == null ? 12 : like.getType(), like == null ? 2000 : like.getLength(), like == null ? -1 : like.getPrecision(),
			like == null ? -1 : like.getScale(), false, false, like != null && like.isSigned(), true, true, false, true,
			null, null, null);
	}

	/**
	 * Collects the tables of the statement: its root table.
	 */
	protected ArrayList<ColumnRef> collect(Planner planner, SqlVisitor statement) throws Exception
	{
		// Only the root table is collected, and a statement without one gives an empty list, so
		// run plans no tables.
		ArrayList<ColumnRef> refs = new ArrayList<ColumnRef>();
		ColumnRef root = rootRef(statement);
		if (root != null)
		{
			refs.add(root);
		}
		return refs;
	}

	/**
	 * Starts a run over the steps.
	 */
	protected void reset(List<PlanStep<S>> steps)
	{
		steps.clear();
		init();
	}

	/**
	 * Checks the collected plan before the tables are bound.
	 */
	protected void finish(int level, Planner planner) throws Exception
	{
	}

	/**
	 * The first table of the statement.
	 */
	protected ColumnRef rootRef(SqlVisitor statement)
	{
		return statement.from();
	}
}
