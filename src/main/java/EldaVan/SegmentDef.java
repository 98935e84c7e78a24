/*
 * Holds a segment's element definitions in the order they were added; getItem takes that position
 * from 0, and the items can be cleared and filled again.
 */
package EldaVan;

import java.util.Vector;

/**
 * The definition of a segment: its tag, name and element definitions.
 */
public class SegmentDef extends TaggedDefinition
{
    /**
     * A Vector, so getItem with an index out of range throws ArrayIndexOutOfBoundsException.
     */
    private final Vector<DataItemDef> items = new Vector<DataItemDef>();

    public SegmentDef()
    {
        super(1);
    }

    public int getItemCount()
    {
        return items.size();
    }

    public DataItemDef getItem(int index)
    {
        return items.get(index);
    }

    public void addItem(DataItemDef item)
    {
        items.add(item);
    }

    public void clear()
    {
        items.clear();
    }

    /**
     * Adds a simple element definition; the data type also tells how a value is padded.
     */
    public void addElement(String id, int dataType, int minLength, int maxLength, boolean optional, String description)
    {
        items.add(new SimpleElementDef(id, dataType, minLength, maxLength, optional));
    }
}
