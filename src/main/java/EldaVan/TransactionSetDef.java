/*
 * Describes a transaction set as a SchemaNode tree rooted at level 0, with its code and version,
 * and finds segment definitions in it. getTag reads a top-level child, which must be a
 * TaggedDefinition or the cast fails. findDefinition searches the whole tree, loops included.
 */
package EldaVan;

/**
 * The schema of one transaction set: its code (e.g. 850), its version and its segments and loops,
 * the first of them its header segment.
 */
public class TransactionSetDef extends SchemaNode
{
    /**
     * Empty rather than null when the no-argument constructor is used.
     */
    private String code = "";
    private String version = "";

    public TransactionSetDef()
    {
        super(0);
    }

    public TransactionSetDef(String code, String version)
    {
        super(0);
        this.code = code;
        this.version = version;
    }

    public String getCode()
    {
        return code;
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * The tag of a top-level segment of the transaction set.
     */
    public String getTag(int index)
    {
        return ((TaggedDefinition) getChild(index)).getTag();
    }

    /**
     * The definition of the first segment with the tag, searched through the loops; null when
     * there is none.
     */
    public SegmentDef findDefinition(String tag)
    {
        return find(this, tag);
    }

    /**
     * Searches depth first in child order: each child is tested before its descendants, and its
     * descendants before its later siblings, so the first match in document order wins. Tags are
     * compared case-sensitively.
     */
    private static SegmentDef find(SchemaNode node, String tag)
    {
        for (int i = 0; i < node.getChildCount(); i++)
        {
            SchemaNode child = node.getChild(i);
            if (child instanceof SegmentDef && ((SegmentDef) child).getTag().equals(tag))
                return (SegmentDef) child;
            SegmentDef found = find(child, tag);
            if (found != null)
                return found;
        }
        return null;
    }
}
