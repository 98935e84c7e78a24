/*
 * Declares only callbacks and holds no state. Every method returns void, so a listener learns of
 * envelopes, loops, segments and errors but cannot steer the translation through a return value.
 * Starts and ends are reported for each envelope level, with the raw segment text alongside the
 * parsed tag and numbers.
 */
package EldaVan;

/**
 * Events of the EDI translator: envelope starts and ends with their control numbers, loops,
 * segments, schema requests and errors.
 */
public interface EdiTranslatorListener
{
    /**
     * Carries only a code and description; onErrorDetail reports the same kind of code together
     * with where in the input it arose.
     */
    void onError(int errorCode, String errorDescription);

    /** A transaction set has no schema: its id and the standard version, for the host to load one. */
    void onPair(String transactionSetId, String version);

    void onErrorDetail(int errorCode, String errorDescription, int lineNumber, String segmentId,
        String elementId, String elementName, String elementValue, int position);

    /** Interchange start: tag, control number, segment text. */
    void onTriple(String tag, String controlNumber, String text);

    /** Group start: tag, control number, segment text. */
    void onTripleB(String tag, String controlNumber, String text);

    /** Transaction start: tag, transaction set code, version, segment text. */
    void onQuad(String tag, String code, String version, String text);

    /** Loop end. */
    void onEnd();

    /** Loop start. */
    void onLoopName(String loopId);

    /** Transaction end: tag, control number, count, segment text. */
    void onFieldEvent(String tag, String controlNumber, int count, String text);

    /** Group end or data segment: tag, control number or name, count or number, segment text. */
    void onFieldEventB(String tag, String value, int number, String text);

    /** Interchange end: tag, control number, segment text. */
    void onRecord(String tag, String controlNumber, String text);

    void onRecordB(String tag, String name, String value, String text);
}
