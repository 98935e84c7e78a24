package EldaVan;

/**
 * Where and how an HTTP request is sent: the URL, the media type of a body, the charset a reply is
 * read in until it names its own, and the timeout in seconds (0 for none).
 */
public class ConnectionParams
{
	final String url;
	final String contentType;
	private final String charset;
	final int timeout;

	public ConnectionParams(String url, String contentType, String charset, int timeout)
	{
		this.url = url;
		this.contentType = contentType;
		this.charset = charset;
		this.timeout = timeout;
	}

	public String getCharset()
	{
		return charset;
	}
}
