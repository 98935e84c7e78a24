/*
 * execute opens the connection through RestClient and sends any body set by writeBody. It then
 * reports the headers and the body before it judges the status, so the listener sees the body of
 * an error reply too. close disconnects afterwards.
 */
package EldaVan;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Sends an HTTP request through the JDK and reports its reply to the listener: each header
 * (onHeader), then the body in blocks on channel 1 (onBlock). A failure to connect or read, and a
 * reply status from 400 ("HTTP protocol error. 401 Unauthorized."), is an HTTP error without a
 * code, for the client to classify.
 */
public class RequestSender
{
	private final ConnectionParams params;
	private HttpEvents listener;
	private byte[] body;
	private HttpURLConnection http;
	private int status;

	public RequestSender(ConnectionParams params)
	{
		this.params = params;
	}

	public void setListener(HttpEvents listener)
	{
		this.listener = listener;
	}

	/**
	 * The body to send, of the parameters' media type.
	 */
	public void writeBody(String body) throws ConfigException
	{
		// Encoded in the parameters' charset; a charset name Java does not support makes
		// Charset.forName throw.
		this.body = body.getBytes(Charset.forName(params.getCharset()));
	}

	public int getStatus()
	{
		return status;
	}

	public void execute(String method) throws ConfigException
	{
		String reason;
		try
		{
			http = RestClient.open(params.settings, params.url);
			// params.timeout is in seconds and bounds both the connect and each read.
			http.setConnectTimeout(params.timeout * 1000);
			http.setReadTimeout(params.timeout * 1000);
			http.setRequestMethod(method);
			if (body != null)
			{
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type", params.contentType);
				http.getOutputStream().write(body);
			}
			status = http.getResponseCode();
			reason = http.getResponseMessage();
			for (Map.Entry<String, List<String>> header : http.getHeaderFields().entrySet())
			{
				// HttpURLConnection keeps the status line under a null key; it is skipped, so the
				// listener gets only named headers.
				for (String value : header.getKey() == null ? Arrays.<String>asList() : header.getValue())
				{
					listener.onHeader(header.getKey(), value);
				}
			}
			// Replies from 400 up are read from the error stream, which may be null, and the loop
			// guards against that.
			InputStream in = status >= 400 ? http.getErrorStream() : http.getInputStream();
			byte[] block = new byte[4096];
			long seq = 0;
			for (int n; in != null && (n = in.read(block)) > 0;)
			{
				// Each block is copied to exactly n bytes in an array of its own, and seq counts
				// 0, 1, 2 and so on.
				listener.onBlock(1, seq++, 0, Arrays.copyOf(block, n));
			}
		}
		catch (IOException e)
		{
			throw ErrorFactory.wrap(e, new ErrorRecord(ErrorCategory.HTTP, StringUtils.exceptionMessage(e)));
		}
		// Thrown only after the whole error body has reached the listener.
		if (status >= 400)
		{
			throw ErrorFactory.create(new ErrorRecord(ErrorCategory.HTTP, "HTTP protocol error. " + status + " " + reason + "."));
		}
	}

	public void close()
	{
		if (http != null)
		{
			http.disconnect();
		}
	}
}
