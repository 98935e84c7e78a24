/*
 * One EDI segment, holding its text, a tag and an ordered list of elements. It is built either
 * from raw text or from a tag and data split by a separator. setLocation later records its place
 * in the input and the 1-based element offsets that getElementStart and getElementEnd report. When
 * a definition is set before elements are added, addElement attaches the matching item definition
 * to each element by index.
 */
package EldaVan;

import java.util.Vector;

/**
 * One EDI segment: its tag, its elements, where it stands in the input and, when a schema gave
 * one, its definition. Also the record that the wrappers queue for sending (raw text, or a tag
 * with its data).
 */
public class EdiSegment
{
    private String tag = "";
    private String data = "";
    private final Vector<EdiElement> elements = new Vector<EdiElement>();
    /**
     * Null until setDefinition gets a non-null value; getName and addElement fall back when it is
     * null.
     */
    private SegmentDef definition;
    private EdiException error;
    private int position;
    private int lineNumber;
    private int segmentNumber;
    /**
     * Empty until setLocation, so both offset getters return endOffset, which is 0 until then.
     */
    private int[] elementStarts = new int[0];
    private int endOffset;

    public EdiSegment()
    {
    }

    /**
     * A raw segment; the tag is its leading letters and digits.
     */
    public EdiSegment(String data)
    {
        this.data = data;
        // Stops at the first character that is not a letter or digit: "ISA*00" gives the tag
        // "ISA", and text starting with '*' gives an empty tag.
        int i = 0;
        while (i < data.length() && Character.isLetterOrDigit(data.charAt(i)))
            i++;
        this.tag = data.substring(0, i);
    }

    /**
     * A segment at a position with its tag and its data; a non-empty separator splits the data
     * into elements.
     */
    public EdiSegment(int position, String tag, String data, String separator)
    {
        this.position = position;
        this.tag = tag;
        this.data = data;
        // Each split value becomes one element with a single repetition and no component
        // separator. No definition exists yet, so these elements carry no item definition.
        if (separator != null && separator.length() > 0)
        {
            for (String value : StringUtil.split(data, separator))
                addElement(value, new String[] { value }, '\0', '\0', '\0');
        }
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    /**
     * The schema name of the segment, or its tag when it has no definition.
     */
    public String getName()
    {
        return definition != null && !EdiUtil.isEmpty(definition.getName()) ? definition.getName() : tag;
    }

    /**
     * The segment text as read, without its terminator.
     */
    public String getData()
    {
        return data;
    }

    public SegmentDef getDefinition()
    {
        return definition;
    }

    /**
     * Takes the tag and name from the definition; a null definition changes nothing.
     */
    public void setDefinition(SegmentDef definition)
    {
        if (definition == null)
            return;
        this.definition = definition;
        // The tag changes, but elements added earlier keep the names built from the old tag and
        // carry no item definitions.
        this.tag = definition.getTag();
    }

    public EdiException getError()
    {
        return error;
    }

    public int getElementCount()
    {
        return elements.size();
    }

    public EdiElement getElement(int index)
    {
        return elements.get(index);
    }

    public EdiElement getAttribute(String name)
    {
        for (EdiElement e : elements)
            if (e.getName().equalsIgnoreCase(name))
                return e;
        return null;
    }

    /**
     * The text of an element; a missing element fails with code 1011.
     */
    public String getValue(int index)
    {
        // Bounds are checked here and fail with code 1011 naming the element, whereas
        // getElementValue relies on Vector.get to throw.
        if (index < 0 || index >= elements.size())
            throw EdiUtil.missingElement(position, EdiElement.nameOf(tag, index));
        return elements.get(index).getValue();
    }

    public String getElementValue(int index, int repetition)
    {
        EdiElement e = elements.get(index);
        return e.getRepetition(repetition);
    }

    /**
     * Sets the text of an element, adding empty elements up to it.
     */
    public void setValue(int index, String value)
    {
        // Pads with empty single-repetition elements, so setValue(3, "X") on a two-element segment
        // adds elements 2 and 3.
        while (elements.size() <= index)
            addElement("", new String[] { "" }, '\0', '\0', '\0');
        EdiElement e = elements.get(index);
        e.setValue(value);
    }

    public boolean hasValue(int index)
    {
        return index < elements.size() && !elements.get(index).isEmpty();
    }

    public int getPosition()
    {
        return position;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public int getSegmentNumber()
    {
        return segmentNumber;
    }

    /**
     * Offset of an element in the segment text; past the last element, the end of the segment.
     */
    public int getElementStart(int index)
    {
        // Indexes count from 1. With starts {4, 8}, index 1 gives 4, index 2 gives 8, and index 0
        // or 3 gives endOffset.
        return index >= 1 && index <= elementStarts.length ? elementStarts[index - 1] : endOffset;
    }

    public int getElementEnd(int index)
    {
        // Ends at one before the next element's start. With starts {4, 8}, index 1 gives 7, and
        // the last element, index 2, gives endOffset.
        return index >= 1 && index < elementStarts.length ? elementStarts[index] - 1 : endOffset;
    }

    /**
     * Selects the first repetition of every element again.
     */
    public void reset()
    {
        for (EdiElement e : elements)
            e.selectRepetition(0);
    }

    /**
     * Sets where the segment stands: position in the interchange, line, number in its
     * transaction, and the offsets of its elements in its text.
     */
    void setLocation(int position, int lineNumber, int segmentNumber, int[] elementStarts)
    {
        this.position = position;
        this.lineNumber = lineNumber;
        this.segmentNumber = segmentNumber;
        this.elementStarts = elementStarts;
        // Takes the length of the data at this call, so a later setData does not move endOffset.
        this.endOffset = data.length();
    }

    void setData(String data)
    {
        this.data = data;
    }

    void addElement(String text, String[] repetitions, char componentSeparator, char subSeparator, char release)
    {
        DataItemDef def = null;
        // The item definition is chosen by the element's own index. Elements beyond the
        // definition's item count get none.
        if (definition != null && elements.size() < definition.getItemCount())
            def = definition.getItem(elements.size());
        // The name comes from the current tag and index, so it is fixed when the element is added.
        elements.add(new EdiElement(EdiElement.nameOf(tag, elements.size()), text, repetitions, def, componentSeparator, subSeparator, release));
    }
}
