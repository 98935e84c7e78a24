/*
 * Callback interface for the events of a GISB sender: connecting, disconnecting, errors, received
 * headers and data, SSL server authentication and status, and transfers.
 */
package EldaVan;

/**
 * Events of a GISB sender.
 */
public interface GisbListener {
	void onConnected(int connectionId, String connectionEvent);
	void onDisconnected(int connectionId, String disconnectMessage);
	void onError(int connectionId, String error);
	void onHeader(String segmentTag, String segmentData);
	void onDataReceived(String segmentTag, byte[] segmentData);
	/**
	 * Because accept is an array, a value the listener writes into its elements is visible to the
	 * caller after the call returns.
	 */
	void onSslServerAuthentication(byte[] bytes, String connectionID, String status, String telnetMessage, boolean[] accept);
	void onSslStatus(String envelopeData);
	void onTransfer(int connectionId, long msgType, int transId, byte[] data);
}
