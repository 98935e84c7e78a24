/*
 * Holds one component of a composite: its whole value with release characters removed and, when
 * the sub-element separator splits it into two or more parts, those parts unescaped as well.
 * Sub-components are handed out as new values built with no separator, so they never split
 * further.
 */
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

    /** The text still holds its release characters: a released sub-element separator is data. */
    EdiComponentValue(String text, char subSeparator, char release, DataItemDef definition)
    {
        this.value = SegmentSyntax.unescape(text, release);
        // The split works on the still escaped text, so a released separator does not split; each
        // part is unescaped afterwards.
        String[] parts = SegmentSyntax.split(text, subSeparator, release);
        // A separator of 0 or a single part means no sub-components, so "A" gives none, while
        // "A^B" with ^ as the separator gives two.
        this.subComponents = subSeparator != 0 && parts.length > 1 ? parts : new String[0];
        for (int i = 0; i < subComponents.length; i++)
            subComponents[i] = SegmentSyntax.unescape(subComponents[i], release);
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
        return new EdiComponentValue(subComponents[index], '\0', '\0', null);
    }

    public String getSubComponentValue(int index)
    {
        return subComponents[index];
    }
}
