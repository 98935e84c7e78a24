package EldaVan;

/**
 * Switches of the query engine for the whole program.
 */
class QueryFlags
{
	/** True stops ConditionPropagation from working out equal columns. */
	static boolean disableOnPropagation;
}
