/*
 * Gets and renews the bearer token of a connection and runs the interactive sign-in. accessToken
 * uses the InitiateOAuth mode to choose the token on the connection, the one kept in the settings
 * file, or a fresh one from renew. renew and signIn both post a form to the token endpoint through
 * grant, and keep writes the reply onto the connection and into the settings file, which load
 * reads back. The four KEPT settings are the state these steps share, so the connection and the
 * file carry the same names.
 */
package EldaVan;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The OAuth tokens of a connection, from the account's endpoints
 * (https://AccountName.talkdeskid.com/oauth/authorize and /oauth/token in the US; at BaseURL when
 * it is set). InitiateOAuth says how the bearer token is had: OFF sends OAuthAccessToken as given;
 * REFRESH, without OAuthAccessToken, reads the token kept in the OAuthSettingsLocation file, and
 * asks for a new one when it has expired (OAuthExpiresIn seconds after OAuthTokenTimestamp, epoch
 * milliseconds) or a request with it gets a 401; GETANDREFRESH (the default) also gets one when
 * there is none. A new token comes from the refresh_token grant when a refresh token is kept, else
 * from the client credentials (OAuthClientId, OAuthClientSecret, Scope); the connection keeps it
 * with its refresh token, expiry and time stamp, and so does the OAuthSettingsLocation file.
 */
public class OAuthClient
{
	/**
	 * keep writes these settings to the file and load reads them back; a name added here is
	 * carried by both.
	 */
	private static final List<String> KEPT = Arrays.asList("OAuthAccessToken", "OAuthRefreshToken", "OAuthExpiresIn", "OAuthTokenTimestamp");

	/**
	 * The bearer token to send, got or renewed as InitiateOAuth says; null or blank when there is
	 * none.
	 */
	public static String accessToken(ConnectionSettings connection) throws ConfigException
	{
		// mode() runs first, so a bad InitiateOAuth value fails before any file or network access.
		String mode = mode(connection);
		String token = connection.getString("OAuthAccessToken");
		if (!"OFF".equals(mode) && StringUtils.isBlank(token))
		{
			// The file is read only when the connection has no token. load then overwrites all
			// four kept settings with the file's values, and missing ones become "".
			token = load(connection);
		}
		// OFF returns the token as given. With no token, only GETANDREFRESH goes on to ask for
		// one, and REFRESH returns the blank token. With a token, it is reused until expired()
		// says otherwise.
		if ("OFF".equals(mode) || (StringUtils.isBlank(token) ? !"GETANDREFRESH".equals(mode) : !expired(connection)))
		{
			return token;
		}
		// renew returns false when there is no refresh token and no client id; the unchanged,
		// possibly blank, token on the connection is then returned.
		renew(connection);
		return connection.getString("OAuthAccessToken");
	}

	/**
	 * Asks for a new token, with the refresh token kept, else with the client credentials; false
	 * when InitiateOAuth is OFF or the connection has neither.
	 */
	public static boolean renew(ConnectionSettings connection) throws ConfigException
	{
		String refresh = connection.getString("OAuthRefreshToken");
		String scope = connection.getString("Scope");
		// && binds tighter than ||, so this gives up when the mode is OFF, or when both the
		// refresh token and the client id are blank.
		if ("OFF".equals(mode(connection)) || StringUtils.isBlank(refresh) && StringUtils.isBlank(connection.getString("OAuthClientId")))
		{
			return false;
		}
		// A kept refresh token takes precedence, and Scope is sent only with the
		// client_credentials grant. keep stores the reply, so the new token is on the connection
		// when this returns true.
		keep(connection, grant(connection, !StringUtils.isBlank(refresh) ? "grant_type=refresh_token&refresh_token=" + StringUtils.urlEncode(refresh)
			: "grant_type=client_credentials" + (StringUtils.isBlank(scope) ? "" : "&scope=" + StringUtils.urlEncode(scope))));
		return true;
	}

