/*
 * Creates SegmentNode instances that take their element name from NAMES by kind. The second text
 * is empty, or it is the segment's tag or the loop id.
 */
package EldaVan;

/**
 * Makes the nodes of the X12 parser's tree by kind: 1 data segment, 2 loop, 3 interchange,
 * 4 group, 5 transaction set, 6 root (named "root").
 */
class NodeFactory
{
    /**
     * Indexed by kind, so a kind outside 0 to 6 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] NAMES = { "", "Segment", "Loop", "Interchange", "FunctionalGroup", "TransactionSet", "root" };

    public PathNode create(int kind)
    {
        return new SegmentNode(kind, NAMES[kind], "", null);
    }

    public PathNode create(int kind, EdiSegment segment)
    {
        // The segment must not be null, since its tag is read here.
        return new SegmentNode(kind, NAMES[kind], segment.getTag(), segment);
    }

    public PathNode create(int kind, String loopId)
    {
        return new SegmentNode(kind, NAMES[kind], loopId, null);
    }
}
