package EldaVan;

/**
 * Makes the requests of the Talkdesk REST API: the API host of each Region, and requests with the
 * bearer token of the connection (see OAuthClient). The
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

	/**
	 * The URL, at BaseURL when it is set.
	 */
	static String atBaseUrl(ConnectionSettings connection, String url) throws ConfigException
	{
		String baseUrl = connection.getSetting("BaseURL");
		if (!StringUtils.isBlank(baseUrl))
		{
			int path = url.indexOf('/', url.indexOf("://") + 3);
			url = baseUrl.trim().replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
		}
		return url;
	}
}
