package EldaVan;

/**
 * EXEC procedure arguments, or CALL procedure(arguments). The procedure is the statement's table;
 * a named argument (@name = value) is a ColumnExpr carrying its value.
 */
public class ExecClause extends SqlVisitor
{
	private SyntaxItemList<Expression> arguments = new SyntaxItemList<Expression>();
	boolean call;

	public ExecClause(SqlDialect dialect)
	{
		super(dialect);
	}

	public SyntaxItemList<Expression> getArguments()
	{
		return arguments;
	}

	@Override
	public Object clone()
	{
		ExecClause s = new ExecClause(null);
		s.copyFrom(this);
		return s;
	}

	@Override
	protected void copyFrom(SqlVisitor other)
	{
		super.copyFrom(other);
		ExecClause s = (ExecClause) other;
		arguments = Expression.copy(s.arguments);
		call = s.call;
	}
}
