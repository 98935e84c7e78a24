/*
 * Holds the parts of a window specification. Both constructors replace a null PARTITION BY or
 * ORDER BY list with an empty one, so those getters never return null, while frame stays null when
 * none is given.
 */
package EldaVan;

/**
 * OVER (PARTITION BY ... ORDER BY ... RANGE BETWEEN ... AND ...) of a window function call.
 */
public class OverClause implements Cloneable
{
	private SyntaxItemList<Expression> partitionBy;
	private SyntaxItemList<OrderItem> orderBy;
	private FrameSpec frame;

	public OverClause(SyntaxItemList<Expression> partitionBy, SyntaxItemList<OrderItem> orderBy)
	{
		this.partitionBy = partitionBy == null ? new SyntaxItemList<Expression>() : partitionBy;
		this.orderBy = orderBy == null ? new SyntaxItemList<OrderItem>() : orderBy;
	}

	/**
	 * A window with a time frame, or with none (null).
	 */
	public OverClause(SyntaxItemList<Expression> partitionBy, SyntaxItemList<OrderItem> orderBy, FrameSpec frame)
	{
		this(partitionBy, orderBy);
		this.frame = frame;
	}

	public SyntaxItemList<Expression> getPartitionBy()
	{
		return partitionBy;
	}

	public SyntaxItemList<OrderItem> getOrderBy()
	{
		return orderBy;
	}

	/**
	 * The time frame of the window (RANGE BETWEEN), or null when the window spans its partition.
	 */
	public FrameSpec getFrame()
	{
		return frame;
	}

	@Override
	public Object clone()
	{
		// The two lists go through Expression.copy, but the clone is handed the same FrameSpec
		// object.
		return new OverClause(Expression.copy(partitionBy), Expression.copy(orderBy), frame);
	}
}
