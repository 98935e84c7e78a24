package EldaVan;

/**
 * The <code>IntegerValue</code> class is the internal representation of a 32-bit value.
 */
public class IntegerValue extends ValueBase implements IntValueSource {
    private int value;

    /**
     * Initializes a new IntegerValue instance.
     */
    public IntegerValue(Object parent) {
        this(parent, -99, false);
    }

    /**
     * Initializes a new IntegerValue instance associated with the specified parent object.
     */
    public IntegerValue(Object parent, int value, boolean mods) {
        super(parent, mods);
        this.value = value;
    }

    /**
     * Returns the internal value.
     */
    @Override
    public int getInt() {
        return value;
    }

    /**
     * Sets the internal value.
     */
    protected void setValue(int value) {
        this.value = value;
    }

    /**
     * Returns a copy holding the given value.
     */
    protected IntegerValue copyWith(int value, boolean mods) {
        // Only a non-null value may be copied; the copy keeps this parent and takes the new value
        // and mods.
        Checks.isTrue(!isNull(), "When copied, the value must be not null");

        return new IntegerValue(getParent(), value, mods);
    }
}
