/*
 * Splits a composite element's text at the component separator, honoring the release character.
 * Each component is built on request with the sub-element separator and the item definition at its
 * position, when the composite definition has one.
 */
package EldaVan;

/**
 * The components of one composite element value.
 */
public class EdiCompositeValue
{
    private final String[] components;
    private final char subSeparator;
    private final char release;
    private final CompositeElementDef definition;

    /** The text still holds its release characters, which each component removes. */
    EdiCompositeValue(String text, char componentSeparator, char release, char subSeparator, CompositeElementDef definition)
    {
        this.components = SegmentSyntax.split(text, componentSeparator, release);
        this.release = release;
        this.subSeparator = subSeparator;
        this.definition = definition;
    }

    public int getComponentCount()
    {
        return components.length;
    }

    public EdiComponentValue getComponent(int index)
    {
        // A component past the definition's items gets no definition instead of failing, for
        // example the fourth component of a three-item composite.
        DataItemDef def = definition != null && index < definition.getItemCount() ? definition.getItem(index) : null;
        return new EdiComponentValue(components[index], subSeparator, release, def);
    }
}
