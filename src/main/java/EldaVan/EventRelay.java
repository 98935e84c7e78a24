/*
 * Wraps a RequestClient and passes every ClientListener callback it receives on to an
 * EventHandler, which may be absent. The constructor creates the client with this relay as its
 * listener and configures it while its initializing flag is set. convertText sends text through
 * that client and turns its checked ApiException into WrappedApiException.
 */
package EldaVan;

	//! Forwards client events to an optional event handler.

public class EventRelay
	implements ClientListener
{
	/**
	 * Created and configured once in the constructor; convertText and all callbacks depend on it.
	 */
	private RequestClient client = null;
	/**
	 * Fixed at construction; when null, every callback below does nothing.
	 */
	private EventHandler listener = null;

//
// initialization
//

	//! Initializes relay without event handler.
	public EventRelay() { this(null); }

	//! Initializes relay for session event handler.
	public EventRelay(EventHandler listener) { this(listener, null); }

	//! Initializes relay for session event handler.
	public EventRelay(EventHandler listener, Object owner) {
		this.listener = listener;
		try {
			// The relay registers itself as listener; when no owner is given, the relay also acts
			// as owner.
			client = new RequestClient(this, (owner != null ? owner : this));
			// The flag is set before the setters and cleared afterwards, so these default settings
			// are applied while the client is marked as initializing.
			client.initializing = true;
			client.setEnabled(false);
			client.setMode(0);
			client.setPrefix("");
			client.setSuffix("");
		} catch (ApiException e) { }
		client.initializing = false;
	}

//
// request methods
//

	//! Converts the specified text through the underlying client.
	/*!
		\param partialText The text to convert.
		\return The converted text.
	*/
	public String convertText(String partialText) {
		// The checked ApiException is rethrown wrapped, because convertText declares no checked
		// exceptions.
		try { return client.convert(partialText); }
		catch (ApiException e) { throw new WrappedApiException(e); }
	}

//
// interface ClientListener
//

	@Override
	public void onTextEvent(String id, String type, int status, String text) {
		// Each callback forwards its arguments unchanged and in the same order, with the same null
		// check on the listener.
		if (listener != null) listener.onTextEvent(id, type, status, text);
	}
	@Override
	public void onStatusEvent(String id, String type, String source) {
		if (listener != null) listener.onStatusEvent(id, type, source);
	}
	@Override
	public void onClose() { if (listener != null) listener.onClose(); }
	@Override
	public void onIndexedEvent(String id, String type, int status, String source) {
		if (listener != null) listener.onIndexedEvent(id, type, status, source);
	}
	@Override
	public void onCodeEvent(int code, String text) {
		if (listener != null) listener.onCodeEvent(code, text);
	}
	@Override
	public void onPairEvent(String attribute, String text) {
		if (listener != null) listener.onPairEvent(attribute, text);
	}
	@Override
	public void onQuadEvent(String attribute, String section, String key, String text) {
		if (listener != null) listener.onQuadEvent(attribute, section, key, text);
	}
	@Override
	public void onTripleEvent(String attribute, String section, String text) {
		if (listener != null) listener.onTripleEvent(attribute, section, text);
	}
	@Override
	public void onTripleAltEvent(String attribute, String section, String key) {
		if (listener != null) listener.onTripleAltEvent(attribute, section, key);
	}
	@Override
	public void onMessage(String text) {
		if (listener != null) listener.onMessage(text);
	}
	@Override
	public void onQuadAltEvent(String attribute, String section, String key, String text) {
		if (listener != null) listener.onQuadAltEvent(attribute, section, key, text);
	}

	@Override
	public void onDetailedEvent(int mode, String id, int status, String text,
		String redirection, String attribute, String section, int time) {
		// All eight fields are passed through in their declared order.
		if (listener != null) listener.onDetailedEvent(
			mode, id, status, text, redirection, attribute, section, time
		);
	}
}
