/*
 * Keeps one setting, a suffix string, that subclasses share and copy with copyBaseFrom.
 */
package EldaVan;

/**
 * State shared by delimiter sets: the suffix written after each segment terminator (e.g. a line
 * break), empty by default.
 */
public class DelimiterSetBase
{
    private String suffix = "";

    public String getSuffix()
    {
        return suffix;
    }

    public void setSuffix(String value)
    {
        suffix = value;
    }

    /**
     * Copies only the suffix, so a subclass copying itself must copy its own fields as well.
     */
    protected void copyBaseFrom(DelimiterSetBase other)
    {
        suffix = other.suffix;
    }
}
