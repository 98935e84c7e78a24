package EldaVan;

/**
 * OVER (PARTITION BY ... ORDER BY ... RANGE BETWEEN ... AND ...) of a window function call.
 */
public class OverClause implements Cloneable
{
	private ItemList2<Expression> partitionBy;
	private ItemList2<OrderItem> orderBy;
	private FrameSpec frame;

	public OverClause(ItemList2<Expression> partitionBy, ItemList2<OrderItem> orderBy)
	{
		this.partitionBy = partitionBy == null ? new ItemList2<Expression>() : partitionBy;
		this.orderBy = orderBy == null ? new ItemList2<OrderItem>() : orderBy;
	}

	/**
	 * A window with a time frame, or with none (null).
	 */
	public OverClause(ItemList2<Expression> partitionBy, ItemList2<OrderItem> orderBy, FrameSpec frame)
	{
		this(partitionBy, orderBy);
		this.frame = frame;
	}

	public ItemList2<Expression> getPartitionBy()
	{
		return partitionBy;
	}

	public ItemList2<OrderItem> getOrderBy()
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
		return new OverClause(Expression.copy(partitionBy), Expression.copy(orderBy), frame);
	}
}
