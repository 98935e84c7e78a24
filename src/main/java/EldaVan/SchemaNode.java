/*
 * Tree node with a fixed type code, a name that can be changed, and children kept in insertion
 * order.
 */
package EldaVan;

import java.util.Vector;

/**
 * A node of an EDI transaction set schema: a segment (type 1), a loop (type 2) or a wrapper
 * around one of them (type 3), with its children.
 */
public class SchemaNode
{
    private final int nodeType;
    /**
     * Starts as an empty string rather than null, so getName returns null only if setName was
     * given null.
     */
    private String name = "";
    /**
     * Protected so subclasses can reach the children directly. getChild indexes in insertion order
     * and throws for an index out of range.
     */
    protected final Vector<SchemaNode> children = new Vector<SchemaNode>();

    public SchemaNode(int nodeType)
    {
        this.nodeType = nodeType;
    }

    public int getNodeType()
    {
        return nodeType;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getChildCount()
    {
        return children.size();
    }

    public SchemaNode getChild(int index)
    {
        return children.get(index);
    }

    public void addChild(SchemaNode child)
    {
        children.add(child);
    }
}
