package EldaVan;

/**
 * Makes the requests of the Talkdesk REST API: the API host of each Region, and requests with the
 * bearer token of the connection (OAuthAccessToken, or one got with the client credentials). The
 * Other setting's BaseURL entry, as in Other="BaseURL=http://127.0.0.1:8089", sends every request
 * to that address instead of the Talkdesk host.
 */
public class RestClient
{
	/**
	 * The API host of a Region (US when not set or unknown).
	 */
	public static String getBaseUrl(String region)
	{
		String r = region == null ? "" : region.trim().toUpperCase();
		return r.equals("EU") ? "https://api.talkdeskapp.eu"
			: r.equals("CA") ? "https://api.talkdeskappca.com"
			: r.equals("AU") ? "https://api.talkdeskapp.com.au"
			: r.equals("UK") ? "https://api.talkdeskapp.co.uk"
			: r.equals("FEDRAMP") ? "https://api.talkdeskappgov.com"
			: "https://api.talkdeskapp.com";
	}

	/**
	 * A request (a GET unless set otherwise) of the URL that accepts the media type, sent to BaseURL
	 * when it is set.
	 */
	public static RestRequest createRequest(ConnectionSettings connection, String url, String mediaType) throws ConfigException
	{
		return new RestRequest(connection, atBaseUrl(connection, url), mediaType);
	}

	private static String atBaseUrl(ConnectionSettings connection, String url) throws ConfigException
	{
		String baseUrl = connection.getSetting("BaseURL");
		if (!StringUtils.isBlank(baseUrl))
		{
			int path = url.indexOf('/', url.indexOf("://") + 3);
			url = baseUrl.trim().replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
		}
		return url;
	}

	/**
	 * The bearer token: OAuthAccessToken; without one, when InitiateOAuth is GETANDREFRESH (the
	 * default) and OAuthClientId is set, the token the account's token endpoint
	 * (https://AccountName.talkdeskid.com/oauth/token in the US) gives for the client credentials
	 * (OAuthClientId, OAuthClientSecret, Scope), which the connection then keeps as its
	 * OAuthAccessToken.
	 */
	public static String accessToken(ConnectionSettings connection) throws ConfigException
	{
		String token = connection.getString("OAuthAccessToken");
		String clientId = connection.getString("OAuthClientId");
		if (!StringUtils.isBlank(token) || StringUtils.isBlank(clientId)
			|| !"GETANDREFRESH".equalsIgnoreCase(StringUtils.orDefault(connection.getString("InitiateOAuth"), "GETANDREFRESH")))
		{
			return token;
		}
		String url = atBaseUrl(connection, getBaseUrl(connection.getString("Region"))
			.replace("api.talkdeskapp", connection.getString("AccountName") + ".talkdeskid") + "/oauth/token");
		String scope = connection.getString("Scope");
		final StringBuilder reply = new StringBuilder();
		HttpRequestClient client = new HttpRequestClient(new ConnectionParams(url,
			"application/x-www-form-urlencoded", "UTF-8", connection.getInt("Timeout", 60)), new ResponseListener()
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
		client.writeBody("grant_type=client_credentials&client_id=" + StringUtils.urlEncode(clientId) + "&client_secret="
			+ StringUtils.urlEncode(StringUtils.orDefault(connection.getString("OAuthClientSecret"), ""))
			+ (StringUtils.isBlank(scope) ? "" : "&scope=" + StringUtils.urlEncode(scope)));
		connection.log(3, LogCategory.EXECUTE, "POST " + url);
		client.post();
		try
		{
			token = com.google.gson.JsonParser.parseString(reply.toString()).getAsJsonObject().get("access_token").getAsString();
		}
		catch (RuntimeException e)
		{
			throw ErrorFactory.wrap(e, new ErrorRecord(ErrorCategory.OAUTH, "The token endpoint gave no access_token: " + reply));
		}
		connection.set("OAuthAccessToken", token);
		return token;
	}
}
