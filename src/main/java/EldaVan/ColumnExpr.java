/*
 * A column reference in a parsed statement. It extends SelectItem with the value that an INSERT or
 * UPDATE assigns (held in defaultValue), an optional declared type, a hidden flag and a value
 * source set by the planner. Each constructor sets only its own extras; the others stay null or
 * false. clone replaces only the assigned value with the result of copy, and leaves the other
 * fields as SelectItem's clone carries them over.
 */
package EldaVan;

/**
 * A column: its name and the table it is qualified with. In INSERT and UPDATE it also carries
 * the value assigned to it.
 */
public class ColumnExpr extends SelectItem
{
	private Expression defaultValue;
	private DataType typeInfo;
	private boolean hidden;
	private ValueSource source;

	public ColumnExpr(ColumnRef tableRef, String name)
	{
		super(name, null, tableRef);
	}

	public ColumnExpr(ColumnRef tableRef, String name, String alias)
	{
		super(name, alias, tableRef);
	}

	/**
	 * A column with the type it is declared with (or null), hidden from the result when hidden.
	 */
	public ColumnExpr(ColumnRef tableRef, String name, String alias, DataType typeInfo, boolean hidden)
	{
		super(name, alias, tableRef);
		this.typeInfo = typeInfo;
		this.hidden = hidden;
	}

	/**
	 * A column of a table with the value it stands for (a default), and its alias.
	 */
	public ColumnExpr(ColumnRef tableRef, String name, String alias, Expression value)
	{
		super(name, alias, tableRef);
		this.defaultValue = value;
	}

	public ColumnExpr(ColumnRef tableRef, String name, Expression value)
	{
		// Delegates with a null alias.
		this(tableRef, name, null, value);
	}

	public ColumnExpr(String name)
	{
		super(name, null, null);
	}

	/**
	 * A column with the value assigned to it (SET name = value).
	 */
	public ColumnExpr(String name, Expression value)
	{
		super(name, null, null);
		this.defaultValue = value;
	}

	/**
	 * The value assigned to the column, or null.
	 */
	public Expression getDefaultValue()
	{
		return defaultValue;
	}

	@Override
	public Object clone()
	{
		ColumnExpr c = (ColumnExpr) super.clone();
		// Replaces the reference that super.clone carried over with copy(defaultValue), so the
		// clone does not hold the original's value reference.
		c.defaultValue = copy(defaultValue);
		return c;
	}

	/**
	 * The type the column is declared with, or null.
	 */
	public DataType getTypeInfo()
	{
		return typeInfo;
	}

	/**
	 * True for a column a query carries along without returning it.
	 */
	public boolean isHidden()
	{
		return hidden;
	}

	/**
	 * The metadata the column's values come from, when the planner gave it; else null.
	 */
	public ValueSource getSource()
	{
		return source;
	}

	/**
	 * No constructor takes a source, so getSource returns null until this is called.
	 */
	public void setSource(ValueSource source)
	{
		this.source = source;
	}
}
