/*
 * Runs report queries and OAuth token flows of the jdbc:talkdesk driver against ApiStandIn, a
 * local HTTP server registered as a JUnit extension. Each test checks both the rows returned and
 * the requests the driver logged. connect builds every URL with the given port, and rows or tokens
 * clear the shared request list before opening a fresh connection, so each assertion sees only its
 * own statement's traffic. The function given to ApiStandIn strips the scheme, host and port, and
 * any digits after "/r", so job and file requests compare as fixed strings. Tests that need a
 * failing server, a browser or another environment build these themselves.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** The report tables (job, poll, file) and the OAuth token through the API stand-in; the requests sent are read from the log. */
class ReportsAndOAuthTest {

	/**
	 * Static, so one server and one request list serve every test of the class; the helpers clear
	 * that list rather than the tests.
	 */
	@RegisterExtension
	static final ApiStandIn API = new ApiStandIn(m -> m.replaceAll("http://127.0.0.1:\\d+|(?<=/r)\\d+", ""));
	/**
	 * The same list object as API.requests, cleared by rows and tokens before each statement and
	 * read by the assertions afterwards.
	 */
	private static final List<String> requests = API.requests;
	/**
	 * CLIENT holds client credentials that ApiStandIn accepts, and changing the secret gives the
	 * 401 of the credentials test. TOKEN is the logged token request, which the tests count to
	 * tell whether a token was fetched or renewed.
	 */
	private static final String CLIENT = "OAuthClientId=stub-client;OAuthClientSecret=stub-secret", TOKEN = "[EXECUTE] POST /oauth/token";
	/**
	 * A forty-day span, from 2024-03-01 up to 2024-04-10; the first test shows the driver covers
	 * it with two report jobs.
	 */
	private static final String SPAN = " WHERE TimespanFrom >= '2024-03-01' AND TimespanTo < '2024-04-10'";

	private static Connection connect(String settings, int at) throws SQLException {
		// The settings come first so that a prefix such as "novalidation:" lands directly after
		// "jdbc:talkdesk:". BaseURL in Other points the driver at loopback on the given port,
		// which is how a test picks ApiStandIn, its own socket or a closed port.
		return DriverManager.getConnection("jdbc:talkdesk:" + settings + ";AccountName=acme;ReportPollingInterval=0;Verbosity=3;"
			+ "Other=\"BaseURL=http://127.0.0.1:" + at + "\"");
	}

	/**
	 * Each call opens and closes its own connection, so connection-time requests such as a token
	 * exchange are logged into the freshly cleared list too.
	 */
	private static List<List<Object>> rows(String settings, String sql) throws SQLException {
		requests.clear();
		try (Connection c = connect(settings, API.port)) {
			return JdbcStatementTest.rows(c, sql);
		}
	}

	@Test
	void aReportOverFortyDaysIsTwoJobsPolledUntilDoneAndReadFromTheirFiles() throws Exception {
		List<List<Object>> rows = rows("OAuthAccessToken=token", "SELECT * FROM UserStatusReport" + SPAN);
		assertEquals("[u001, 2024-03-01 08:00:00.0, Ana Lima, ana.lima@example.com, Available, 2024-03-01 12:00:00.0, 14400, Yes, t-02, "
			+ "Sales Team, q-sales+q-vip]", rows.get(0).toString());
		// The fourth and fifth rows are u005 then u004, so the rows come back unsorted.
		assertEquals("[u005, u004]", "[" + rows.get(3).get(0) + ", " + rows.get(4).get(0) + "]");
		String post = "[EXECUTE] POST /data/reports/user_status/jobs", job = "[EXECUTE] GET /data/reports/user_status/jobs/r";
		String file = "[EXECUTE] GET /data/reports/user_status/files/r";
		// Both jobs are created before any polling. Each job is then polled twice and its file is
		// read after the second poll, and the first job's file is read before the second job is
		// polled.
		assertEquals(java.util.Arrays.asList(post, post, job, job, file, job, job, file), requests);
	}

	@Test
	void smallPagesAndBatchesOfOneResumeTheSameJobs() throws Exception {
		// The same two jobs are created even with a page size of 2 and one job per batch.
		List<List<Object>> rows = rows("novalidation:OAuthAccessToken=token;PageSize=2;MaxBatchReportJobs=1", "SELECT UserId FROM UserStatusReport" + SPAN);
		assertEquals("[[u001], [u001], [u002], [u005], [u004]]", rows.toString());
		assertEquals(2, requests.stream().filter(r -> r.startsWith("[EXECUTE] POST")).count());
		// The fifth request is the second POST, so with one job per batch the first job is polled
		// and its file read before the second job is created.
		assertTrue(requests.get(4).startsWith("[EXECUTE] POST"), requests.toString());
	}

