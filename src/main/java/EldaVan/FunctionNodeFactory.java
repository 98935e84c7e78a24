/*
 * Builds the plan node for a call and attaches its definition and parent. The node starts with no
 * arguments, so the planner adds them afterwards. For a FunctionItem the definition comes from the
 * registry unless one is passed in, and an EXPR call gets an ExpressionNode. Any other item gets a
 * plain FunctionNode with PREDICATE, which returns its single argument's value.
 */
package EldaVan;

import java.util.ArrayList;

/**
 * Makes the plan node of a function call: ExpressionNode for EXPR, a FunctionNode with its
 * definition for any other function, and for an IS [NOT] DISTINCT FROM item the node whose value
 * is that of the condition the planner puts under it.
 */
public class FunctionNodeFactory
{
	/**
	 * Type 16 is BOOLEAN; the definition takes exactly one argument and passes its value through
	 * unchanged.
	 */
	private static final FunctionDef PREDICATE = new FunctionDef("PREDICATE", 16, 1, 1, false)
	{
		@Override
		public Object evaluate(ExecutionContext context, FunctionNode node, RowContext row) throws Exception
		{
			return node.getArgument(0).evaluate(context, row);
		}
	};

	public static PlanNode create(SqlVisitor statement, SelectItem item, Settings settings, Node parent) throws Exception
	{
		return create(statement, item, settings, parent, null);
	}

	/**
	 * The definition is looked up in the statement's registry unless given.
	 */
	public static PlanNode create(SqlVisitor statement, SelectItem item, Settings settings, Node parent,
		FunctionDef definition) throws Exception
	{
		FunctionNode node;
		if (item instanceof FunctionItem)
		{
			FunctionItem call = (FunctionItem) item;
			if (definition == null)
			{
				// A lookup with false accepts any registered function and throws for an unknown
				// name.
				definition = settings.registryFor(statement).lookup(call, false);
			}
			node = "EXPR".equalsIgnoreCase(call.getName())
				? new ExpressionNode(call, new ArrayList<Argument>())
				: new FunctionNode(call, call.getName(), new ArrayList<Argument>());
		}
		else
		{
			node = new FunctionNode(null, item.getName(), new ArrayList<Argument>());
			// The item is kept in function so getDisplayText can render it; a passed definition is
			// replaced by PREDICATE here.
			node.function = item;
			definition = PREDICATE;
		}
		node.setDefinition(definition);
		node.setParent(parent);
		return node;
	}
}