	/**
	 * GetOAuthAccessToken: with AuthMode WEB, exchanges the Verifier (the code the authorization
	 * page sent to CallbackUrl) for a token (authorization_code grant, CallbackUrl as
	 * redirect_uri); with APP (the default), listens on CallbackUrl (a local address; without one,
	 * a free port of 127.0.0.1), opens the authorization page with the Scope and State in the
	 * desktop browser and writes its URL to the log, takes the code that comes back with the same
	 * State and exchanges it the same way. The row holds OAuthAccessToken, OAuthRefreshToken and
	 * ExpiresIn (-1 when the token does not expire); with GETANDREFRESH the connection keeps them.
	 */
	public static List<Object[]> signIn(ConnectionSettings connection, PropertyList inputs, ColumnMeta[] outputs) throws Exception
	{
		String callback = ProviderOperationCaller.input(inputs, "CallbackUrl");
		String code = ProviderOperationCaller.input(inputs, "Verifier");
		if (!"WEB".equalsIgnoreCase(ProviderOperationCaller.input(inputs, "AuthMode")))
		{
			// Without a CallbackUrl the listener binds port 0 of the loopback address, so the
			// system picks a free port. A callback URL without a port listens on 80.
			URI uri = new URI(StringUtils.orDefault(callback, "http://127.0.0.1:0/"));
			try (ServerSocket server = new ServerSocket(uri.getPort() < 0 ? 80 : uri.getPort(), 5, InetAddress.getByName(uri.getHost())))
			{
				// The callback is rebuilt from the port actually bound, so redirect_uri names the
				// listener's real port. The server socket closes once the code has come back or
				// the wait fails.
				callback = StringUtils.orDefault(callback, "http://127.0.0.1:" + server.getLocalPort());
				code = authorize(connection, server, callback, ProviderOperationCaller.input(inputs, "Scope"),
					ProviderOperationCaller.input(inputs, "State"));
			}
		}
		// In APP mode authorize returns only a non-null code, so this check catches only WEB
		// without a Verifier.
		if (StringUtils.isBlank(code))
		{
			throw SqlException.create(ErrorCategory.OAUTH, "AuthMode WEB needs the Verifier, the code the authorization page sent to the CallbackUrl.");
		}
		// redirect_uri is left out only when WEB mode had no CallbackUrl.
		JsonObject reply = grant(connection, "grant_type=authorization_code&code=" + StringUtils.urlEncode(code)
			+ (callback == null ? "" : "&redirect_uri=" + StringUtils.urlEncode(callback)));
		// With REFRESH the tokens are returned in the row without being stored on the connection.
		if ("GETANDREFRESH".equals(mode(connection)))
		{
			keep(connection, reply);
		}
		Object[] row = new Object[outputs.length];
		for (int i = 0; i < outputs.length; i++)
		{
			String name = outputs[i].getName();
			// Columns are matched by name, ignoring case. ExpiresIn gets expires_in or "-1",
			// OAuthAccessToken gets access_token, and every other column gets refresh_token.
			row[i] = "ExpiresIn".equalsIgnoreCase(name) ? StringUtils.orDefault(member(reply, "expires_in"), "-1")
				: member(reply, "OAuthAccessToken".equalsIgnoreCase(name) ? "access_token" : "refresh_token");
		}
		return Collections.singletonList(row);
	}