	@Test
	void theTimezoneMovesTheSpanAndExpandedColumnsGiveARowPerPart() throws Exception {
		// The span bounds are read in the named zone; of the report's rows, only the Away status
		// falls inside those five hours.
		assertEquals("[[Away]]", rows("OAuthAccessToken=token", "SELECT StatusLabel FROM UserStatusReport WHERE TimespanFrom >= '2024-03-01 05:00'"
			+ " AND TimespanTo < '2024-03-01 10:00' AND Timezone = 'America/New_York'").toString());
		// Eva Novak's null Ring Groups gives no row.
		assertEquals("[[u001, q-sales], [u001, q-vip], [u001, q-sales], [u001, q-vip], [u002, q-sales], [u004, q-support], [u004, q-billing]]",
			rows("OAuthAccessToken=token", "SELECT UserId, QueueId FROM UserStatusQueuesReport" + SPAN).toString());
	}

	@Test
	void aColumnTitleWithASlashIsRead() throws Exception {
		assertEquals("[[con-1, Yes, No, Valid]]", rows("OAuthAccessToken=token", "SELECT ContactId, InsideBusinessHours, TransferOut, DataStatus"
			+ " FROM ContactsReport WHERE TimespanFrom >= '2024-03-01' AND TimespanTo < '2024-03-02'").toString());
	}

	@Test
	void theOtherConditionsBesideAPseudoColumnStillFilterTheRows() throws Exception {
		// StatusLabel is not a timespan pseudo-column, yet it still removes rows from the report.
		assertEquals("[[u001, Away]]", rows("OAuthAccessToken=token", "SELECT UserId, StatusLabel FROM UserStatusReport" + SPAN + " AND StatusLabel = 'Away'").toString());
		// The same conditions written in a JOIN's ON clause must filter the report the same way as
		// in a WHERE clause.
		assertEquals("[[Ana Lima, Away]]", rows("OAuthAccessToken=token", "SELECT u.Name, r.StatusLabel FROM Users u JOIN UserStatusReport r"
			+ " ON r.UserId = u.Id AND r.TimespanFrom >= '2024-03-01' AND r.TimespanTo < '2024-04-10' AND r.StatusLabel = 'Away'").toString());
		assertEquals("[[q-support]]", rows("OAuthAccessToken=token", "SELECT Id FROM Queues WHERE PromptIds = 'pr-01' AND MaximumWaitingTime > 300").toString());
		assertEquals("[[u001, Sales], [u002, Sales], [u003, Support]]", rows("OAuthAccessToken=token", "SELECT uq.UserId, q.Name FROM Queues q"
			+ " JOIN UserQueues uq ON uq.QueueId = q.Id AND q.PromptIds = 'pr-01' AND uq.UserId < 'u004' ORDER BY uq.UserId").toString());
		// The OR nested in parentheses still filters the rows: neither Billing nor the short
		// waiting time adds a row here.
		assertEquals("[[q-support]]", rows("OAuthAccessToken=token", "SELECT Id FROM Queues WHERE PromptIds = 'pr-01' AND (MaximumWaitingTime > 300 OR Name = 'Billing')").toString());
		// With OR at the top level a row matching either side is kept; here only q-vip matches.
		assertEquals("[[q-vip]]", rows("OAuthAccessToken=token", "SELECT Id FROM Queues WHERE Name = 'VIP Support' OR PromptIds = 'pr-99'").toString());
	}

	@Test
	void aTimespanNeedsItsOperatorAndAMissingBoundIs31DaysFromTheOther() throws Exception {
		SQLException e = assertThrows(SQLException.class, () -> rows("OAuthAccessToken=token", "SELECT * FROM CallsReport WHERE TimespanFrom = '2024-03-01'"));
		assertEquals(393220, e.getErrorCode());
		assertTrue(requests.isEmpty(), requests.toString());
		// With only the lower bound, the upper one is 31 days later (2024-03-02 to 2024-04-02),
		// which keeps u002 and u005.
		assertEquals("[[u002], [u005]]", rows("OAuthAccessToken=token", "SELECT UserId FROM UserStatusReport WHERE TimespanFrom >= '2024-03-02'").toString());
		// With only the upper bound, the lower one is 31 days earlier (2024-03-06 to 2024-04-06),
		// which keeps only u004.
		assertEquals("[[u004]]", rows("OAuthAccessToken=token", "SELECT UserId FROM UserStatusReport WHERE TimespanTo < '2024-04-06'").toString());
	}

