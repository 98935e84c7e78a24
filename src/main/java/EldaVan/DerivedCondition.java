/*
 * Marks a binary comparison as one the engine produced; it adds nothing to BinaryCondition, so
 * only its type tells the two apart.
 */
package EldaVan;

/**
 * A comparison the engine adds to a query itself, worked out from the ones written in it (see
 * PlanRunner.propagateConditions); the checks of what was written skip it.
 */
public class DerivedCondition extends BinaryCondition
{
	public DerivedCondition(Expression left, Operator operator, Expression right)
	{
		super(left, operator, right);
	}
}
