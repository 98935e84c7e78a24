package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The report tables (job, poll, file) and the OAuth token through the API stand-in; the requests sent are read from the log. */
class ReportsAndOAuthTest {

	@RegisterExtension
	static final ApiStandIn API = new ApiStandIn(m -> m.replaceAll("http://127.0.0.1:\\d+|(?<=/r)\\d+", ""));
	private static final List<String> requests = API.requests;
	private static final String SPAN = " WHERE TimespanFrom >= '2024-03-01' AND TimespanTo < '2024-04-10'";

	private static Connection connect(String settings, int at) throws SQLException {
		return DriverManager.getConnection("jdbc:talkdesk:" + settings + ";AccountName=acme;ReportPollingInterval=0;Verbosity=3;"
			+ "Other=\"BaseURL=http://127.0.0.1:" + at + "\"");
	}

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
		assertEquals("[u005, u004]", "[" + rows.get(3).get(0) + ", " + rows.get(4).get(0) + "]");
		String post = "[EXECUTE] POST /data/reports/user_status/jobs", job = "[EXECUTE] GET /data/reports/user_status/jobs/r";
		String file = "[EXECUTE] GET /data/reports/user_status/files/r";
		assertEquals(java.util.Arrays.asList(post, post, job, job, file, job, job, file), requests);
	}

	@Test
	void smallPagesAndBatchesOfOneResumeTheSameJobs() throws Exception {
		List<List<Object>> rows = rows("novalidation:OAuthAccessToken=token;PageSize=2;MaxBatchReportJobs=1", "SELECT UserId FROM UserStatusReport" + SPAN);
		assertEquals("[[u001], [u001], [u002], [u005], [u004]]", rows.toString());
		assertEquals(2, requests.stream().filter(r -> r.startsWith("[EXECUTE] POST")).count());
		assertTrue(requests.get(4).startsWith("[EXECUTE] POST"), requests.toString());
	}

	@Test
	void theTimezoneMovesTheSpanAndExpandedColumnsGiveARowPerPart() throws Exception {
		assertEquals("[[Away]]", rows("OAuthAccessToken=token", "SELECT StatusLabel FROM UserStatusReport WHERE TimespanFrom >= '2024-03-01 05:00'"
			+ " AND TimespanTo < '2024-03-01 10:00' AND Timezone = 'America/New_York'").toString());
		// Eva Novak's null Ring Groups gives no row.
		assertEquals("[[u001, q-sales], [u001, q-vip], [u001, q-sales], [u001, q-vip], [u002, q-sales], [u004, q-support], [u004, q-billing]]",
			rows("OAuthAccessToken=token", "SELECT UserId, QueueId FROM UserStatusQueuesReport" + SPAN).toString());
	}

	@Test
	void theOtherConditionsBesideAPseudoColumnStillFilterTheRows() throws Exception {
		assertEquals("[[u001, Away]]", rows("OAuthAccessToken=token", "SELECT UserId, StatusLabel FROM UserStatusReport" + SPAN + " AND StatusLabel = 'Away'").toString());
		assertEquals("[[q-support]]", rows("OAuthAccessToken=token", "SELECT Id FROM Queues WHERE PromptIds = 'pr-01' AND MaximumWaitingTime > 300").toString());
	}

	@Test
	void aTimespanNeedsItsOperatorAndAStart() throws Exception {
		SQLException e = assertThrows(SQLException.class, () -> rows("OAuthAccessToken=token", "SELECT * FROM CallsReport WHERE TimespanFrom = '2024-03-01'"));
		assertEquals(393220, e.getErrorCode());
		e = assertThrows(SQLException.class, () -> rows("OAuthAccessToken=token", "SELECT * FROM CallsReport WHERE TimespanTo < '2024-03-01'"));
		assertTrue(e.getMessage().contains("needs the start of its time span"), e.getMessage());
		assertTrue(requests.isEmpty(), requests.toString());
	}

	@Test
	void aTokenFromTheClientCredentialsIsUsedAndABadSecretIsAnAuthenticationError() throws Exception {
		assertEquals("[[u001], [u002]]", rows("OAuthClientId=stub-client;OAuthClientSecret=stub-secret", "SELECT Id FROM Users LIMIT 2").toString());
		assertTrue(requests.contains("[EXECUTE] POST /oauth/token"), requests.toString());
		SQLException e = assertThrows(SQLException.class, () -> rows("OAuthClientId=stub-client;OAuthClientSecret=bad", "SELECT Id FROM Users"));
		assertEquals(262147, e.getErrorCode());
		assertTrue(e.getMessage().startsWith("HTTP protocol error. 401"), e.getMessage());
	}

	@Test
	void aResetConnectionIsAConnectionErrorAndARefusedOneNamesItsCause() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// Each request (the JDK sends a failed POST twice) is read, then the connection is reset.
			Thread reset = new Thread(() -> {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						s.setSoTimeout(300);
						try {
							while (s.getInputStream().read(new byte[1024]) > 0) { }
						} catch (SocketTimeoutException requestRead) { }
						s.setSoLinger(true, 0);
					} catch (Exception closed) { }
				}
			});
			reset.start();
			try (Connection c = connect("OAuthClientId=stub-client", server.getLocalPort())) {
				SQLException e = assertThrows(SQLException.class, () -> JdbcStatementTest.rows(c, "SELECT Id FROM Users"));
				assertEquals(262149, e.getErrorCode());
				assertTrue(e.getMessage().contains("Connection reset"), e.getMessage());
			}
		}
		try (Connection c = connect("OAuthClientId=stub-client", 1)) {
			SQLException e = assertThrows(SQLException.class, () -> JdbcStatementTest.rows(c, "SELECT Id FROM Users"));
			assertTrue(e.getMessage().contains("Connection refused"), e.getMessage());
		}
	}
}
