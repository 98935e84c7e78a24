/*
 * A plan node for DATABASE() that always evaluates to ProviderConnection.CATALOG, whatever the row
 * or context, and reports itself as constant.
 */
package EldaVan;

/**
 * DATABASE(): the catalog the statement runs in.
 */
public class SpecialFuncNode extends PlanNode
{
	public static final String NAME = "DATABASE";

	private final String name;

	public SpecialFuncNode(String name, Node parent, Scope scope)
	{
		super(parent);
		this.name = name;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		// The stored name is used only for the display text; evaluation ignores it.
		return ProviderConnection.CATALOG;
	}

	@Override
	public boolean isConstant()
	{
		return true;
	}

	@Override
	public String getDisplayText()
	{
		return name + "()";
	}
}
