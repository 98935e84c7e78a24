/*
 * Groups the flags that steer reading and writing EDI. The fields are package-private and are read
 * and set directly; delimiter detection, use of the input's delimiters and formatted output are on
 * by default.
 */
package EldaVan;

/**
 * How EDI is read and written: the XML form, whether delimiters are taken from the input, and
 * how output is laid out.
 */
public class TransformOptions
{
    /** 0 adds an empty desc attribute to generated elements. */
    int xmlFormat = 1;
    boolean detectDelimiters = true;
    boolean useInputDelimiters = true;
    /** Indented output, one element a line. */
    boolean outputFormatting = true;
    /** Surrounding spaces are cut from element values. */
    boolean trimElements;
    boolean recognizeSegmentGroups;
}
