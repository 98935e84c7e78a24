/*
 * Declares the callbacks through which an SSH session's events arrive: numbered notices, warnings,
 * errors and details, lists, entries, data records, text, and byte payloads.
 */
package EldaVan;

/**
 * The events of an SSH session.
 */
public interface SshListener
{
	void onNotice(int index, String value);

	void onWarning(int index, String value);

	void onError(int index, String value);

	void onDetail(int index, String messageType, String value);

	void onList(String[] value);

	void onEntry(String messageType, String value, String messageClass, String[] values, boolean isSet);

	void onData(byte[] value, String messageType, String messageClass, String value2, String value3, String value4, boolean[] flags);

	void onText(String value);

	void onBytes(byte[] value);

	void onRawBytes(byte[] value);
}
