/*
 * Callbacks through which EDI parsing reports what it reads, in order. Envelope, transaction, loop
 * and segment boundaries arrive as start and end pairs, and data segments and text arrive as they
 * are read. onComponent gives the listener a chance to find a schema when a transaction set
 * begins. Errors come either as a code with a description or with full location detail, and the
 * short form is routed into the detailed one.
 */
package EldaVan;

/**
 * Receives the structure of EDI input from the parser: envelopes, loops and segments, and
 * errors.
 */
public interface EdiParserListener
{
    void onSegmentStart(EdiSegment segment);

    void onSegmentEnd(EdiSegment segment);

    void onGroupStart(EdiSegment segment);

    void onGroupEnd(EdiSegment segment);

    void onTransactionStart(EdiSegment segment);

    void onTransactionEnd(EdiSegment segment);

    void onLoopStart(String loopId);

    void onLoopEnd();

    void onDataSegment(EdiSegment segment);

    void onText(String text);

    void onUnusedSegment(EdiSegment segment);

    /**
     * A transaction set starts; the listener finds its schema.
     */
    void onComponent(AbstractDialect dialect, String transactionSetId);

    void onError(int errorCode, String errorDescription);

    void onErrorDetail(int errorCode, String errorDescription, int lineNumber, String segmentId,
        String elementId, String elementName, String elementValue, int position, int elementStart, int elementEnd);

    /**
     * An error without element offsets; reported as a detailed error with code "000".
     */
    default void onErrorShort(int errorCode, String errorLocation, int errorPosition, String errorReference,
        String errorDescription, String errorElementValue, int errorSegmentCount)
    {
        // Maps the short form onto the detailed callback. The position becomes the line number,
        // the reference becomes the segment id, and the element id is fixed at "000". The location
        // becomes the element name, the segment count becomes the position, and both element
        // offsets are 0.
        onErrorDetail(errorCode, errorDescription, errorPosition, errorReference, "000", errorLocation, errorElementValue, errorSegmentCount, 0, 0);
    }
}
