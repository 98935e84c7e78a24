package EldaVan;

/**
 * ValueType is a enumeration type indicates the value is number, string, or other type.
 */
public enum ValueType
{
    /**
     * A enumeration indicates the value type is unknown.
     */
    UNKNOWN,
    /**
     * A enumeration indicates the value type is null.
     */
    NULL,
    /**
     * A enumeration indicates the value type is string.
     */
    STRING,
    /**
     * A enumeration indicates the value type is boolean.
     */
    BOOLEAN,
    /**
     * A enumeration indicates the value type is number.
     */
    NUMBER,
    /**
     * A enumeration indicates the value type is dateTime.
     */
    DATETIME,
    /**
     * A enumeration indicates the value type is binary.
     */
    BINARY;

}
