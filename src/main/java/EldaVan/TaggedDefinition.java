/*
 * A SchemaNode of a given node type that also carries a segment tag, which is empty until setTag
 * is called.
 */
package EldaVan;

/**
 * A schema node that stands for a segment tag.
 */
public class TaggedDefinition extends SchemaNode
{
    private String tag = "";

    public TaggedDefinition(int nodeType)
    {
        super(nodeType);
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }
}
