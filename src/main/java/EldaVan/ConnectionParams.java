/*
 * Carries the fixed parameters of one HTTP request, and the constructor sets every field once,
 * since all are final. Only the charset is private and read through getCharset. The other fields
 * are read directly within the package.
 */
package EldaVan;

/**
 * Where and how an HTTP request is sent: the URL, the media type of a body, the charset a reply is
 * read in until it names its own, the timeout in seconds (0 for none), and the connection whose
 * proxy, firewall and SSLServerCert settings the request goes by (see RestClient.open).
 */
public class ConnectionParams
{
	final String url;
	final String contentType;
	private final String charset;
	final int timeout;
	final ConnectionSettings settings;

	public ConnectionParams(String url, String contentType, String charset, int timeout, ConnectionSettings settings)
	{
		this.url = url;
		this.contentType = contentType;
		this.charset = charset;
		this.timeout = timeout;
		this.settings = settings;
	}

	public String getCharset()
	{
		return charset;
	}
}
