package EldaVan;

/**
 * INSERT INTO table (columns) VALUES (values), or INSERT INTO table (columns) query. Each column
 * is a ColumnExpr carrying its value in the VALUES form; without a column list it has no name.
 */
public class InsertStatement extends SqlVisitor
{
	private SyntaxItemList<ColumnExpr> values = new SyntaxItemList<ColumnExpr>();
	private RowSource source;

	public InsertStatement(SqlDialect dialect)
	{
		super(dialect);
	}

	public SyntaxItemList<ColumnExpr> getValues()
	{
		return values;
	}

	public void setValues(SyntaxItemList<ColumnExpr> values)
	{
		this.values = values;
	}

	/**
	 * The query whose rows are inserted, or null for the VALUES form.
	 */
	public RowSource getSource()
	{
		return source;
	}

	public void setSource(RowSource source)
	{
		this.source = source;
	}

	@Override
	public Object clone()
	{
		InsertStatement s = new InsertStatement(null);
		s.copyFrom(this);
		return s;
	}

	@Override
	protected void copyFrom(SqlVisitor other)
	{
		super.copyFrom(other);
		InsertStatement s = (InsertStatement) other;
		values = Expression.copy(s.values);
		source = s.source == null ? null : (RowSource) s.source.clone();
	}
}
