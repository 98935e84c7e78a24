/*
 * Receives the outcome of an HTTP request and the media type of its reply.
 */
package EldaVan;

/**
 * Told of the end of an HTTP request (its status, the start of its body and its error, or null)
 * and of the media type of its reply.
 */
public interface ResponseCallback
{
	void onComplete(int status, byte[] body, ConfigException error);

	void onContentType(String contentType);
}
