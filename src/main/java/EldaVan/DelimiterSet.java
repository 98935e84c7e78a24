package EldaVan;

/**
 * Holds the EDI delimiter characters. A value of 0 means the delimiter is not set.
 */
public class DelimiterSet extends DelimiterSetBase
{
    private char segmentTerminator; // character which terminates the segment
    private char elementSeparator; // character that separates elements within a
    // segment
    private char repetitionSeparator; // character that divides up which elements
    // are being repeated instances
    private char componentSeparator; // character that separates elements/fields
    // within the element
    private char subElementSeparator; // character that separates elements within the element

    private char releaseCharacter; // character used to separate control
    // characters from EDI data
    private char decimalMark; // decimal mark; falls back to the element separator when unset

    /**
     * Creates a new instance of this object
     */
    public DelimiterSet()
    {
        reset();
    }

    /**
     * Resets the separator/delimiter values to their default characters
     */
    public void reset()
    {
        // After reset every delimiter is 0, so isEmpty returns true.
        segmentTerminator = 0;
        elementSeparator = 0;
        repetitionSeparator = 0;
        componentSeparator = 0;
        subElementSeparator = 0;
        releaseCharacter = 0;
        decimalMark = 0;
    }

    public char getReleaseCharacter()
    {
        return releaseCharacter;
    }

    public void setReleaseCharacter(char value)
    {
        releaseCharacter = value;
    }

    public char getSubElementSeparator()
    {
        return subElementSeparator;
    }

    public void setSubElementSeparator(char value)
    {
        subElementSeparator = value;
    }

    public char getRepetitionSeparator()
    {
        return repetitionSeparator;
    }

    public void setRepetitionSeparator(char value)
    {
        repetitionSeparator = value;
    }

    public char getComponentSeparator()
    {
        return componentSeparator;
    }

    public void setComponentSeparator(char value)
    {
        componentSeparator = value;
    }

    public char getElementSeparator()
    {
        return elementSeparator;
    }

    public void setElementSeparator(char value)
    {
        elementSeparator = value;
    }

    public char getSegmentTerminator()
    {
        return segmentTerminator;
    }

    public void setSegmentTerminator(char value)
    {
        segmentTerminator = value;
    }

    public char getDecimalMark()
    {
        // Unset decimal mark falls back to the element separator. With '+' as element separator
        // and no decimal mark, '+' is returned.
        return (decimalMark == 0) ? getElementSeparator() : decimalMark;
    }

    public void setDecimalMark(char value)
    {
        decimalMark = value;
    }

    /**
     * @param c the character to test
     * @return true if the character matches any separator
     */
    public boolean isSeparator(char c)
    {
        // Repetition, component and release characters are not counted here. The wider checks
        // below include them.
        return (isSegmentTerminator(c) || c == getElementSeparator() || c == getSubElementSeparator() || c == getDecimalMark());
    }

    /**
     * Returns true if all separators/delimiters have not been defined
     *
     * @return whether all delimiters are empty chars
     */
    public boolean isEmpty()
    {
        return (segmentTerminator == 0 && elementSeparator == 0 && repetitionSeparator == 0 && componentSeparator == 0 && subElementSeparator == 0 && releaseCharacter == 0 && decimalMark == 0);
    }

    /**
     * Returns true if the character is either a repetition or separator character
     *
     * @return whether the character is either a repetition or separator
     */
    public boolean isRepetitionOrSeparator(char c)
    {
        return (isRepetition(c) || isSeparator(c));
    }

    /**
     * Returns true if the character is either a repetition or separator or component character
     *
     * @return whether the character is a repetition, separator, or component
     */
    public boolean isAnySeparator(char c)
    {
        return (isComponent(c) || isRepetitionOrSeparator(c));
    }

    public boolean isSegmentTerminator(char c)
    {
        // While no terminator is set, both CR and LF end a segment.
        return (c == getSegmentTerminator() || (getSegmentTerminator() == 0 && (c == '\r' || c == '\n')));
    }

    public boolean isRelease(char c)
    {
        return c == getReleaseCharacter();
    }

    public boolean isRepetition(char c)
    {
        return c == getRepetitionSeparator();
    }

    public boolean isComponent(char c)
    {
        return c == getComponentSeparator();
    }
    
    public boolean isDelimiter(char currentChar)
    {
        // Covers every delimiter, including the release character, so a release character in the
        // data is itself escaped.
        return (currentChar == getSegmentTerminator()
                || currentChar == getElementSeparator()
                || currentChar == getSubElementSeparator()
                || currentChar == getReleaseCharacter()
                || currentChar == getRepetitionSeparator() 
                || currentChar == getComponentSeparator() 
                || currentChar == getDecimalMark());
    }

	/**
	 * Writes data into sb with each delimiter preceded by the release character. With release '?'
	 * and element separator '+', "A+B" becomes "A?+B" and "?" becomes "??". Null data appends
	 * nothing.
	 */
	public void escape(String data, StringBuilder sb)
    {
        if (data == null)
            return;
        
        for (int ii=0, len=data.length(); ii < len; ++ii)
        {
            char currentChar = data.charAt(ii);

            // prefix delimiters with the release character
            if(isDelimiter(currentChar))
            {
                // Without a release character the delimiter cannot be escaped, so the value is
                // rejected with ApiException 1099.
                if (getReleaseCharacter() == 0)
                {
                    String message = "A delimiter is present in the document (" + currentChar +
                            "), but no release character has been set, or this standard does not support it. " +
                            "If the standard allows for a release character, define it, or remove the delimiter (" +
                            currentChar + ") from the values to translate this document.";
                    throw new ApiException(1099, message);
                }
                sb.append(getReleaseCharacter());
            }
            sb.append(currentChar);
        }
    }
	
    public void copyFrom(DelimiterSet other)
    {
        // Base-class state is copied first, then every delimiter including the raw decimal mark,
        // not its fallback.
        super.copyBaseFrom(other);
        
        this.segmentTerminator = other.segmentTerminator;
        this.elementSeparator = other.elementSeparator;
        this.repetitionSeparator = other.repetitionSeparator;
        this.componentSeparator = other.componentSeparator;
        this.subElementSeparator = other.subElementSeparator;
        this.releaseCharacter = other.releaseCharacter;
        this.decimalMark = other.decimalMark;
    }
}
