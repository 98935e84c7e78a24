/*
 * The same callbacks as SocketEvents under on-prefixed names. The accept array of
 * onServerAuthentication likewise carries the listener's decision back to the caller.
 */
package EldaVan;

/**
 * The events of a socket component, as the component raises them.
 */
public interface SocketListener
{
	void onConnected(int code, String description);

	void onConnectionStatus(String event, int code, String description);

	void onDataIn(byte[] data, boolean endOfLine);

	void onDisconnected(int code, String description);

	void onError(int code, String description);

	void onReadyToSend();

	void onServerAuthentication(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

	void onSslStatus(String message);
}
