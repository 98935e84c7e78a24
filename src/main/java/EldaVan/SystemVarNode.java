/*
 * Plan node for a system function call that reads the User connection setting on each evaluation
 * and shows the call as its name followed by ().
 */
package EldaVan;

/**
 * USER(): the user the connection was opened for, as its User setting names it.
 */
public class SystemVarNode extends PlanNode
{
	public static final String NAME = "USER";

	private final String name;
	private final Scope scope;

	public SystemVarNode(String name, Node parent, Scope scope)
	{
		super(parent);
		this.name = name;
		this.scope = scope;
	}

	@Override
	public Object evaluate(ExecutionContext context, RowContext row) throws Exception
	{
		return scope.getSettings().getString("User");
	}

	@Override
	public boolean isConstant()
	{
		// Constant because the setting does not depend on the row; name only affects the display
		// text.
		return true;
	}

	@Override
	public String getDisplayText()
	{
		return name + "()";
	}
}
