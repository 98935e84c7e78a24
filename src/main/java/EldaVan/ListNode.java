/*
 * Base for subquery conditions placed in the tree as hidden columns. The flags mark the node as
 * optional, virtual, unbound and not external, so no data source column is bound or requested for
 * it.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * A condition over the rows of a subquery. It stands in the tree like a column of the hidden table,
 * so it is never asked of the data source; its children are the correlated columns.
 */
public abstract class ListNode extends ResultColumn implements LeafNode
{
	protected ListNode(Expression expression, Node parent, String name)
	{
		// Named with the hidden name and with no alias.
		super(expression, parent, name, null, ColumnRef.named(NamedItem.HIDDEN_NAME).build());
		// Starts with an empty child list, which is filled with the correlated columns.
		children = new ArrayList<PlanNode>();
	}

	@Override
	public boolean isOptional()
	{
		return true;
	}

	@Override
	public boolean isVirtual()
	{
		return true;
	}

	@Override
	public boolean needsBind()
	{
		return false;
	}

	@Override
	public boolean isExternal()
	{
		return false;
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		return new TypeFactory().create(16, (Integer) null, null, null);
	}
}
