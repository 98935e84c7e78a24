/*
 * A SchemaNode created with the argument 2 that adds an excluded flag, false by default.
 */
package EldaVan;

/**
 * The definition of a loop of segments.
 */
public class LoopDef extends SchemaNode
{
    private boolean excluded;

    public LoopDef()
    {
        super(2);
    }

    /**
     * True when the loop is left out of generated documents.
     */
    public boolean isExcluded()
    {
        return excluded;
    }
}
