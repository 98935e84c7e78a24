/*
 * PlanRunner.pivot picks its call and argument list by this value.
 */
package EldaVan;

/**
 * Whether a PivotSpec turns rows into columns (PIVOT) or columns into rows (UNPIVOT).
 */
public enum PivotType
{
	PIVOT, UNPIVOT
}
