/*
 * Represents a UNION of two row sources. The select list and the FROM clause are delegated to the
 * left query, so reading or setting them acts on the left side. The public constructor sets only
 * the left side and the hints, while the package constructor also sets the right side and the ALL
 * flag. clone builds a new union and copyFrom clones both sides.
 */
package EldaVan;

/**
 * left UNION [ALL] right. Its columns are those of the left query, and ORDER BY, LIMIT and
 * OFFSET written after the last query apply to the union.
 */
public class UnionSource extends RowSource
{
	private RowSource left;
	private RowSource right;
	private boolean all;

	/**
	 * Starts a union over its left query with the query hints of the union.
	 */
	public UnionSource(RowSource left, SyntaxItemList<String> options)
	{
		super(left.getDialect());
		this.left = left;
		// Null options leave the option list as the superclass created it.
		if (options != null)
		{
			getOptions().addAll(options);
		}
	}

	UnionSource(RowSource left, RowSource right, boolean all)
	{
		this(left, null);
		this.right = right;
		this.all = all;
	}

	public RowSource getLeft()
	{
		return left;
	}

	public RowSource getRight()
	{
		return right;
	}

	/**
	 * True for UNION ALL, which keeps duplicate rows.
	 */
	public boolean isAll()
	{
		return all;
	}

	@Override
	public SyntaxItemList<SelectItem> items()
	{
		// Items come from the left query alone, so the right query's column names never appear.
		return left.items();
	}

	@Override
	public void setItems(SyntaxItemList<SelectItem> items)
	{
		left.setItems(items);
	}

	@Override
	public ColumnRef from()
	{
		return left.from();
	}

	@Override
	public void setFrom(ColumnRef from)
	{
		left.setFrom(from);
	}

	@Override
	public Object clone()
	{
		// left is passed so the constructor can take its dialect. copyFrom then replaces it with a
		// clone.
		UnionSource u = new UnionSource(left, null);
		u.copyFrom(this);
		return u;
	}

	@Override
	protected void copyFrom(SqlVisitor other)
	{
		super.copyFrom(other);
		UnionSource u = (UnionSource) other;
		left = (RowSource) u.left.clone();
		// A union with no right side clones to a union that also has none.
		right = u.right == null ? null : (RowSource) u.right.clone();
		all = u.all;
	}
}
