/*
 * Collects strings in one StringBuilder; clear empties it for reuse, and getText returns the text
 * gathered so far as a new string.
 */
package EldaVan;

/**
 * Text gathered piece by piece.
 */
public class TextBuffer
{
    private final StringBuilder text = new StringBuilder();

    public void append(String s)
    {
        text.append(s);
    }

    public void clear()
    {
        // setLength(0) drops the text but keeps the builder's capacity.
        text.setLength(0);
    }

    public String getText()
    {
        return text.toString();
    }
}
