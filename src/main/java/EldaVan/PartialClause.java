/*
 * Names the two clauses, WHERE and GROUP BY, that can be partial.
 */
package EldaVan;

/**
 * A clause the data source runs only in part, so the engine completes it.
 */
public enum PartialClause
{
	WHERE, GROUP_BY
}
