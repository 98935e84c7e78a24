package EldaVan;

/**
 * The components of one composite element value.
 */
public class EdiCompositeValue
{
    private final String[] components;
    private final char subSeparator;
    private final CompositeElementDef definition;

    EdiCompositeValue(String text, char componentSeparator, char subSeparator, CompositeElementDef definition)
    {
        this.components = componentSeparator == 0 ? new String[] { text } : StringUtils.split(text, false, componentSeparator);
        this.subSeparator = subSeparator;
        this.definition = definition;
    }

    public int getComponentCount()
    {
        return components.length;
    }

    public EdiComponentValue getComponent(int index)
    {
        DataItemDef def = definition != null && index < definition.getItemCount() ? definition.getItem(index) : null;
        return new EdiComponentValue(components[index], subSeparator, def);
    }
}
