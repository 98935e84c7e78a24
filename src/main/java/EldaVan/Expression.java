/*
 * Base of the SQL syntax tree: by default a node is no constant, no literal and of unknown type,
 * and subclasses override these answers. clone gives a field-by-field copy, and subclasses that
 * hold operands extend it by cloning them; the static copy helpers do this for one node or for a
 * list. toString renders the node through the shared SQL writer.
 */
package EldaVan;

/**
 * Node of the SQL syntax tree that stands for a value or a condition.
 */
public abstract class Expression implements Cloneable
{
	/**
	 * True when the value is known without any row: literals and operations on them.
	 */
	public boolean isConstant()
	{
		return false;
	}

	/**
	 * The value of a constant expression; NULL for anything else.
	 */
	public AggregateRef evaluate()
	{
		return AggregateRef.nullValue();
	}

	/**
	 * True for a literal value (not a parameter).
	 */
	public boolean isLiteral()
	{
		return false;
	}

	/**
	 * The value of a literal, or null when this is no literal.
	 */
	public AggregateRef getLiteral()
	{
		return null;
	}

	/**
	 * Hook called with each direct operand while a subclass walks its children.
	 */
	protected void visitChild(Expression child)
	{
	}

	/**
	 * A copy of the expression and everything below it.
	 */
	@Override
	public Object clone()
	{
		// Object.clone copies the fields only, so a subclass that holds child nodes must replace
		// them with copies, as FunctionItem does for its arguments.
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// This cannot happen while the class implements Cloneable, so the checked exception is
			// turned into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	static Expression copy(Expression e)
	{
		// A null node stays null instead of failing.
		return e == null ? null : (Expression) e.clone();
	}

	@SuppressWarnings("unchecked")
	static <T> SyntaxItemList<T> copy(SyntaxItemList<T> list)
	{
		// A null list gives null, not an empty list.
		if (list == null)
		{
			return null;
		}
		SyntaxItemList<T> result = new SyntaxItemList<T>();
		// Expressions, order items and column references are cloned; any other item goes into the
		// new list as it is, so both lists share it.
		for (T item : list)
		{
			if (item instanceof Expression)
			{
				result.add((T) ((Expression) item).clone());
			}
			else if (item instanceof OrderItem)
			{
				result.add((T) ((OrderItem) item).clone());
			}
			else if (item instanceof ColumnRef)
			{
				result.add((T) ((ColumnRef) item).clone());
			}
			else
			{
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * The SQL text of the expression in the default dialect.
	 */
	@Override
	public String toString()
	{
		return SqlWriter.instance().format(this);
	}

	/**
	 * True when the type of the value is known before the statement runs (getDataType).
	 */
	public boolean isResolvable()
	{
		return false;
	}

	/**
	 * The SQL type of the value when it is known before the statement runs, else null.
	 */
	public DataType getDataType()
	{
		return null;
	}
}
