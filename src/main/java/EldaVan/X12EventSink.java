/*
 * Callbacks through which X12Parser reports interchange, group, transaction, loop and data-segment
 * events, errors and schema messages; the parser calls them only when its constructor receives an
 * object of this type. X12Parser decides which event drives each method: fireSegmentEvent, for
 * one, is called from onSegmentStart with the interchange control number.
 */
package EldaVan;

public interface X12EventSink {

	void fireElementEvent(String segment, String value, int count,
			String xpath);

	void fireSegmentEvent(String element, String value, String xpath);

	void fireEndEvent();

	void fireElementEndEvent(String segment, String value, int count,
			String xpath);

	// signature for error handler

	void reportError(int errorCode, String errorDetail);

	// signature for message handler

	void fireMessage(String schemaId, String message);

	void fireGroupEvent(String code, String element, String trxid, String xpath);

	void fireSegmentEndEvent(String element, String value, String xpath);

	void fireTransactionEvent(String element, String value, String xpath);

	void fireSegmentName(String element);

	void fireGroupEndEvent(String code, String element, String trxid,
			String xpath);

	// signature for error handler

	void reportDetailedError(int errorCode, String errorDetail, int lineNumber,
			String schemaId, String segment, String element, String value,
			int column);

}
