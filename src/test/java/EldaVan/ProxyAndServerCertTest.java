/*
 * Checks how the driver routes API requests through an HTTP proxy and how it checks an https
 * server's certificate. Three servers start once for the class, each on a system-chosen port: a
 * plain HTTP API stub, an https API stub, and a proxy stub that requires a user name and password.
 * The rows helper opens a fresh connection from the given Properties for every call and returns
 * the rows of one fixed query as text. The proxy records each request line in its requests list,
 * which is shared across tests, so a check on it depends on which earlier calls went through the
 * proxy.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** API requests through the HTTP proxy stand-in, and to the https API stand-in with SSLServerCert. */
class ProxyAndServerCertTest {

	private static final String USER = "SELECT Id, Name FROM Users WHERE Id = 'u002'";
	private static TalkdeskApiStub api, https;
	private static HttpProxyStub proxy;
	private static int apiPort, httpsPort, proxyPort;

	@BeforeAll
	static void start() throws Exception {
		api = new TalkdeskApiStub(new File("stubs/data"), "token");
		apiPort = api.start(0);
		https = new TalkdeskApiStub(new File("stubs/data"), "token");
		httpsPort = https.startHttps(0);
		proxy = new HttpProxyStub("ann", "secret");
		proxyPort = proxy.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		api.stop();
		https.stop();
		proxy.stop();
	}

	private static String rows(String baseUrl, Properties settings) throws SQLException {
		// putIfAbsent keeps any token the caller set, including an empty one, which makes the
		// driver fetch a token with OAuthClientId and OAuthClientSecret.
		settings.putIfAbsent("OAuthAccessToken", "token");
		try (Connection c = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;Other=\"BaseURL=" + baseUrl + "\"", settings)) {
			return JdbcStatementTest.rows(c, USER).toString();
		}
	}

	/**
	 * Reads the arguments as name, value, name, value; an odd count throws
	 * ArrayIndexOutOfBoundsException when the last name has no value.
	 */
	private static Properties settings(String... nameValues) {
		Properties p = new Properties();
		for (int i = 0; i < nameValues.length; i += 2) {
			p.setProperty(nameValues[i], nameValues[i + 1]);
		}
		return p;
	}

	@Test
	void queriesAndTheTokenRequestGoThroughTheProxyForwardedOrTunnelledAndAWrongPasswordGetsItsRefusal() throws Exception {
		String at = String.valueOf(proxyPort);
		// The empty OAuthAccessToken overrides the default in rows, so the driver first posts to
		// /oauth/token, and both that request and the query pass through the proxy.
		assertEquals("[[u002, Ben Carter]]", rows("http://127.0.0.1:" + apiPort, settings("ProxyServer", "127.0.0.1", "ProxyPort", at,
			"ProxyUser", "ann", "ProxyPassword", "secret", "OAuthClientId", "stub-client", "OAuthClientSecret", "stub-secret", "OAuthAccessToken", "")));
		// For https the proxy sees only a CONNECT tunnel, and SSLServerCert set to * lets the
		// stub's certificate through.
		assertEquals("[[u002, Ben Carter]]", rows("https://127.0.0.1:" + httpsPort,
			settings("ProxyServer", "127.0.0.1", "ProxyPort", at, "ProxyUser", "ann", "ProxyPassword", "secret", "SSLServerCert", "*")));
		// Plain HTTP requests reach the proxy with absolute URLs, while https reaches it as
		// CONNECT host:port, giving exactly these three lines in order.
		assertEquals(Arrays.asList("POST http://127.0.0.1:" + apiPort + "/oauth/token", "GET http://127.0.0.1:" + apiPort + "/users/u002",
			"CONNECT 127.0.0.1:" + httpsPort), proxy.requests);
		// With the wrong proxy password, the proxy's 407 refusal is carried into the SQLException
		// message.
		SQLException e = assertThrows(SQLException.class, () -> rows("http://127.0.0.1:" + apiPort,
			settings("ProxyServer", "127.0.0.1", "ProxyPort", at, "ProxyUser", "ann", "ProxyPassword", "wrong")));
		assertTrue(e.getMessage().contains("407 Proxy Authentication Required"), e.getMessage());
		// A listening socket that nobody reads accepts the TCP connection but never replies to the
		// CONNECT.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// a proxy that never answers the CONNECT is waited for as long as the Timeout
			e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(SQLException.class, () -> rows("https://127.0.0.1:" + httpsPort,
				settings("ProxyServer", "127.0.0.1", "ProxyPort", String.valueOf(silent.getLocalPort()), "ProxyUser", "ann", "SSLServerCert", "*", "Timeout", "1"))));
			// The wait ends as a timed out error, not a hang that would trip the ten-second limit.
			assertTrue(e.getMessage().contains("timed out"), e.getMessage());
		}
		// A host among the ProxyExceptions is reached directly.
		proxy.requests.clear();
		rows("http://127.0.0.1:" + apiPort, settings("ProxyServer", "127.0.0.1", "ProxyPort", at, "ProxyExceptions", "example.com; 127.0.0.1"));
		assertEquals(Arrays.asList(), proxy.requests);
	}

	@Test
	void theJvmProxyIsNotUsedUnlessProxyAutoDetectAsksForItAndNotForAProxyException() throws Exception {
		// System properties are JVM-wide, so a clone is saved here and restored in finally, which
		// keeps later tests from being routed to the proxy.
		Properties saved = (Properties) System.getProperties().clone();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxyPort));
		System.setProperty("http.nonProxyHosts", ""); // empty: the JDK adds no loopback exemption
		try {
			proxy.requests.clear();
			// With no proxy settings the driver ignores the JVM proxy properties and connects
			// directly.
			assertEquals("[[u002, Ben Carter]]", rows("http://127.0.0.1:" + apiPort, new Properties()));
			assertEquals("[[u002, Ben Carter]]", rows("http://127.0.0.1:" + apiPort, settings("ProxyAutoDetect", "True", "ProxyExceptions", "127.0.0.1")));
			assertEquals(Arrays.asList(), proxy.requests);
		} finally {
			System.setProperties(saved);
		}
	}

	@Test
	void theHttpsStandInIsReadWithItsCertificateInSslServerCertAndRefusedWithout() throws Exception {
		// Giving the stub's own certificate as SSLServerCert makes the connection accept it; with
		// no setting, the default trust check rejects it with a PKIX error.
		assertEquals("[[u002, Ben Carter]]", rows("https://127.0.0.1:" + httpsPort, settings("SSLServerCert", https.certificate())));
		SQLException e = assertThrows(SQLException.class, () -> rows("https://127.0.0.1:" + httpsPort, new Properties()));
		assertTrue(e.getMessage().contains("PKIX"), e.getMessage());
	}
}
