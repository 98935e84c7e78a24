/*
 * Names the two ways, And or Or, that a BinaryExpr combines its conditions.
 */
package EldaVan;

/**
 * Operator that joins two conditions in a BinaryExpr.
 */
public enum LogicalOperator
{
	And, Or
}
