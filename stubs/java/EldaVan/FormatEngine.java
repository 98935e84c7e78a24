package EldaVan;

/**
 * Stand-in for the format engine of another of the maker's products, which DelegatingListener
 * drives: an in-process engine with only the members its callers use. It formats a value with
 * the format pattern (java.util.Formatter syntax); an empty pattern gives the value unchanged.
 */
public class FormatEngine
{
    /** Raised by the owner while it applies its defaults. */
    public boolean internalSetup;

    private String format = "";

    public FormatEngine(X12Listener events, Object owner)
    {
    }

    public void setNotify(boolean value)
    {
    }

    public void setInput(String value)
    {
    }

    public void setOutput(String value)
    {
    }

    public void setFormat(String value)
    {
        format = value;
    }

    public String format(String item)
    {
        return format.isEmpty() ? item : String.format(format, item);
    }
}
