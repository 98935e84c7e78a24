/*
 * Listener contract for a SecureSocketWrapper's connection lifecycle, incoming data and TLS
 * events. Every callback returns void, so the accept array is the only way a listener can answer
 * back.
 */
package EldaVan;

/**
 * The events of a SecureSocketWrapper.
 */
public interface SocketEvents
{
	void connected(int code, String description);

	void connectionStatus(String event, int code, String description);

	void dataIn(byte[] data, boolean endOfLine);

	void disconnected(int code, String description);

	void error(int code, String description);

	void readyToSend();

	/**
	 * Setting accept[0] accepts the server's certificate.
	 */
	void serverAuthentication(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

	void sslStatus(String message);
}
