package EldaVan;

/**
 * Walks the steps of a path one by one.
 */
interface PathCursor
{
    /**
     * The step the cursor stands on.
     */
    String currentStep();

    /**
     * Moves to the next step; false when there is none.
     */
    boolean advance();
}
