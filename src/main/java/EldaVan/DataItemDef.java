/*
 * Immutable definition of a segment element: its kind, id and name.
 */
package EldaVan;

/**
 * The definition of an element of a segment: simple (kind 1) or composite (kind 2).
 */
public class DataItemDef
{
    private final int kind;
    private final String id;
    private final String name;

    public DataItemDef(int kind, String id, String name)
    {
        this.kind = kind;
        this.id = id;
        this.name = name;
    }

    public int getKind()
    {
        return kind;
    }

    public boolean isComposite()
    {
        // Only kind 2 counts as composite; any other kind, not just 1, is treated as simple.
        return kind == 2;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
