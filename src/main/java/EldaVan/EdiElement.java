/*
 * Holds the raw text of each repetition of an element as it came from the segment, still escaped,
 * together with the separators and release character needed to read it. Every getter unescapes or
 * splits the selected repetition on demand. getComposite builds a new composite value on each
 * call, so every component lookup splits the text again. setValue replaces everything with one
 * plain value.
 */
package EldaVan;

/**
 * One element of an EDI segment: its repetitions, one of which is selected, and the components
 * of the selected one.
 */
public class EdiElement
{
    private String name = "";
    /**
     * Starts with one empty repetition, so getValue on a new element returns an empty string.
     */
    private String[] repetitions = { "" };
    private int selected;
    private DataItemDef definition;
    private char componentSeparator;
    private char subSeparator;
    /** The release character that the repetitions still hold, or 0. */
    private char release;

    public EdiElement()
    {
    }

    EdiElement(String name, String text, String[] repetitions, DataItemDef definition, char componentSeparator, char subSeparator, char release)
    {
        this.release = release;
        // A definition's non-empty name takes precedence over the name passed in.
        this.name = definition != null && !EdiUtil.isEmpty(definition.getName()) ? definition.getName() : name;
        this.repetitions = repetitions;
        this.definition = definition;
        this.componentSeparator = componentSeparator;
        this.subSeparator = subSeparator;
    }

    /**
     * The X12 name of an element: the tag and its 1-based position in two digits, e.g. "N101".
     */
    static String nameOf(String tag, int index)
    {
        // index is 0-based: tag N1 with index 0 gives N101, index 9 gives N110, and from index 99
        // on the number has three digits.
        return tag + (index < 9 ? "0" : "") + (index + 1);
    }

    public String getName()
    {
        return name;
    }

    public DataItemDef getDefinition()
    {
        return definition;
    }

    /**
     * The text of the selected repetition.
     */
    public String getValue()
    {
        return SegmentSyntax.unescape(repetitions[selected], release);
    }

    public String getText()
    {
        return getValue();
    }

    /**
     * Sets the text as it is: it has no repetitions or components.
     */
    void setValue(String value)
    {
        repetitions = new String[] { value };
        selected = 0;
        // Clearing the separator and release character makes the value read back exactly as given,
        // with no unescaping and no component split.
        componentSeparator = 0;
        release = 0;
    }

    public boolean isEmpty()
    {
        return getValue().length() == 0;
    }

    /**
     * The number of repetitions, 0 for an element that does not repeat.
     */
    public int getRepetitionCount()
    {
        // One repetition is reported as 0, two as 2.
        return repetitions.length > 1 ? repetitions.length : 0;
    }

    public int getRepetitionIndex()
    {
        return selected;
    }

    String getRepetition(int index)
    {
        // An index at or past the count gives an empty string.
        return index < repetitions.length ? SegmentSyntax.unescape(repetitions[index], release) : "";
    }

    /**
     * Selects a repetition; an index past the last one selects the first.
     */
    public void selectRepetition(int index)
    {
        // A negative index also selects the first repetition.
        selected = index >= 0 && index < repetitions.length ? index : 0;
    }

    /**
     * True when the definition is a composite, or, without a definition, when the text holds a
     * component separator.
     */
    public boolean isComposite()
    {
        if (definition != null)
            return definition.isComposite();
        // Without a definition, "A:B" with ":" as the separator is composite and plain "A" is not;
        // released separators do not count.
        return componentSeparator != 0 && SegmentSyntax.split(repetitions[selected], componentSeparator, release).length > 1;
    }

    public EdiCompositeValue getComposite()
    {
        return new EdiCompositeValue(repetitions[selected], componentSeparator, release, subSeparator,
            definition instanceof CompositeElementDef ? (CompositeElementDef) definition : null);
    }

    public int getComponentCount()
    {
        return getComposite().getComponentCount();
    }

    public EdiComponentValue getComponent(int index)
    {
        return getComposite().getComponent(index);
    }

    public String getComponentValue(int index)
    {
        // An index past the last component gives an empty string; the text is split twice here,
        // once to count and once to read.
        return index < getComponentCount() ? getComponent(index).getValue() : "";
    }
}
