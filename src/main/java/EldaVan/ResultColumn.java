/*
 * A table column inside the plan tree, carried from planning to evaluation. The planner assigns it
 * a group, table index and position, and resolve checks the table's metadata for a pseudo column.
 * bind attaches ColumnMeta and the index of the value in the joined row; evaluate then reads that
 * value and getType derives a DataType from it. appendTo writes the column back as SQL. copy gives
 * a detached column, so a * can be copied and each copy bound to a different table column.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of a table in the plan tree. The planner registers it for a table (tableRef), binds it
 * to the table's metadata at a position of the joined row, and writes it into the table's SELECT.
 */
public class ResultColumn extends PlanNode implements Cloneable
{
	private Expression expression;
	protected String name;
	protected String alias;
	private ColumnRef tableRef;
	private ItemGroup group;
	private int tableIndex = -1;
	private int position = -1;
	private List<ResultColumn> candidates = new ArrayList<ResultColumn>();
	/**
	 * Stays -1 until bind; while it is negative, evaluate fails with a "not recognized" error.
	 */
	private int boundIndex = -1;
	private ColumnMeta meta;
	private SelectNode owner;
	private boolean pseudo;
	/**
	 * Kept after bind renames a copy of a *, so isStar still answers true for that copy.
	 */
	private boolean star;

