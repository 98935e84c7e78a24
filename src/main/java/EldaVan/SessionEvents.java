/*
 * Callbacks a SessionWrapper raises over a transfer: its start, data, progress and end, plus
 * errors, trace lines and TLS events. All of them return nothing, so serverAuthentication takes an
 * accept array through which the listener hands its decision back.
 */
package EldaVan;

/**
 * The events of a SessionWrapper.
 */
public interface SessionEvents
{
	void startTransfer(int direction);

	void error(int code, String description);

	void trace(int direction, String message, String detail);

	void progress(int direction, long transferred, long total, int percent);

	void serverAuthentication(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

	void sslStatus(String message);

	void endTransfer(int direction);

	void transfer(int direction, long transferred, int percent, byte[] data);
}
