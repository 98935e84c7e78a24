/*
 * Callback interface that a request client calls as events arrive. Every method returns nothing,
 * so a listener can only act on events or record them in its own state. The events differ by the
 * shape of their data: an id with a status and text, a code with text, or an attribute keyed by up
 * to three further levels.
 */
package EldaVan;

/**
 * Events of a request client.
 */
public interface ClientListener
{
	void onTextEvent(String id, String type, int status, String text);
	void onStatusEvent(String id, String type, String source);
	void onClose();
	void onIndexedEvent(String id, String type, int status, String source);
	void onCodeEvent(int code, String text);
	void onPairEvent(String attribute, String text);
	void onQuadEvent(String attribute, String section, String key, String text);
	void onTripleEvent(String attribute, String section, String text);
	void onTripleAltEvent(String attribute, String section, String key);
	void onMessage(String text);
	void onQuadAltEvent(String attribute, String section, String key, String text);
	void onDetailedEvent(int mode, String id, int status, String text,
		String redirection, String attribute, String section, int time);
}