	/**
	 * The expression is the one the column was planned from; the alias is the name it has in the
	 * result, or null.
	 */
	protected ResultColumn(Expression expression, Node parent, String name, String alias, ColumnRef tableRef)
	{
		super(parent);
		// children is null because a column is a leaf of the plan tree.
		children = null;
		this.expression = expression;
		this.name = name;
		this.alias = alias;
		this.tableRef = tableRef;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The name the column has in the result, or null.
	 */
	public String alias()
	{
		return alias;
	}

	public boolean hasAlias()
	{
		// An alias equal to the name (case-sensitive) counts as no alias, so appendTo writes no
		// redundant AS.
		return alias != null && !alias.equals(name);
	}

	/**
	 * The table the column belongs to; before it is resolved, the qualifier it was written with.
	 */
	public ColumnRef getTableRef()
	{
		return tableRef;
	}

	public void setTableRef(ColumnRef tableRef)
	{
		this.tableRef = tableRef;
	}

	/**
	 * The expression the column was planned from.
	 */
	public Expression getExpression()
	{
		return expression;
	}

	/**
	 * The name the column is indexed by.
	 */
	public String getKeyName()
	{
		return name;
	}

	/**
	 * The table part of the index key: the table's alias, or empty.
	 */
	public String getTableKey()
	{
		// A column with no table and a column of an unaliased table share the empty key, so sameAs
		// treats them as the same table when their names match.
		return tableRef == null || tableRef.getAlias() == null ? "" : tableRef.getAlias();
	}

	void assign(ItemGroup group, int tableIndex, int position)
	{
		this.group = group;
		this.tableIndex = tableIndex;
		this.position = position;
	}

	public ItemGroup getGroup()
	{
		return group;
	}

	public int getTableIndex()
	{
		return tableIndex;
	}

	/**
	 * The order of the column among the items of the query.
	 */
	public int getPosition()
	{
		return position;
	}

	/**
	 * Adds a column of a subquery this column of the outer query may stand for.
	 */
	public void addCandidate(ResultColumn column)
	{
		candidates.add(column);
	}

	public List<ResultColumn> getCandidates()
	{
		return candidates;
	}

	/**
	 * A copy that is not yet part of a tree.
	 */
	public ResultColumn copy()
	{
		try
		{
			ResultColumn copy = (ResultColumn) clone();
			// clone is shallow. The copy drops its parent and group and gets its own candidate
			// list, so adding candidates to it leaves the original alone, while expression,
			// tableRef, meta and owner stay shared.
			copy.parent = null;
			copy.group = null;
			copy.candidates = new ArrayList<ResultColumn>(candidates);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when the column goes to the first table of a join instead of to every table: the * of
	 * COUNT(*).
	 */
	public boolean bindsToFirstTable()
	{
		// Only a * whose parent is an ExprNodeTail that accepts a star qualifies; a * in a select
		// list binds to every table.
		return "*".equals(name) && parent instanceof ExprNodeTail && ((ExprNodeTail) parent).acceptsStar();
	}

	/**
	 * Looks the column up in its table's metadata to learn whether it is a pseudo column, an input
	 * the data source takes rather than returns; of several columns of the name, the first, which
	 * the column is bound to.
	 */
	public void resolve(Scope scope) throws Exception
	{
		// No lookup is made for an unqualified or unbound reference, a reference that is not a
		// table, a temporary table, or a *; pseudo stays false in those cases.
		if (tableRef == null || !tableRef.isBound() || !tableRef.isTable() || tableRef.isTemporary() || "*".equals(name))
		{
			return;
		}
		for (ColumnMeta column : scope.getSettings().getColumns(tableRef.getCatalog(), tableRef.getSchema(), tableRef.getName()))
		{
			// Matching ignores case; a name absent from the metadata leaves pseudo false.
			if (column.getName().equalsIgnoreCase(name))
			{
				pseudo = "true".equalsIgnoreCase(column.getProperty("ispseudocolumn"));
				break;
			}
		}
	}

	/**
	 * True until the column is bound to metadata.
	 */
	public boolean needsBind()
	{
		return meta == null;
	}

	/**
	 * Binds the column to a column of its table, whose value stands at the position (from 1) of the
	 * joined row. A copy of a * becomes that column.
	 */
	public void bind(int index, ColumnMeta meta)
	{
		// Example: binding a copy of t.* with index 3 and the meta of column id makes name "id"
		// and star true, and evaluate then returns the value at index 3 of the joined row.
		this.boundIndex = index;
		this.meta = meta;
		if ("*".equals(name))
		{
			star = true;
			name = meta.getName();
		}
	}

	public int getBoundIndex()
	{
		return boundIndex;
	}

	public ColumnMeta getMeta()
	{
		return meta;
	}

	public void setOwner(SelectNode owner)
	{
		this.owner = owner;
	}

	public SelectNode getOwner()
	{
		return owner;
	}

	/**
	 * True for a value the data source computes, such as a function it runs.
	 */
	public boolean isComputed()
	{
		return false;
	}

	/**
	 * True for a column the planner does not ask the data source for, and that may stay unbound.
	 */
	public boolean isOptional()
	{
		return false;
	}

	public boolean isPseudo()
	{
		return pseudo;
	}

	/**
	 * True for a * and for a copy of one bound to a column; the * of COUNT(*) stands for the row.
	 */
	public boolean isStar()
	{
		return star || "*".equals(name);
	}

	/**
	 * True when the qualifier names no table of the query: the column belongs to an outer query.
	 */
	@Override
	public boolean isExternal()
	{
		// A qualifier that exists but is unbound marks an outer reference; a column with no
		// qualifier is never external.
		return tableRef != null && !tableRef.isBound();
	}

	@Override
	public boolean isConstant() throws Exception
	{
		return false;
	}

	@Override
	public String getQualifier()
	{
		return tableRef == null ? null : tableRef.getAlias();
	}

	@Override
	public String getDisplayText()
	{
		return String.valueOf(name);
	}

	@Override
	protected boolean sameAs(Node other)
	{
		ResultColumn o = (ResultColumn) other;
		// other is cast without a check, so it must be a ResultColumn; both the name and the table
		// key must match under StringUtil.isSame.
		return StringUtil.isSame(name, o.name) && StringUtil.isSame(getTableKey(), o.getTableKey());
	}

	/**
	 * Writes the column into a SELECT list: table.column [AS alias], or table.*.
	 */
	public StringBuilder appendTo(StringBuilder buffer)
	{
		// Example: qualifier t, name id and alias ident give t.id AS ident, each part written
		// through TableNode.appendIdentifier; name * gives t.*, and any alias is dropped.
		String table = getQualifier();
		if (!StringUtil.isEmpty(table))
		{
			TableNode.appendIdentifier(buffer, table).append('.');
		}
		if ("*".equals(name))
		{
			return buffer.append('*');
		}
		TableNode.appendIdentifier(buffer, name);
		if (hasAlias())
		{
			buffer.append(" AS ");
			TableNode.appendIdentifier(buffer, alias);
		}
		return buffer;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		// An unbound column has no row position, so it is reported as unrecognized instead of
		// reading index -1.
		if (boundIndex < 0)
		{
			throw ErrorFactory.create(new ErrorRecord(393217, "Column or function '" + name + "' is not recognized"));
		}
		return row.getValue(boundIndex);
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		// Bound metadata comes first. An unbound column built from a ColumnExpr is looked up in
		// the context, and without either, the base class type is used. A negative precision or
		// scale means unknown and is passed as null.
		ColumnMeta column = meta;
		if (column == null && expression instanceof ColumnExpr)
		{
			column = context.findColumn((ColumnExpr) expression);
		}
		if (column == null)
		{
			return super.getType(context);
		}
		return new TypeFactory().create(column.getType(), Integer.valueOf(column.getLength()),
			column.getPrecision() < 0 ? null : Integer.valueOf(column.getPrecision()),
			column.getScale() < 0 ? null : Integer.valueOf(column.getScale()));
	}
}