	@Test
	void aTokenFromTheClientCredentialsIsUsedAndABadSecretIsAnAuthenticationError() throws Exception {
		assertEquals("[[u001], [u002]]", rows("OAuthClientId=stub-client;OAuthClientSecret=stub-secret", "SELECT Id FROM Users LIMIT 2").toString());
		assertTrue(requests.contains("[EXECUTE] POST /oauth/token"), requests.toString());
		SQLException e = assertThrows(SQLException.class, () -> rows("OAuthClientId=stub-client;OAuthClientSecret=bad", "SELECT Id FROM Users"));
		// The same error code as an invalid bearer token in RestTablesTest, with the HTTP status
		// at the start of the message.
		assertEquals(262147, e.getErrorCode());
		assertTrue(e.getMessage().startsWith("HTTP protocol error. 401"), e.getMessage());
	}

	@Test
	void aResetConnectionIsAConnectionErrorAndARefusedOneNamesItsCause() throws Exception {
		// Port 0 takes any free port; the server is bound to loopback only and has a backlog of 5.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// Each request (the JDK sends a failed POST twice) is read, then the connection is reset.
			Thread reset = new Thread(() -> {
				// The loop ends when try-with-resources closes the server; accept then throws, and
				// the catch below swallows that.
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						// The driver keeps its side open while waiting for a response, so the read
						// ends by this 300 ms timeout rather than by end of stream.
						s.setSoTimeout(300);
						try {
							while (s.getInputStream().read(new byte[1024]) > 0) { }
						} catch (SocketTimeoutException requestRead) { }
						// Linger on with a timeout of 0 makes the close send a reset instead of a
						// normal close, which gives the "Connection reset" asserted below.
						s.setSoLinger(true, 0);
					} catch (Exception closed) { }
				}
			});
			reset.start();
			// With only a client id and no token, the first request the driver makes meets the
			// resetting socket.
			try (Connection c = connect("OAuthClientId=stub-client", server.getLocalPort())) {
				SQLException e = assertThrows(SQLException.class, () -> JdbcStatementTest.rows(c, "SELECT Id FROM Users"));
				assertEquals(262149, e.getErrorCode());
				assertTrue(e.getMessage().contains("Connection reset"), e.getMessage());
			}
		}
		// Nothing is expected to listen on loopback port 1, so the driver's connect attempt is
		// refused and the message must carry that cause.
		try (Connection c = connect("OAuthClientId=stub-client", 1)) {
			SQLException e = assertThrows(SQLException.class, () -> JdbcStatementTest.rows(c, "SELECT Id FROM Users"));
			assertTrue(e.getMessage().contains("Connection refused"), e.getMessage());
		}
	}

	/** The code the stand-in's authorization page sends to the callback, as a user's sign-in would. */
	private static String code(String callback) throws Exception {
		// The callback goes into the query string unencoded; the tests pass only plain loopback
		// URLs.
		HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + API.port + "/oauth/authorize?response_type=code"
			+ "&client_id=stub-client&redirect_uri=" + callback).openConnection();
		// Redirects are not followed, so the code is read from the Location header instead of
		// being sent to a callback that may not exist.
		page.setInstanceFollowRedirects(false);
		return page.getHeaderField("Location").replaceAll(".*[?&]code=([^&]+).*", "$1");
	}

	/** The row of an EXEC GetOAuthAccessToken. */
	private static List<Object> tokens(String settings, String exec) throws SQLException {
		// The caller fetches any authorization code before this clear, so the authorize request
		// never shows up in the list.
		requests.clear();
		try (Connection c = connect(settings, API.port); java.sql.Statement s = c.createStatement()) {
			s.execute(exec);
			java.sql.ResultSet r = s.getResultSet();
			assertTrue(r.next());
			// The first three columns hold the access token, the refresh token and the expiry in
			// seconds, as the web-mode test reads them.
			return java.util.Arrays.asList(r.getObject(1), r.getObject(2), r.getObject(3));
		}
	}

	@Test
	void webModeExchangesTheCodeOfTheAuthorizationPageOnceAndAWrongOneGivesTheEndpointsError() throws Exception {
		// code runs while this string is built, so the same code goes into both EXEC calls below.
		String exec = "EXEC GetOAuthAccessToken @AuthMode = 'WEB', @CallbackUrl = 'http://127.0.0.1/cb', @Verifier = '" + code("http://127.0.0.1/cb") + "'";
		List<Object> tokens = tokens(CLIENT, exec);
		assertTrue(tokens.get(0).toString().startsWith("stub-") && tokens.get(1).toString().startsWith("refresh-"), tokens.toString());
		assertEquals("600", tokens.get(2));
		// Only the token exchange is logged; the authorization request came before the clear in
		// tokens.
		assertEquals(java.util.Arrays.asList(TOKEN), requests);
		// Sending the same code a second time is rejected by ApiStandIn's token endpoint, and the
		// driver passes on its status and error.
		SQLException e = assertThrows(SQLException.class, () -> tokens(CLIENT, exec));
		assertTrue(e.getMessage().endsWith("400 Bad Request. invalid_grant"), e.getMessage());
	}

	@Test
	void appModeTakesTheCodeThatComesBackToTheCallbackWithTheState() throws Exception {
		int port;
		// The socket is opened only to learn a free port and is closed again so the driver can
		// listen there for the callback.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The test plays the browser: it follows the authorization URL the driver logs.
		Handler browser = new Handler() {
			@Override public void publish(LogRecord r) {
				// The driver logs the authorization URL after "Sign in at ". Opening it follows
				// ApiStandIn's redirect to the callback with the code and state. A new thread
				// keeps publish from blocking the driver, which must go on to accept that
				// callback.
				if (r.getMessage().contains("Sign in at ")) {
					new Thread(() -> {
						try (InputStream page = new URL(r.getMessage().replaceAll(".*Sign in at ", "")).openStream()) {
							while (page.read() >= 0) { }
						} catch (Exception e) { }
					}).start();
				}
			}
			@Override public void flush() { }
			@Override public void close() { }
		};
		// The handler is removed in finally, so later tests do not start browser threads on their
		// own log messages.
		Logger.getLogger("EldaVan.Connection").addHandler(browser);
		try {
			List<Object> tokens = tokens(CLIENT, "EXEC GetOAuthAccessToken @CallbackUrl = 'http://127.0.0.1:" + port + "/back', @State = 'a b'");
			assertTrue(tokens.get(0).toString().startsWith("stub-"), tokens.toString());
			// The state "a b" reaches the token request's query string with its space encoded as
			// %20.
			assertTrue(requests.get(0).contains("&state=a%20b"), requests.toString());
		} finally {
			Logger.getLogger("EldaVan.Connection").removeHandler(browser);
		}
	}

	@Test
	void theSettingsFileKeepsTheTokenForTheNextConnectionAndAnExpiredOrRefusedOneIsRenewedOnce(@TempDir Path dir) throws Exception {
		// OAuthSettingsLocation sends the token to a file in the test's temporary folder, so runs
		// do not share tokens.
		String settings = CLIENT + ";OAuthSettingsLocation=" + dir.resolve("oauth.txt");
		tokens(settings, "EXEC GetOAuthAccessToken @AuthMode = 'WEB', @CallbackUrl = 'http://127.0.0.1/cb', @Verifier = '" + code("http://127.0.0.1/cb") + "'");
		Properties kept = new Properties();
		try (InputStream in = new FileInputStream(dir.resolve("oauth.txt").toFile())) {
			kept.load(in);
		}
		assertEquals("600", kept.getProperty("OAuthExpiresIn"));
		assertEquals("[[u001]]", rows(settings, "SELECT Id FROM Users WHERE Id = 'u001'").toString());
		assertFalse(requests.contains(TOKEN), requests.toString());
		// Issued two hours ago for 600 s, then a token the API no longer takes: each is renewed once with the refresh token.
		for (String[] change : new String[][] { { "OAuthTokenTimestamp", String.valueOf(System.currentTimeMillis() - 7200000) },
			{ "OAuthAccessToken", "stale" } }) {
			// First the timestamp is moved back 7,200,000 ms, two hours, well past the 600 s
			// expiry. Then the access token is replaced by one ApiStandIn rejects. Each case must
			// cost exactly one token request.
			kept.setProperty(change[0], change[1]);
			try (OutputStream out = new FileOutputStream(dir.resolve("oauth.txt").toFile())) {
				kept.store(out, null);
			}
			assertEquals("[[u001]]", rows(settings, "SELECT Id FROM Users WHERE Id = 'u001'").toString());
			assertEquals(1, requests.stream().filter(TOKEN::equals).count(), requests.toString());
			// The file is reloaded, so the second change starts from the renewed token and
			// timestamp, and only the stale access token triggers its renewal.
			try (InputStream in = new FileInputStream(dir.resolve("oauth.txt").toFile())) {
				kept.load(in);
			}
		}
	}

	@Test
	void withoutOAuthSettingsLocationOrLocationTheTokenIsKeptAndTheScriptsReadInTheFolderOfAppData(@TempDir Path dir) throws Exception {
		// The driver reads APPDATA from the environment, so a JVM of its own, with APPDATA set, connects (main below).
		Files.createDirectories(dir.resolve("ExampleVendor/Talkdesk Data Provider/Schema"));
		// A one-table Users script under APPDATA, with Id as key, path parameter and filter, and
		// Mail read from email.
		Files.write(dir.resolve("ExampleVendor/Talkdesk Data Provider/Schema/Users.rsd"), ("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
			+ "<rsb:info title=\"Users\" other:repeatxpath=\"json/_embedded/users\"><attr name=\"Id\" key=\"true\" other:internalname=\"id\" other:pathparameter=\"true\""
			+ " other:filterable=\"true\" /><attr name=\"Mail\" other:internalname=\"email\" /></rsb:info>"
			+ "<rsb:script method=\"GET\"><rsb:push op=\"talkdeskadoProviderOperationCaller\" /></rsb:script></rsb:script>").getBytes(StandardCharsets.UTF_8));
		// The child JVM uses the same Java home and classpath and runs main below with
		// ApiStandIn's port.
		ProcessBuilder java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
			System.getProperty("java.class.path"), ReportsAndOAuthTest.class.getName(), String.valueOf(API.port)).inheritIO();
		java.environment().put("APPDATA", dir.toString());
		// Exit code 0 requires main to finish without an exception, so the query through the
		// default folder's script succeeded.
		assertEquals(0, java.start().waitFor());
		// The token was kept in that same APPDATA folder, because no OAuthSettingsLocation was
		// given.
		assertTrue(Files.isRegularFile(dir.resolve("ExampleVendor/Talkdesk Data Provider/OAuthSettings.txt")));
	}

	/** Reads a column of the Users script of the default Location with the client credentials from the API stand-in at the port given. */
	public static void main(String[] args) throws Exception {
		// args[0] is the port passed by the test above.
		JdbcStatementTest.rows(connect(CLIENT, Integer.parseInt(args[0])), "SELECT Mail FROM Users WHERE Id = 'u001'");
	}

	@Test
	void offSendsTheTokenAsGivenRefreshRenewsItOnceExpiredAndAnUnknownModeIsAnError() throws Exception {
		// The token was issued two hours ago (7,200,000 ms) with a 600 s lifetime, so it has
		// expired.
		String expired = CLIENT + ";OAuthAccessToken=gone;OAuthExpiresIn=600;OAuthTokenTimestamp=" + (System.currentTimeMillis() - 7200000);
		// With OFF the token "gone" is sent as given, so the request fails with the authentication
		// error and no token request is made.
		SQLException e = assertThrows(SQLException.class, () -> rows(expired + ";InitiateOAuth=OFF", "SELECT Id FROM Users"));
		assertEquals(262147, e.getErrorCode());
		assertFalse(requests.contains(TOKEN), requests.toString());
		assertEquals("[[u001]]", rows(expired + ";InitiateOAuth=REFRESH", "SELECT Id FROM Users WHERE Id = 'u001'").toString());
		// The GET is logged before the single token request, so the driver sends the expired token
		// first and then renews it once.
		assertEquals(java.util.Arrays.asList("[EXECUTE] GET /users/u001", TOKEN), requests);
		// An unknown InitiateOAuth value fails with a message listing the three accepted modes.
		e = assertThrows(SQLException.class, () -> rows(expired + ";InitiateOAuth=SOMETIMES", "SELECT Id FROM Users"));
		assertTrue(e.getMessage().contains("InitiateOAuth must be OFF, REFRESH or GETANDREFRESH"), e.getMessage());
	}
}
