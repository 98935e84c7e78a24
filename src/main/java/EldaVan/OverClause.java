package EldaVan;

/**
 * OVER (PARTITION BY ... ORDER BY ...) of a window function call.
 */
public class OverClause implements Cloneable
{
	private ItemList2<Expression> partitionBy;
	private ItemList2<OrderItem> orderBy;

	public OverClause(ItemList2<Expression> partitionBy, ItemList2<OrderItem> orderBy)
	{
		this.partitionBy = partitionBy == null ? new ItemList2<Expression>() : partitionBy;
		this.orderBy = orderBy == null ? new ItemList2<OrderItem>() : orderBy;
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
	 * The frame of the window; null, as the parser reads no frame clause and a window spans its
	 * partition.
	 */
	public FrameSpec getFrame()
	{
		return null;
	}

	@Override
	public Object clone()
	{
		return new OverClause(Expression.copy(partitionBy), Expression.copy(orderBy));
	}
}
