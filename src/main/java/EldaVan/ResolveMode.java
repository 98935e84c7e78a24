package EldaVan;

/**
 * What ConditionResolver collects comparisons for.
 */
enum ResolveMode
{
	/** Comparisons that hold for every row, whose values carry over to equal columns. */
	ValuePropagation
}
