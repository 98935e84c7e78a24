/*
 * Callbacks a transfer session fires, keyed by transfer direction, covering start, progress, data,
 * trace, TLS status, errors and end.
 */
package EldaVan;

/**
 * The events of a transfer session, as the session component raises them.
 */
public interface Listener
{
	void onStartTransfer(int direction);

	void onError(int code, String description);

	void onTrace(int direction, String message, String detail);

	void onProgress(int direction, long transferred, long total, int percent);

	/**
	 * accept is an array, so the handler can write its decision into it for the caller to read.
	 */
	void onServerAuthentication(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

	void onSslStatus(String message);

	void onEndTransfer(int direction);

	void onTransfer(int direction, long transferred, int percent, byte[] data);
}
