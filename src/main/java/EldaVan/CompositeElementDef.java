/*
 * Definition of a composite data item that keeps its component definitions in the order they were
 * added and gives them out by index.
 */
package EldaVan;

import java.util.Vector;

/**
 * The definition of a composite element and its components.
 */
public class CompositeElementDef extends DataItemDef
{
    /**
     * Starts empty; addItem appends at the end and accepts duplicates, so the index of a component
     * is its add order.
     */
    private final Vector<DataItemDef> items = new Vector<DataItemDef>();

    public CompositeElementDef(String id, String name)
    {
        super(2, id, name);
    }

    public int getItemCount()
    {
        return items.size();
    }

    public DataItemDef getItem(int index)
    {
        // Zero-based; an index outside 0 to getItemCount() - 1 throws
        // ArrayIndexOutOfBoundsException from Vector.get.
        return items.get(index);
    }

    public void addItem(DataItemDef item)
    {
        items.add(item);
    }
}
