package EldaVan;

/**
 * A column: its name and the table it is qualified with. In INSERT and UPDATE it also carries
 * the value assigned to it.
 */
public class ColumnExpr extends SelectItem
{
	private Expression defaultValue;

	public ColumnExpr(ColumnRef tableRef, String name)
	{
		super(name, null, tableRef);
	}

	public ColumnExpr(ColumnRef tableRef, String name, String alias)
	{
		super(name, alias, tableRef);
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
		c.defaultValue = copy(defaultValue);
		return c;
	}
}
