package EldaVan;

/**
 * A table of the FROM clause, or the table qualifier of a column. A FROM table is a named table,
 * a derived table (subquery), a table function, or a parenthesized join (nested); it may carry a
 * PIVOT and the join to the next table. Built with of, named or ofSource and the Builder.
 */
public class ColumnRef implements Cloneable
{
	private String catalog;
	private String schema;
	private String name;
	private String alias;
	private JoinSpec join;
	private ColumnRef nested;
	private RowSource source;
	private FunctionItem function;
	private PivotSpec pivot;
	private boolean bound;
	private ExtraColumn extras;
	private TableHint hints;

	private ColumnRef()
	{
	}

	/**
	 * Starts a reference to the named table catalog.schema.name (catalog and schema may be null).
	 */
	public static Builder of(String catalog, String schema, String name)
	{
		Builder b = new Builder();
		b.ref.catalog = catalog;
		b.ref.schema = schema;
		b.ref.name = name;
		return b;
	}

	public static Builder named(String name)
	{
		return of(null, null, name);
	}

	/**
	 * Starts a derived table over a subquery.
	 */
	public static Builder ofSource(RowSource source)
	{
		return new Builder().source(source);
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	/**
	 * Points a named table at another schema: one whose tables the named one shares.
	 */
	void setSchema(String schema)
	{
		this.schema = schema;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The alias, else the name.
	 */
	public String getAlias()
	{
		return alias != null ? alias : name;
	}

	/**
	 * catalog.schema.name without quotes, leaving out the parts that are not set; for a derived
	 * table, which has no name, its alias.
	 */
	public String getQualifiedName()
	{
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { catalog, schema, name })
		{
			if (part != null)
			{
				if (sb.length() > 0)
				{
					sb.append('.');
				}
				sb.append(part);
			}
		}
		return sb.length() == 0 ? alias : sb.toString();
	}

	/**
	 * The join to the next table, or null.
	 */
	public JoinSpec getJoin()
	{
		return join;
	}

	/**
	 * The first table of a parenthesized join, or null.
	 */
	public ColumnRef getNested()
	{
		return nested;
	}

	void setNested(ColumnRef nested)
	{
		this.nested = nested;
	}

	/**
	 * The subquery of a derived table, or null.
	 */
	public RowSource getSource()
	{
		return source;
	}

	/**
	 * The call of a table function, or null.
	 */
	public FunctionItem getFunction()
	{
		return function;
	}

	public PivotSpec getPivot()
	{
		return pivot;
	}

	/**
	 * Tables that come with this one beyond its joins, or null.
	 */
	public ExtraColumn getExtraColumns()
	{
		return extras;
	}

	/**
	 * The table hints, or null.
	 */
	public TableHint getHints()
	{
		return hints;
	}

	/**
	 * How the data source orders the table's rows; null, as the Talkdesk API tells no order.
	 */
	public TableOrdering getOrdering()
	{
		return null;
	}

	public boolean isTable()
	{
		return name != null && source == null && function == null && nested == null;
	}

	/**
	 * True for a table that is no plain named table: a derived table, a table function, a
	 * parenthesized join or a PIVOT.
	 */
	public boolean isDerived()
	{
		return !isTable() || pivot != null;
	}

	public boolean isSubquery()
	{
		return source != null;
	}

	public boolean isTableFunction()
	{
		return function != null;
	}

	public boolean isNestedJoin()
	{
		return nested != null;
	}

	/**
	 * The table a CROSS APPLY joins to this one or to a table joined after it, or null.
	 */
	public ColumnRef getApplyTable()
	{
		for (JoinSpec j = join; j != null; j = j.getTable().getJoin())
		{
			if (j.getType() == JoinType.CROSS_APPLY)
			{
				return j.getTable();
			}
		}
		return null;
	}

	/**
	 * True for #temporary tables.
	 */
	public boolean isTemporary()
	{
		return name != null && name.startsWith("#");
	}

	/**
	 * True for a table of a FROM clause; false for the qualifier of a column, which still has to
	 * be matched to one.
	 */
	public boolean isBound()
	{
		return bound;
	}

	/**
	 * True when the joined table drives the join (RIGHT JOIN), so it is taken before this one.
	 */
	public boolean joinsFirst()
	{
		return join != null && join.getType() == JoinType.RIGHT;
	}

	private Object shallowCopy() throws CloneNotSupportedException
	{
		return super.clone();
	}

	@Override
	public Object clone()
	{
		try
		{
			ColumnRef c = (ColumnRef) super.clone();
			c.join = join == null ? null : (JoinSpec) join.clone();
			c.nested = nested == null ? null : (ColumnRef) nested.clone();
			c.source = source == null ? null : (RowSource) source.clone();
			c.function = function == null ? null : (FunctionItem) function.clone();
			c.pivot = pivot == null ? null : (PivotSpec) pivot.clone();
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return getQualifiedName();
	}

	/**
	 * Sets the parts of a ColumnRef; build returns it.
	 */
	public static class Builder
	{
		private final ColumnRef ref = new ColumnRef();

		public Builder name(String name)
		{
			ref.name = name;
			return this;
		}

		public Builder alias(String alias)
		{
			ref.alias = alias;
			return this;
		}

		public Builder join(JoinSpec join)
		{
			ref.join = join;
			return this;
		}

		public Builder nested(ColumnRef nested)
		{
			ref.nested = nested;
			return this;
		}

		public Builder source(RowSource source)
		{
			ref.source = source;
			return this;
		}

		public Builder function(FunctionItem function)
		{
			ref.function = function;
			return this;
		}

		public Builder pivot(PivotSpec pivot)
		{
			ref.pivot = pivot;
			return this;
		}

		public Builder extras(ExtraColumn extras)
		{
			ref.extras = extras;
			return this;
		}

		public Builder hints(TableHint hints)
		{
			ref.hints = hints;
			return this;
		}

		/**
		 * The qualifier the reference was written as; without one it is a FROM table (bound).
		 */
		public Builder qualifier(Qualifier qualifier)
		{
			ref.bound = qualifier == null;
			return this;
		}

		Builder bound()
		{
			ref.bound = true;
			return this;
		}

		/**
		 * The reference; the parts it holds (join, subquery, ...) are the ones given, not copies.
		 */
		public ColumnRef build()
		{
			try
			{
				return (ColumnRef) ref.shallowCopy();
			}
			catch (CloneNotSupportedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}
