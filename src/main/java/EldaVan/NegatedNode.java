package EldaVan;

/**
 * A select item that is a constant expression; its value is folded from the syntax tree.
 */
public class NegatedNode extends PlanNode
{
	private final NegatedExpr item;

	public NegatedNode(NegatedExpr item, Node parent, String alias)
	{
		super(parent);
		children = null;
		this.item = item;
	}

	@Override
	public boolean isConstant()
	{
		return item.isConstant();
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		return LiteralNode.valueOf(item.evaluate());
	}

	@Override
	public DataType getType(ExecutionContext context) throws Exception
	{
		return LiteralNode.typeOf(item.evaluate());
	}

	@Override
	public String getDisplayText()
	{
		return SqlWriter.instance().format(item);
	}
}
