package EldaVan;

/**
 * One component of a composite value, with its sub-components when the sub-element separator
 * occurs in it.
 */
public class EdiComponentValue
{
    private final String value;
    private final String[] subComponents;
    private final DataItemDef definition;

    EdiComponentValue(String value, char subSeparator, DataItemDef definition)
    {
        this.value = value;
        this.subComponents = subSeparator != 0 && value.indexOf(subSeparator) >= 0 ? StringUtils.split(value, false, subSeparator) : new String[0];
        this.definition = definition;
    }

    public String getValue()
    {
        return value;
    }

    public DataItemDef getDefinition()
    {
        return definition;
    }

    public boolean hasSubComponents()
    {
        return subComponents.length > 0;
    }

    public int getSubComponentCount()
    {
        return subComponents.length;
    }

    public EdiComponentValue getSubComponent(int index)
    {
        return new EdiComponentValue(subComponents[index], '\0', null);
    }

    public String getSubComponentValue(int index)
    {
        return subComponents[index];
    }
}