	/**
	 * Sends the user to the authorization page and waits, as long as the Timeout, for the code that
	 * comes back to the callback.
	 */
	private static String authorize(ConnectionSettings connection, ServerSocket server, String callback, String scope, String state)
		throws Exception
	{
		// client_id is sent even when blank, and state is added only when it is not null.
		String url = endpoint(connection, "/oauth/authorize") + "?response_type=code&client_id="
			+ StringUtils.urlEncode(StringUtils.orDefault(connection.getString("OAuthClientId"), "")) + "&redirect_uri=" + StringUtils.urlEncode(callback)
			+ (StringUtils.isBlank(scope) ? "" : "&scope=" + StringUtils.urlEncode(scope)) + (state == null ? "" : "&state=" + StringUtils.urlEncode(state));
		// The URL goes to the log first, so it can be opened by hand when no browser starts.
		connection.log(1, LogCategory.COMMENTS, "Sign in at " + url);
		try
		{
			// A missing or failing desktop browser is only logged, and the wait below still runs.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(url));
			}
		}
		catch (Exception noBrowser)
		{
			connection.log(2, LogCategory.COMMENTS, "No browser opened: " + StringUtils.exceptionMessage(noBrowser));
		}
		// Timeout is in seconds, so 60 gives 60000 ms per accept. A Timeout of 0 or less gives 0,
		// which ServerSocket treats as waiting without limit. Otherwise accept throws
		// SocketTimeoutException when no request comes in time.
		server.setSoTimeout(Math.max(connection.getInt("Timeout", 60) * 1000, 0));
		// Each browser connection is answered and closed. A request without code or error gets a
		// 404, and the loop waits for the next one.
		while (true)
		{
			try (Socket browser = server.accept())
			{
				String line = new BufferedReader(new InputStreamReader(browser.getInputStream(), StandardCharsets.UTF_8)).readLine();
				// Only the first request line is read. Its second word is the request target,
				// whose raw query holds the parameters, and a line with fewer than two words gives
				// an empty query.
				String query = line == null || line.split(" ").length < 2 ? "" : StringUtils.orDefault(new URI(line.split(" ")[1]).getRawQuery(), "");
				String code = parameter(query, "code"), error = parameter(query, "error");
				boolean answered = code != null || error != null;
				// The reply is written before the checks, so the browser shows a page even when
				// the sign-in fails.
				byte[] page = (answered ? "The sign-in is over: this window may be closed." : "Not found").getBytes(StandardCharsets.UTF_8);
				OutputStream out = browser.getOutputStream();
				out.write(((answered ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
					+ page.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(page);
				out.flush();
				// An error parameter always fails, and so does a code whose state differs from the
				// one sent.
				if (error != null || answered && !StringUtils.isEqual(state, parameter(query, "state")))
				{
					throw SqlException.create(ErrorCategory.OAUTH, "The sign-in did not give a code: {0}", error != null ? error : "the state came back changed");
				}
				if (code != null)
				{
					return code;
				}
			}
		}
	}

	/**
	 * The InitiateOAuth setting: OFF, REFRESH or GETANDREFRESH (the default).
	 */
	private static String mode(ConnectionSettings connection) throws ConfigException
	{
		// Case and surrounding spaces are ignored, so " refresh " gives REFRESH, and a blank or
		// missing setting gives GETANDREFRESH.
		String mode = StringUtils.orDefault(connection.getString("InitiateOAuth"), "").trim().toUpperCase();
		mode = mode.length() == 0 ? "GETANDREFRESH" : mode;
		if (!Arrays.asList("OFF", "REFRESH", "GETANDREFRESH").contains(mode))
		{
			throw ErrorFactory.create(new ErrorRecord(ErrorCategory.OAUTH, "InitiateOAuth must be OFF, REFRESH or GETANDREFRESH, not "
				+ connection.getString("InitiateOAuth") + "."));
		}
		return mode;
	}

	private static boolean expired(ConnectionSettings connection)
	{
		long expiresIn = StringUtils.toLong(connection.getString("OAuthExpiresIn"), -1);
		long issued = StringUtils.toLong(connection.getString("OAuthTokenTimestamp"), -1);
		// Both values must be present and not negative; otherwise the token counts as not expired.
		// Example: issued at 1000000 with expiresIn 3600, the token has expired from 1000000 +
		// 3600000 = 4600000 ms on.
		return expiresIn >= 0 && issued >= 0 && System.currentTimeMillis() >= issued + expiresIn * 1000;
	}

	/**
	 * The reply of the token endpoint to the grant, sent with the client credentials; an error
	 * reply gives its error ("invalid_grant", ...) in the message.
	 */
	private static JsonObject grant(ConnectionSettings connection, String form) throws ConfigException
	{
		String url = endpoint(connection, "/oauth/token");
		// The listener collects only the text of the response, and every other callback is
		// ignored.
		final StringBuilder reply = new StringBuilder();
		HttpRequestClient client = new HttpRequestClient(new ConnectionParams(url,
			"application/x-www-form-urlencoded", "UTF-8", connection.getInt("Timeout", 60), connection), new ResponseListener()
		{
			public void onNotice(int number, String text) { }
			public void onNamed(String text, int number, String data) { }
			public void onWarning(int number, String text) { }
			public void onError(int number, String text) { }
			public void onCount(String text, int number) { }
			public void onDetail(int number, String text, String data) { }
			public void onRecord(String text, int number, String text1, int number1, String text2, int[] numbers) { }
			public void onRecord(String text, int number, String text1, int number1, String text2) { }
			public void onRecord(String text, int number, String text1, int number1, String text2, int number2, int number3) { }
			public void onData(byte[] bytes, String text, String text1, String text2, boolean[] booleans) { }
			public void onText(String text) { reply.append(text); }
		});
		// The client credentials go in the form body after the grant's own fields, blank when not
		// set.
		client.writeBody(form + "&client_id=" + StringUtils.urlEncode(StringUtils.orDefault(connection.getString("OAuthClientId"), ""))
			+ "&client_secret=" + StringUtils.urlEncode(StringUtils.orDefault(connection.getString("OAuthClientSecret"), "")));
		connection.log(3, LogCategory.EXECUTE, "POST " + url);
		JsonObject json;
		try
		{
			client.post();
			json = JsonParser.parseString(reply.toString()).getAsJsonObject();
		}
		catch (ConfigException e)
		{
			// On a failed post the reply body may hold a JSON error. Its error member is added to
			// the message, and the failure's code is kept. A body that is no JSON leaves the
			// failure as it was.
			String error = null;
			try
			{
				error = member(JsonParser.parseString(reply.toString()).getAsJsonObject(), "error");
			}
			catch (RuntimeException notJson)
			{
			}
			throw error == null ? e : ErrorFactory.wrap(e, new ErrorRecord(StringUtils.toInt(e.getErrorCode(), 0), e.getMessage() + " " + error));
		}
		catch (RuntimeException e)
		{
			// Reached when the reply is no JSON object; the text received goes into the message.
			throw ErrorFactory.wrap(e, new ErrorRecord(ErrorCategory.OAUTH, "The token endpoint gave no access_token: " + reply));
		}
		// A JSON reply without access_token, or with it null, is also a failure.
		if (member(json, "access_token") == null)
		{
			throw ErrorFactory.create(new ErrorRecord(ErrorCategory.OAUTH, "The token endpoint gave no access_token: " + reply));
		}
		return json;
	}

	/**
	 * Keeps the token of a reply of the token endpoint on the connection, with its refresh token
	 * (the one before when the reply has none), expiry and time stamp, and writes them to the
	 * OAuthSettingsLocation file.
	 */
	private static void keep(ConnectionSettings connection, JsonObject reply) throws ConfigException
	{
		// Values are stored as text, so a numeric expires_in of 3600 becomes "3600".
		connection.set("OAuthAccessToken", member(reply, "access_token"));
		// A reply without refresh_token keeps the refresh token the connection had, so later
		// renewals can still use it.
		connection.set("OAuthRefreshToken", StringUtils.orDefault(member(reply, "refresh_token"),
			StringUtils.orDefault(connection.getString("OAuthRefreshToken"), "")));
		// Without expires_in the value is stored blank, which expired() reads as never expiring.
		connection.set("OAuthExpiresIn", StringUtils.orDefault(member(reply, "expires_in"), ""));
		// The time stamp is taken when the reply is kept, not when the token was asked for.
		connection.set("OAuthTokenTimestamp", String.valueOf(System.currentTimeMillis()));
		// With no file the tokens live on the connection only.
		File file = settingsFile(connection);
		if (file == null)
		{
			return;
		}
		Properties kept = new Properties();
		for (String name : KEPT)
		{
			kept.setProperty(name, connection.getString(name));
		}
		try
		{
			// Missing parent folders are created so the first save succeeds, and the file is
			// rewritten whole each time.
			if (file.getAbsoluteFile().getParentFile() != null)
			{
				file.getAbsoluteFile().getParentFile().mkdirs();
			}
			try (OutputStream out = new FileOutputStream(file))
			{
				kept.store(out, "OAuth settings");
			}
		}
		catch (IOException e)
		{
			throw ErrorFactory.wrap(e, new ErrorRecord(ErrorCategory.OAUTH, "Could not write the OAuth settings to " + file + ": "
				+ StringUtils.exceptionMessage(e)));
		}
	}

	/**
	 * Sets the connection's token, refresh token, expiry and time stamp from the
	 * OAuthSettingsLocation file, when there is one, and returns the token.
	 */
	private static String load(ConnectionSettings connection) throws ConfigException
	{
		File file = settingsFile(connection);
		// No setting, an unset variable or a missing file leaves the connection untouched and
		// gives null.
		if (file == null || !file.isFile())
		{
			return null;
		}
		Properties kept = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			kept.load(in);
		}
		catch (IOException e)
		{
			throw ErrorFactory.wrap(e, new ErrorRecord(ErrorCategory.OAUTH, "Could not read the OAuth settings in " + file + ": "
				+ StringUtils.exceptionMessage(e)));
		}
		for (String name : KEPT)
		{
			// Names missing from the file become "", which also blanks what the connection had.
			connection.set(name, kept.getProperty(name, ""));
		}
		return connection.getString("OAuthAccessToken");
	}

	/**
	 * The OAuthSettingsLocation file, its %NAME% parts taken from the environment and its
	 * backslashes the path separator, as TableCache's default location; null when the
	 * setting is blank or names a variable that is not set (as the default's %APPDATA% outside
	 * Windows), when the tokens are kept on the connection only.
	 */
	private static File settingsFile(ConnectionSettings connection)
	{
		String location = StringUtils.orDefault(connection.getString("OAuthSettingsLocation"), "");
		// Example: "%APPDATA%\x\oauth.txt" with APPDATA set to /data gives /data/x/oauth.txt where
		// the separator is '/'. The replacement runs on the whole path, so backslashes that come
		// from the values are replaced too.
		Matcher variable = Pattern.compile("%([^%]+)%").matcher(location);
		StringBuffer path = new StringBuffer();
		while (variable.find())
		{
			String value = System.getenv(variable.group(1));
			if (value == null)
			{
				return null;
			}
			// quoteReplacement keeps $ and \ in the value literal, not read as group references.
			variable.appendReplacement(path, Matcher.quoteReplacement(value));
		}
		variable.appendTail(path);
		return StringUtils.isBlank(path.toString()) ? null : new File(File.separatorChar == '/' ? path.toString().replace('\\', '/') : path.toString());
	}

	/**
	 * The account's endpoint at the path: https://AccountName.talkdeskid.com in the US (the
	 * Region's API host with talkdeskid for api.talkdeskapp), at BaseURL when it is set.
	 */
	private static String endpoint(ConnectionSettings connection, String path) throws ConfigException
	{
		// The Region's API base URL has its API host part swapped for one built from AccountName
		// before the path is added and RestClient.atBaseUrl is applied.
		return RestClient.atBaseUrl(connection, RestClient.getBaseUrl(connection.getString("Region"))
			.replace("api.talkdeskapp", connection.getString("AccountName") + ".talkdeskid") + path);
	}

	private static String member(JsonObject json, String name)
	{
		JsonElement value = json.get(name);
		// A missing member and a JSON null both give null, and numbers and booleans come back as
		// their text.
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static String parameter(String query, String name) throws IOException
	{
		// Only the first pair whose name matches exactly is used: "code" does not match "codex=1",
		// and "state=" gives "" rather than null.
		for (String pair : query.split("&"))
		{
			if (pair.startsWith(name + "="))
			{
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}
}
