/*
 * Kinds of ALTER TABLE actions; adding a constraint is the only kind.
 */
package EldaVan;

/**
 * Kind of an action of ALTER TABLE.
 */
public enum AlterActionType
{
	ADD_CONSTRAINT
}
