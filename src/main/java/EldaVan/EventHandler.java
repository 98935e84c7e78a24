package EldaVan;

/**
 * Handler of request client events that ignores every event; subclasses override the ones they
 * need.
 */
public class EventHandler
	implements ClientListener
{
	public void onTextEvent(String id, String type, int status, String text) { }
	public void onStatusEvent(String id, String type, String source) { }
	public void onClose() { }
	public void onIndexedEvent(String id, String type, int status, String source) { }
	public void onCodeEvent(int code, String text) { }
	public void onPairEvent(String attribute, String text) { }
	public void onQuadEvent(String attribute, String section, String key, String text) { }
	public void onTripleEvent(String attribute, String section, String text) { }
	public void onTripleAltEvent(String attribute, String section, String key) { }
	public void onMessage(String text) { }
	public void onQuadAltEvent(String attribute, String section, String key, String text) { }
	public void onDetailedEvent(int mode, String id, int status, String text,
		String redirection, String attribute, String section, int time) { }
}
