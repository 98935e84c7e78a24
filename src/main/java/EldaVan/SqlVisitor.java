/*
 * Base class of every statement tree. It holds the dialect and the table names that subclasses
 * share. The condition, select-list and FROM accessors default to null or to doing nothing, so
 * callers can treat any statement the same way while subclasses override only the parts they have.
 * writeTo defaults to the type-based dispatch in SqlWriter. clone is left to subclasses, which can
 * use copyFrom for the base fields.
 */
package EldaVan;

/**
 * A parsed SQL statement: the root of a syntax tree. Subclasses hold each statement's parts;
 * writeTo writes the statement back as SQL.
 */
public abstract class SqlVisitor implements Cloneable
{
	/**
	 * The dialect the statement was parsed for; copyFrom carries it over to clones.
	 */
	protected SqlDialect dialect;
	/** The table the statement acts on, unqualified. */
	protected String tableName;
	/** The table the statement acts on, as catalog.schema.name. */
	protected String qualifiedTableName;

	protected SqlVisitor(SqlDialect dialect)
	{
		this.dialect = dialect;
	}

	public SqlDialect getDialect()
	{
		return dialect;
	}

	public String getTableName()
	{
		return tableName;
	}

	/**
	 * Sets the table the statement acts on.
	 */
	public void setTable(ColumnRef table)
	{
		tableName = table.getName();
		// Both names come from the same ref, so the plain and qualified forms always name the same
		// table.
		qualifiedTableName = table.getQualifiedName();
	}

	/**
	 * Hands the statement to a processor; statements that need no processing do nothing.
	 */
	public void process(StatementProcessor processor) throws Exception
	{
	}

	/**
	 * Writes the statement as SQL.
	 */
	public void writeTo(SqlWriter writer) throws Exception
	{
		// Falls back to SqlWriter, which chooses the output by the statement's runtime type and
		// throws for types it does not know.
		writer.writeStatement(this);
	}

	/**
	 * The WHERE condition; null for statements without one.
	 */
	public Expression getCondition()
	{
		return null;
	}

	/**
	 * Replaces the WHERE condition; statements without a WHERE clause ignore it.
	 */
	public void setCondition(Expression condition)
	{
	}

	/**
	 * ANDs a condition onto the WHERE condition; statements without a WHERE clause ignore it.
	 */
	public void addCondition(Expression condition)
	{
	}

	/**
	 * The select list of a query; null for other statements.
	 */
	public SyntaxItemList<SelectItem> items()
	{
		return null;
	}

	/**
	 * The first FROM table of a query; null for other statements.
	 */
	public ColumnRef from()
	{
		return null;
	}

	@Override
	public abstract Object clone();

	/**
	 * Copies only the three base fields; a clone must copy its own parts itself.
	 */
	protected void copyFrom(SqlVisitor other)
	{
		dialect = other.dialect;
		tableName = other.tableName;
		qualifiedTableName = other.qualifiedTableName;
	}
}
