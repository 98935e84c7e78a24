/*
 * Callbacks a log producer calls with plain messages, messages with detail, grouped events, and
 * events carrying raw bytes.
 */
package EldaVan;

/**
 * Receives log output: messages, details, events and binary events.
 */
public interface LogListener
{
	void logMessage(int level, String message);

	void logDetail(int level, String message, String detail);

	void logEvent(String group, String event, String summary, String detail);

	void logBinaryEvent(String group, String event, String type, byte[] data);
}
