/*
 * Defines an element that cannot be changed once built: a data type code, a minimum and a maximum
 * length, and whether the element may be nil. The constructor passes 1 to DataItemDef and gives
 * the id for both of its other arguments. hasCodes always answers false here, so an element of
 * this class never reports a code list.
 */
package EldaVan;

/**
 * The definition of a simple element: data type and length range. The data type also tells how
 * a fixed-width value is padded (1 and 3 spaces on the right, 4 zeros on the left); type 8 is
 * binary data.
 */
public class SimpleElementDef extends DataItemDef
{
    private final int dataType;
    private final int minLength;
    private final int maxLength;
    private final boolean nillable;

    public SimpleElementDef(String id, int dataType, int minLength, int maxLength, boolean nillable)
    {
        super(1, id, id);
        this.dataType = dataType;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.nillable = nillable;
    }

    public int getDataType()
    {
        return dataType;
    }

    public int getMinLength()
    {
        return minLength;
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    public boolean isNillable()
    {
        return nillable;
    }

    /**
     * True when the element takes its values from a code list.
     */
    public boolean hasCodes()
    {
        return false;
    }
}
