/*
 * Builds the HTTP connections of the REST API. getBaseUrl maps a Region to its API host.
 * createRequest wraps a URL, rewritten by atBaseUrl when BaseURL is set, in a RestRequest. open,
 * called when that request runs, picks a proxy, firewall or direct route and sets up proxy
 * authentication and, for https, the socket factory. Logins for schemes other than basic go into a
 * shared static map, which one JDK default Authenticator, installed on first use, reads from.
 */
package EldaVan;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.HttpsURLConnection;

/**
 * Makes the requests of the Talkdesk REST API: the API host of each Region, and requests with the
 * bearer token of the connection (see OAuthClient). The
 * Other setting's BaseURL entry, as in Other="BaseURL=http://127.0.0.1:8089", sends every request
 * to that address instead of the Talkdesk host.
 */
public class RestClient
{
	/**
	 * Keyed by the proxy's "host:port", the same form the Authenticator builds from the requesting
	 * host and port. Entries are never removed, so the last login set for an address wins.
	 */
	private static final Map<String, PasswordAuthentication> PROXY_LOGINS = new ConcurrentHashMap<String, PasswordAuthentication>();

	/**
	 * The API host of a Region (US when not set or unknown).
	 */
	public static String getBaseUrl(String region)
	{
		// Case and surrounding spaces are ignored, so " eu " picks the same host as "EU"; null and
		// any value not listed fall to the default host.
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

	/**
	 * Opens the connection of a request of the URL as the settings say: through the HTTP proxy at
	 * ProxyServer/ProxyPort (the system's with ProxyAutoDetect) unless the URL's host is one of the
	 * semicolon-separated ProxyExceptions, an https URL through its CONNECT tunnel, ProxyUser and
	 * ProxyPassword sent for ProxyAuthScheme BASIC (the default) and given to the JDK's
	 * authenticator for its other schemes; else through the firewall of FirewallType (TUNNEL, an
	 * HTTP proxy; SOCKS4 or SOCKS5, the JDK's SOCKS client, which falls back from version 5 to 4
	 * when the server answers so) at FirewallServer/FirewallPort (the system's with
	 * FirewallAutoDetect) with FirewallUser/FirewallPassword; else directly. SSLServerCert, for https, names the
	 * server certificate accepted whatever the trust store says (see TunnelSocketFactory).
	 */
	public static HttpURLConnection open(ConnectionSettings connection, String url) throws IOException
	{
		URL target = new URL(url);
		String proxyServer = connection.getString("ProxyServer");
		// FirewallType and ProxyAuthScheme are trimmed and upper-cased before comparison; an unset
		// firewall counts as NONE and an unset scheme as BASIC.
		String firewall = StringUtils.orDefault(connection.getString("FirewallType"), "NONE").trim().toUpperCase();
		String user = connection.getString("ProxyUser"), password = connection.getString("ProxyPassword");
		String scheme = StringUtils.orDefault(connection.getString("ProxyAuthScheme"), "BASIC").trim().toUpperCase();
		Proxy proxy = null;
		// The proxy branch is taken when ProxyAutoDetect is on or ProxyServer is set, and the
		// URL's host is not among the ProxyExceptions (split on semicolons with surrounding
		// spaces). An excepted host does not go direct: it still falls to the firewall branch
		// below when a firewall is configured.
		if ((StringUtils.toBoolean(connection.getString("ProxyAutoDetect"), false) || !StringUtils.isBlank(proxyServer))
			&& !StringUtils.contains(StringUtils.orDefault(connection.getString("ProxyExceptions"), "").trim().split("\\s*;\\s*"), target.getHost(), true))
		{
			// Without a ProxyServer, the route is the system ProxySelector's choice. ProxyPort
			// defaults to 80.
			proxy = StringUtils.isBlank(proxyServer) ? detectProxy(target)
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer.trim(), connection.getInt("ProxyPort", 80)));
		}
		else if (StringUtils.toBoolean(connection.getString("FirewallAutoDetect"), false) || !firewall.equals("NONE"))
		{
			// A firewall type starting with SOCKS gets a SOCKS proxy, and every other type except
			// NONE gets an HTTP proxy; FirewallPort defaults to 0. The firewall's own user and
			// password replace the proxy ones, and the scheme is forced to BASIC.
			proxy = !firewall.equals("NONE") ? new Proxy(firewall.startsWith("SOCKS") ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
				new InetSocketAddress(StringUtils.orDefault(connection.getString("FirewallServer"), "").trim(), connection.getInt("FirewallPort", 0)))
				: detectProxy(target);
			user = connection.getString("FirewallUser");
			password = connection.getString("FirewallPassword");
			scheme = "BASIC";
		}
		// A login is made only for a non-DIRECT proxy with a user name and a scheme other than
		// NONE. Only an HTTP proxy with BASIC gets a prebuilt header: user:password, with an empty
		// password allowed, as UTF-8 then Base64. Every other login, including any SOCKS one, goes
		// to the JDK Authenticator through proxyLogin.
		boolean login = proxy != null && proxy.type() != Proxy.Type.DIRECT && !StringUtils.isBlank(user) && !scheme.equals("NONE");
		String basic = login && proxy.type() == Proxy.Type.HTTP && scheme.equals("BASIC")
			? "Basic " + StringUtils.toBase64((user + ":" + StringUtils.orDefault(password, "")).getBytes(StandardCharsets.UTF_8)) : null;
		if (login && basic == null)
		{
			proxyLogin((InetSocketAddress) proxy.address(), new PasswordAuthentication(user, StringUtils.orDefault(password, "").toCharArray()));
		}
		boolean https = target.getProtocol().equalsIgnoreCase("https");
		// For https with a Basic header, the JDK proxy is bypassed (NO_PROXY) and
		// TunnelSocketFactory opens the CONNECT tunnel to the proxy address itself with that
		// header. For http, the header is set on the request and the proxy is used as is.
		boolean tunnel = https && basic != null;
		HttpURLConnection http = (HttpURLConnection) target.openConnection(proxy == null || tunnel ? Proxy.NO_PROXY : proxy);
		if (basic != null && !tunnel)
		{
			http.setRequestProperty("Proxy-Authorization", basic);
		}
		String serverCert = connection.getString("SSLServerCert");
		// Without a tunnel, the custom factory is used only when SSLServerCert is set, and then
		// gets a null proxy address. It also serves as the hostname verifier, and a failure
		// building it surfaces as an IOException.
		if (https && (tunnel || !StringUtils.isBlank(serverCert)))
		{
			try
			{
				TunnelSocketFactory sockets = new TunnelSocketFactory(tunnel ? (InetSocketAddress) proxy.address() : null, basic, serverCert);
				((HttpsURLConnection) http).setSSLSocketFactory(sockets);
				((HttpsURLConnection) http).setHostnameVerifier(sockets);
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException(e);
			}
		}
		return http;
	}

	private static Proxy detectProxy(URL target) throws IOException
	{
		try
		{
			// Takes the first proxy the default ProxySelector returns for the URL; the selector
			// returns a single DIRECT entry when no proxy applies. With no default selector, the
			// connection goes direct.
			return ProxySelector.getDefault() == null ? Proxy.NO_PROXY : ProxySelector.getDefault().select(target.toURI()).get(0);
		}
		catch (java.net.URISyntaxException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * The user and password the JDK's authenticator gives the proxy at that address.
	 */
	private static synchronized void proxyLogin(InetSocketAddress proxy, PasswordAuthentication login)
	{
		// The Authenticator is installed only while the map is still empty, so once per class
		// load, and it replaces any default Authenticator of the JVM. The method is synchronized
		// so that two first callers do not both install it.
		if (PROXY_LOGINS.isEmpty())
		{
			Authenticator.setDefault(new Authenticator()
			{
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return PROXY_LOGINS.get(getRequestingHost() + ":" + getRequestingPort());
				}
			});
		}
		PROXY_LOGINS.put(proxy.getHostString() + ":" + proxy.getPort(), login);
	}
}
