package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Connection properties of views, scripts, connecting and logging, through the driver against the API stand-in. */
class ConnectionPropertiesTest {

	@RegisterExtension
	static final ApiStandIn API = new ApiStandIn(m -> m);

	@TempDir
	Path dir;

	private static Connection connect(String properties) throws SQLException {
		// The extra properties come after the fixed ones, so a test can override a setting such as
		// the token by naming it again.
		return DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=token;Other=\"BaseURL=http://127.0.0.1:"
			+ API.port + "\";" + properties);
	}

	@Test
	void userDefinedViewsAreListedWithTheirColumnsAndQueried() throws Exception {
		Path views = Files.write(dir.resolve("views.json"), ("{\"QueueSizes\": {\"query\": \"SELECT QueueId, COUNT(*) AS Members"
			+ " FROM UserQueues GROUP BY QueueId\"}, \"StaffKeys\": {\"query\": \"SELECT Id AS StaffKey, Name FROM Users WHERE Id < 'u003'\"},"
			+ " \"SalesNames\": {\"query\": \"SELECT q.QueueId, u.Name FROM UserQueues q JOIN Users u ON q.UserId = u.Id WHERE q.QueueId = 'q-sales'\"}}")
			.getBytes(StandardCharsets.UTF_8));
		try (Connection c = connect("UserDefinedViews=" + views)) {
			DatabaseMetaData metaData = c.getMetaData();
			// The _ in QueueS_zes is LIKE's single-character wildcard, so it matches QueueSizes.
			assertEquals(Arrays.asList("QueueSizes VIEW"), ConnectionMetaDataTest.column(metaData.getTables(null, null, "QueueS_zes", null), "TABLE_NAME", "TABLE_TYPE"));
			// View columns are named by the query's select list, QueueId and then the alias
			// Members, in that order.
			assertEquals(Arrays.asList("QueueId 1", "Members 2"), ConnectionMetaDataTest.column(metaData.getColumns(null, null, "QueueSizes", null), "COLUMN_NAME", "ORDINAL_POSITION"));
			// The view filters and sorts like a table: q-sales and q-support are the queues with
			// more than one member.
			assertEquals("[[q-sales, 2], [q-support, 3]]",
				JdbcStatementTest.rows(c, "SELECT * FROM QueueSizes WHERE Members > 1 ORDER BY QueueId").toString());
			// named as the query's aliases; a view over a join gives every row of its query
			assertEquals("[[u001], [u002]]", JdbcStatementTest.rows(c, "SELECT StaffKey FROM StaffKeys ORDER BY StaffKey").toString());
			assertEquals("[[q-sales, Ana Lima], [q-sales, Ben Carter]]", JdbcStatementTest.rows(c, "SELECT * FROM SalesNames ORDER BY Name").toString());
		}
	}

	@Test
	void aScriptOfTheLocationFolderIsUsedInPlaceOfTheEmbeddedOneAndReadAgainOnceTheCacheIsCleared() throws Exception {
		String script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"Users\" other:repeatxpath=\"json/_embedded/users\">"
			+ "<attr name=\"Id\" key=\"true\" other:internalname=\"id\" other:pathparameter=\"true\" other:filterable=\"true\" /><attr name=\"Mail\""
			+ " other:internalname=\"email\" /></rsb:info><rsb:script method=\"GET\"><rsb:push op=\"talkdeskadoProviderOperationCaller\" /></rsb:script></rsb:script>";
		Path users = Files.write(dir.resolve("Users.rsd"), script.getBytes(StandardCharsets.UTF_8));
		// A Users.rsd in the Location folder replaces the embedded Users script, so only its two
		// attrs, Id and Mail, come back.
		try (Connection c = connect("Location=" + dir)) {
			assertEquals("[[u002, ben.carter@example.com]]", JdbcStatementTest.rows(c, "SELECT * FROM Users WHERE Id = 'u002'").toString());
			Files.write(users, script.replace("Mail", "Name").replace("email", "name").getBytes(StandardCharsets.UTF_8));
			// After the file is rewritten, the script read first is still in use.
			assertEquals("[[u002, ben.carter@example.com]]", JdbcStatementTest.rows(c, "SELECT * FROM Users WHERE Id = 'u002'").toString());
			c.createStatement().execute("EXEC SYS_CLEARMETADATACACHE");
			// Clearing the metadata cache makes the rewritten script take effect, for both rows
			// and columns.
			assertEquals("[[u002, Ben Carter]]", JdbcStatementTest.rows(c, "SELECT * FROM Users WHERE Id = 'u002'").toString());
			assertEquals(Arrays.asList("Id", "Name"), ConnectionMetaDataTest.column(c.getMetaData().getColumns(null, null, "Users", null), "COLUMN_NAME"));
		}
	}

	@Test
	void aProcedureScriptOfTheLocationFolderRunsTheOperationItsOperationNameNames() throws Exception {
		// The script sets operationName to GetCallRecordings and pushes that operation's output,
		// so executing it runs GetCallRecordings with the given CallId.
		Files.write(dir.resolve("RecordingDurations.rsb"), ("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:info title=\"RecordingDurations\">"
			+ "<input name=\"CallId\" required=\"true\" /><output name=\"Id\" /><output name=\"Duration\" xs:type=\"integer\" /></rsb:info>"
			+ "<rsb:set attr=\"operationName\" value=\"GetCallRecordings\" /><rsb:call op=\"talkdeskadoProviderOperationCaller\" out=\"out\">"
			+ "<rsb:push item=\"out\" /></rsb:call></rsb:script>").getBytes(StandardCharsets.UTF_8));
		try (Connection c = connect("Location=" + dir); Statement s = c.createStatement()) {
			// execute returns true because the call yields a result set.
			assertTrue(s.execute("EXEC RecordingDurations @CallId = 'call-01'"));
			ResultSet rs = s.getResultSet();
			assertTrue(rs.next());
			assertEquals("rec-01 95", rs.getString("Id") + " " + rs.getInt("Duration"));
		}
	}

	@Test
	void theFileOfDownloadPromptAudioFileIsWaitedForAsLongAsTheTimeout() throws Exception {
		// the download link leads to a file that never comes
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The link handler answers with JSON whose url points back at this same server.
		server.createContext("/prompts/pr-01/download-link", x -> {
			byte[] link = ("{\"url\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/pr-01.wav\"}").getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, link.length);
			x.getResponseBody().write(link);
			x.close();
		});
		// The file handler never sends headers or closes the exchange, so the download hangs until
		// the driver's Timeout of one second ends it.
		server.createContext("/pr-01.wav", x -> { });
		server.start();
		try (Connection c = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=token;Timeout=1;Other=\"BaseURL=http://127.0.0.1:"
			+ server.getAddress().getPort() + "\""); Statement s = c.createStatement()) {
			// assertTimeoutPreemptively caps the wait at 10 s, so a Timeout that has no effect
			// fails the test instead of hanging it.
			SQLException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(SQLException.class, () -> s.execute("EXEC DownloadPromptAudioFile @PromptId = 'pr-01'")));
			assertTrue(e.getMessage().contains("timed out"), e.getMessage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void connectOnOpenFailsAtOpenWithAWrongTokenButNotForAConfigUrl() throws Exception {
		// ConnectOnOpen makes the wrong token fail at connect time, with vendor code 262147.
		SQLException e = assertThrows(SQLException.class, () -> connect("ConnectOnOpen=True;OAuthAccessToken=wrong"));
		assertEquals(262147, e.getErrorCode());
		connect("ConnectOnOpen=True").close();
		// The config form of the URL opens with the same wrong token and ConnectOnOpen without
		// throwing.
		DriverManager.getConnection("jdbc:cdata:talkdesk:config:AccountName=acme;OAuthAccessToken=wrong;ConnectOnOpen=True").close();
	}

	@Test
	void aPooledConnectionIsReusedAndPastPoolMaxSizeARequestWaitsThenFails() throws Exception {
		// The pool holds one connection, and a request waits one second for it.
		String pool = "UseConnectionPooling=True;PoolMaxSize=1;PoolWaitTime=1";
		ProviderConnection provider;
		try (Connection c = connect(pool)) {
			// The provider connection identifies the pooled connection underneath, for comparison
			// below.
			provider = c.unwrap(ConnectionBase.class).getProviderConnection();
			long start = System.nanoTime();
			// While the only pooled connection is held, a second request waits PoolWaitTime and
			// then fails with a message naming that property; the elapsed time is at least 1 s,
			// that is 1_000_000_000 ns.
			assertTrue(assertThrows(SQLException.class, () -> connect(pool)).getMessage().contains("PoolWaitTime"));
			assertTrue(System.nanoTime() - start >= 1_000_000_000L);
		}
		try (Connection c = connect(pool)) {
			// Closing returns the connection to the pool, so the next connect with the same
			// settings gets the same provider.
			assertSame(provider, c.unwrap(ConnectionBase.class).getProviderConnection());
		}
		try (Connection c = connect("PoolMaxSize=1")) {
			// PoolMaxSize alone, without UseConnectionPooling, gives a new provider.
			assertNotSame(provider, c.unwrap(ConnectionBase.class).getProviderConnection());
		}
	}

	@Test
	void aConnectionPastItsLifetimeIsClosed() throws Exception {
		// After a one-second lifetime and a 1.1 s sleep, the connection has closed itself, and
		// createStatement throws.
		try (Connection c = connect("ConnectionLifeTime=1")) {
			assertEquals("[[1]]", JdbcStatementTest.rows(c, "SELECT 1").toString());
			Thread.sleep(1100);
			assertTrue(c.isClosed());
			assertThrows(SQLException.class, c::createStatement);
		}
	}

	@Test
	void theLogFileHasTheApiRequestsAtVerbosity3AndRollsOverAtMaxLogFileSizeKeepingTheNewestAcrossConnections() throws Exception {
		Path log = dir.resolve("driver.log");
		// MaxLogFileSize=100 is small enough that the log rolls over between requests, and
		// MaxLogFileCount=2 keeps two files. The other connection logs with LogModules=ERROR.
		try (Connection c = connect("Verbosity=3;Logfile=" + log + ";MaxLogFileSize=100;MaxLogFileCount=2");
			Connection other = connect("Verbosity=3;Logfile=" + dir.resolve("other.log") + ";LogModules=ERROR")) {
			for (String id : new String[] { "u001", "u002", "u003" }) {
				JdbcStatementTest.rows(c, "SELECT Id FROM Users WHERE Id = '" + id + "'");
			}
			JdbcStatementTest.rows(other, "SELECT Id FROM Users WHERE Id = 'u001'");
		}
		// Only two rolled-over files with the newest requests remain, and no other.log appears in
		// the folder.
		assertEquals("[driver_T.log /users/u002, driver_T.log /users/u003]", logFiles());
		// A second connection starts again in driver.log; its rollover removes the first connection's files, the oldest.
		try (Connection c = connect("Verbosity=3;Logfile=" + log + ";MaxLogFileSize=100;MaxLogFileCount=2")) {
			JdbcStatementTest.rows(c, "SELECT Id FROM Users WHERE Id = 'u004'");
			JdbcStatementTest.rows(c, "SELECT Id FROM Users WHERE Id = 'u005'");
		}
		assertEquals("[driver.log /users/u004, driver_T.log /users/u005]", logFiles());
	}

	/** The files of the folder by name, each with the path its request asked for; the date and time of a name as T. */
	private String logFiles() throws Exception {
		List<String> files = new ArrayList<>();
		// Names are listed in sorted order, with their date-time part replaced by _T so the result
		// does not depend on when it runs. Each file's text is cut down to the request path by
		// removing everything up to the host.
		for (Path file : (Iterable<Path>) Files.list(dir).sorted()::iterator) {
			files.add(file.getFileName().toString().replaceAll("_\\d{8}_\\d{9}(_\\d+)?", "_T") + " "
				+ new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim().replaceAll(".*GET http://[^/]*", ""));
		}
		return files.toString();
	}
}
