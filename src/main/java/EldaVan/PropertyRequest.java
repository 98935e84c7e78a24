/*
 * Splits a setting string once, at construction, into a name, an optional bracketed argument and
 * an optional value, which the getters then read.
 */
package EldaVan;

/**
 * One configuration request by text: "Name=Value" sets a property, "Name" reads it. The name may
 * carry an argument in brackets, e.g. "SignerCertEncoded[0]" or "GetFieldValue[2,0,1]".
 */
public class PropertyRequest
{
    private final String name;
    private final String argument;
    private final String value;

    public PropertyRequest(String setting)
    {
        // Only the first '=' splits, so "A=b=c" gives name A and value "b=c". The name part is
        // trimmed but the value is not.
        int eq = setting.indexOf('=');
        String left = (eq < 0 ? setting : setting.substring(0, eq)).trim();
        value = eq < 0 ? null : setting.substring(eq + 1);
        int open = left.indexOf('[');
        // The argument runs from the first '[' to the last ']', so "F[a[1]]" gives name F and
        // argument "a[1]". Without a matching pair, the whole left part is the name and the
        // argument is empty.
        int close = left.lastIndexOf(']');
        if (open >= 0 && close > open)
        {
            name = left.substring(0, open).trim();
            argument = left.substring(open + 1, close).trim();
        }
        else
        {
            name = left;
            argument = "";
        }
    }

    /**
     * Whether the request is for the named property; names are compared ignoring case.
     */
    public boolean hasName(String propertyName)
    {
        return name.equalsIgnoreCase(propertyName);
    }

    public String getName()
    {
        return name;
    }

    public boolean isGet()
    {
        return value == null;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * "true" (any case) or "1" is true.
     */
    public boolean getBoolean()
    {
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1"));
    }

    /**
     * The value as a number; text that is not a number fails with code 1004.
     */
    public int getInt()
    {
        try
        {
            // A get request has a null value; its trim throws a runtime exception, which is also
            // reported as code 1004.
            return Integer.parseInt(value.trim());
        }
        catch (RuntimeException e)
        {
            throw new ApiException(1004, "Invalid number for " + name + ": " + value);
        }
    }

    public String getArgument()
    {
        return argument;
    }

    /**
     * The argument as an index, -1 when there is none.
     */
    public int getIndex()
    {
        return StringUtils.toInt(argument, -1);
    }
}
