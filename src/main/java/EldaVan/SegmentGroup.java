/*
 * Holds a vector of EDI segments with a count and label.
 */
package EldaVan;

import java.util.Vector;

class SegmentGroup
{
    public Vector<EdiSegment> segments = null;
    public long count = 0;
    public String label = "";
}
