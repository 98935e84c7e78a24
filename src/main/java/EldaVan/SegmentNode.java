/*
 * A tree node that keeps its children in a list and links each child to its parent and its
 * neighbours as it is inserted. The kind number doubles as the node's index. Only data segment
 * nodes expose their EdiSegment as attributes.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree the X12 parser builds: its kind (1 data segment, 2 loop, 3 interchange,
 * 4 group, 5 transaction set, 6 root), a name for the kind, the segment tag or loop id as its
 * value, and its children. A data segment's elements are its attributes.
 */
class SegmentNode extends PathNode
{
    private final int kind;
    private final String name;
    private final String value;
    private final EdiSegment segment;
    private final List<PathNode> children = new ArrayList<PathNode>();

    SegmentNode(int kind, String name, String value, EdiSegment segment)
    {
        this.kind = kind;
        this.name = name;
        this.value = value;
        this.segment = segment;
    }

    @Override
    public int getIndex()
    {
        // The index is the kind code, so nodes of the same kind report the same index.
        return kind;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public int getChildCount()
    {
        return children.size();
    }

    @Override
    public PathNode getFirstChild()
    {
        return children.isEmpty() ? null : children.get(0);
    }

    @Override
    public PathNode getLastChild()
    {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    @Override
    public void attachChild(PathNode child)
    {
        // Index 0 means append in insertChild, so attaching always adds the child at the end.
        insertChild(child, 0);
    }

    /**
     * Inserts before the child at the index; index 0, or one past the children, appends.
     */
    @Override
    public void insertChild(PathNode child, int index)
    {
        // Index 0, a negative index or one at or past the end appends. For children [A,B,C], index
        // 1 puts the child between A and B, index 0 or 3 puts it after C.
        int at = index <= 0 || index >= children.size() ? children.size() : index;
        PathNode before = at > 0 ? children.get(at - 1) : null;
        PathNode after = at < children.size() ? children.get(at) : null;
        children.add(at, child);
        child.setParent(this);
        child.setPreviousSibling(before);
        child.setNextSibling(after);
    }

    @Override
    public EdiSegment getAttributes()
    {
        // Loops and envelope nodes return null even when a segment was passed in.
        return kind == 1 ? segment : null;
    }

    @Override
    public EdiSegment getAttributeSet()
    {
        return getAttributes();
    }
}
