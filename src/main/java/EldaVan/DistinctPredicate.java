/*
 * Holds the two operands and the NOT flag of the predicate under the item name "DISTINCT FROM" and
 * the given alias.
 */
package EldaVan;

/**
 * left IS [NOT] DISTINCT FROM right standing as a select item.
 */
public class DistinctPredicate extends SelectItem
{
	private Expression left;
	private final boolean not;
	private Expression right;

	public DistinctPredicate(Expression left, boolean not, Expression right, String alias)
	{
		super("DISTINCT FROM", alias, null);
		this.left = left;
		this.not = not;
		this.right = right;
	}

	public Expression getLeft()
	{
		return left;
	}

	/**
	 * True for IS NOT DISTINCT FROM.
	 */
	public boolean isNot()
	{
		return not;
	}

	public Expression getRight()
	{
		return right;
	}

	@Override
	public Object clone()
	{
		// Both operands are replaced with copies, so that changes to the clone's expressions do
		// not reach this item.
		DistinctPredicate c = (DistinctPredicate) super.clone();
		c.left = copy(left);
		c.right = copy(right);
		return c;
	}
}
