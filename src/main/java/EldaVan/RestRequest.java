/*
 * Sends one HTTP request through RestClient.open and returns the reply body as a string. execute
 * sets the timeouts, the Accept type and the bearer token from OAuthClient, plus a JSON payload
 * when setMethod gave a body. It then reads the status and the body, taking the error stream from
 * 400 on. A 401 may renew the token and resend once, tracked by renewed; other failures become
 * driver errors. Call setMethod and setRedirectLimit before execute; getStatus means something
 * only after it.
 */
package EldaVan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * A request of the Talkdesk API (a GET, or a POST with a JSON body) with the connection's bearer
 * token (OAuthAccessToken, got or renewed as InitiateOAuth asks). A reply of 401 to a token is sent
 * again once with a new token when OAuthClient can get one; else it is the driver's authentication
 * error (262147); any other status from 400 is an HTTP error
 * with the reply's message. The connection's Timeout (seconds, default 60, 0 for none) limits
 * connecting and reading.
 */
public class RestRequest
{
	private final ConnectionSettings connection;
	private final String url;
	private final String mediaType;
	/**
	 * The request is a GET without a body until setMethod changes it; content stays null when
	 * there is no body.
	 */
	private String method = "GET";
	private String content;
	private boolean followRedirects = true;
	private int status;
	/**
	 * Set after one renewal so that a second 401 is reported rather than renewed again. It is
	 * never reset.
	 */
	private boolean renewed;

	public RestRequest(ConnectionSettings connection, String url, String mediaType)
	{
		this.connection = connection;
		this.url = url;
		this.mediaType = mediaType;
	}

	/**
	 * Sends the request with the method and, unless null, the JSON body.
	 */
	public void setMethod(String method, String body)
	{
		this.method = method;
		this.content = body;
	}

	/**
	 * With 0, a redirect is not followed: its own reply is read.
	 */
	public void setRedirectLimit(int limit)
	{
		// Only whether the limit is positive is kept; any positive value simply lets
		// HttpURLConnection follow redirects.
		followRedirects = limit > 0;
	}

	/**
	 * The HTTP status of the reply, once sent.
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * Sends the request and returns the body of the reply.
	 */
	public String execute() throws ConfigException
	{
		connection.log(3, LogCategory.EXECUTE, method + " " + url);
		String body;
		String reason;
		String token;
		try
		{
			HttpURLConnection http = RestClient.open(connection, url);
			// Timeout is in seconds, and a negative value is clamped to 0, which HttpURLConnection
			// treats as no limit. Example: the default 60 gives 60000 ms for both connecting and
			// reading.
			int timeout = connection.getInt("Timeout", 60) * 1000;
			http.setConnectTimeout(Math.max(timeout, 0));
			http.setReadTimeout(Math.max(timeout, 0));
			http.setRequestProperty("Accept", mediaType);
			// The token is fetched on every send, so the resend after a renewal carries the new
			// token.
			token = OAuthClient.accessToken(connection);
			if (!StringUtils.isBlank(token))
			{
				http.setRequestProperty("Authorization", "Bearer " + token.trim());
			}
			http.setInstanceFollowRedirects(followRedirects);
			http.setRequestMethod(method);
			if (content != null)
			{
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type", "application/json");
				http.getOutputStream().write(content.getBytes(StandardCharsets.UTF_8));
			}
			// getResponseCode sends the request. From 400 on, the body comes from the error
			// stream.
			status = http.getResponseCode();
			reason = http.getResponseMessage();
			body = read(status >= 400 ? http.getErrorStream() : http.getInputStream());
		}
		catch (IOException e)
		{
			throw ErrorFactory.wrap(e, new ErrorRecord(ErrorCategory.HTTP, "Could not read " + url + ": " + StringUtils.exceptionMessage(e)));
		}
		if (status < 400)
		{
			return body;
		}
		// Renewal needs an unrenewed request, a token that was actually sent and OAuthClient.renew
		// returning true. The retry is a recursive execute with the same settings, and a 401 on
		// the retry falls through because renewed is set.
		if (status == 401 && !renewed && !StringUtils.isBlank(token) && OAuthClient.renew(connection))
		{
			renewed = true;
			return execute();
		}
		// Example: a 404 with reason Not Found and body {"message":"No such call"} gives "HTTP
		// protocol error. 404 Not Found. No such call"; a body that is not JSON is appended
		// trimmed.
		String message = "HTTP protocol error. " + status + " " + StringUtils.orDefault(reason, "") + ".";
		try
		{
			com.google.gson.JsonElement reply = com.google.gson.JsonParser.parseString(body);
			if (reply.isJsonObject() && reply.getAsJsonObject().has("message"))
			{
				message += " " + reply.getAsJsonObject().get("message").getAsString();
			}
		}
		catch (RuntimeException notJson)
		{
			message += StringUtils.isBlank(body) ? "" : " " + body.trim();
		}
		// Only 401 gets the authentication error code; every other status from 400 up is an HTTP
		// error.
		throw ErrorFactory.create(status == 401 ? new ErrorRecord(262147, message) : new ErrorRecord(ErrorCategory.HTTP, message));
	}

	private static String read(InputStream in) throws IOException
	{
		// getErrorStream can return null when the reply has no body, so that case reads as an
		// empty string.
		if (in == null)
		{
			return "";
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
			{
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}
}
