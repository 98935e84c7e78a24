/*
 * Callback interface for a running HTTP request, with handlers for codes, named and tagged values,
 * headers, flags, certificate-like details, counts, text and raw bytes.
 */
package EldaVan;

/**
 * What an HTTP request reports while it runs; RequestSender reports each header of the reply
 * (onHeader) and then its body in blocks on channel 1 (onBlock).
 */
public interface HttpEvents
{
	void onControl(int code, String text);

	void onNamedValue(String name, int index, String value);

	void onStatus(int code, String text);

	void onCode(int code);

	void onReason(int code, String text);

	void onHeader(String name, String value);

	void onTriple(int code, String first, String second);

	void onFlags(String name, boolean[] flags);

	void onDetails(String detail, String detail1, String format, String subject, String issuer, boolean flag);

	void onTagged(String tag, int index, String value);

	/**
	 * Body data arrives here in blocks; seqNumber and flags come with each block.
	 */
	void onBlock(int channelNumber, long seqNumber, int flags, byte[] data);

	void onCount(int count);

	void onText(String text);

	void onBytes(byte[] bytes, String detail, String format, String subject, boolean[] flags);
}
