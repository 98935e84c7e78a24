package EldaVan;

/**
 * The class which can generate primary key syntax.
 */
class PrimaryKeyBuilder extends ConstraintBuilder
{
	/**
	 * The simple quoter that just add the quote around string
	 */
	private Quoter quoter;
	/**
	 * The column which this constraint belong to
	 */
	private SchemaItem column;
	
	/**
	 * Constructor of primary key syntax builder
	 * @param quoter The quoter
	 */
	public PrimaryKeyBuilder(Quoter quoter)
	{
		// A null quoter falls back to Quoter.DEFAULT; either way a copy is kept.
		if (quoter == null)
		{
			this.quoter = Quoter.DEFAULT.copy();
		}
		else
		{
			this.quoter = quoter.copy();
		}
	}
	
	/**
	 * Set the column which the constraint belong to
	 * @param column The column
	 */
	public void setColumn(SchemaItem column)
	{
		this.column = column;
	}
	
	// Generate the primary key string
	@Override
	public String build(SyntaxItemList<ColumnInfo> columns) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Builds quoted primary-key column names in list order, joined by ", ".
		for (ColumnInfo column : columns)
		{
			if (column.primaryKey)
			{
				if (sb.length() > 0)
				{
					sb.append(", ");
				}
				sb.append(quoter.quote(column.name));
			}
		}
		if (sb.length() > 0)
		{
			StringBuilder fullName = new StringBuilder();
			fullName.append("CONSTRAINT pk_");
			// The name is 8 digest characters of the column name, "_" and the key list, then 8
			// random characters. Repeated builds therefore give different names, for example
			// "CONSTRAINT pk_xxxxxxxx_yyyyyyyy PRIMARY KEY(a, b)".
			fullName.append(StringUtil.digest(((column != null ? column.getName() : "") + "_" + sb.toString())).substring(0, 8));
			fullName.append("_").append(StringUtil.randomId().substring(0, 8));
			fullName.append(" PRIMARY KEY(").append(sb.toString()).append(")");
			
			return fullName.toString();
		}
		else
		{
			// null when no column is marked as a primary key.
			return null;
		}
	}
}
