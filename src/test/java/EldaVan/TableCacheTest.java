package EldaVan;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** AutoCache, Offline and CacheTolerance through the driver, with a SQLite file cache and with MariaDB. */
class TableCacheTest {

	@RegisterExtension
	static final ApiStandIn API = new ApiStandIn(m -> m);

	private static Connection connect(int port, String settings) throws SQLException {
		// The quotes around Other keep the inner "BaseURL=" and its value as one property value.
		return DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=token;Verbosity=3;Other=\"BaseURL=http://127.0.0.1:"
			+ port + "\";" + settings);
	}

	@Test
	void autoCacheFillsTheFileCacheAndOfflineGivesTheSameRowsWithTheStandInStopped(@TempDir Path dir) throws Exception {
		String file = "CacheLocation=" + dir.resolve("cache.db");
		String sql = "SELECT Id, Name, CreatedAt FROM Users WHERE Active = true AND Extension > 1100 ORDER BY Name DESC";
		TalkdeskApiStub stub = new TalkdeskApiStub(new File("stubs/data"), "token");
		int port = stub.start(0);
		List<List<Object>> live;
		try (Connection c = connect(port, "AutoCache=True;" + file)) {
			// The first read fills the cache; its rows are not kept.
			JdbcStatementTest.rows(c, sql);
			// read again, the rows replace the cached ones of their keys
			live = JdbcStatementTest.rows(c, sql);
			// the system tables are the driver's own, not cached
			assertEquals(1, JdbcStatementTest.rows(c, "SELECT * FROM Sys_Indexes WHERE TableName = 'Users'").size());
		}
		finally {
			// The stub is stopped before the Offline connection, so rows read later cannot come
			// from the API.
			stub.stop();
		}
		// The cache file is opened directly with the SQLite driver, after the driver connection
		// has been closed.
		try (Connection cache = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cache.db"))) {
			assertEquals("[[163]]", JdbcStatementTest.rows(cache, "SELECT COUNT(*) FROM Users").toString());
		}
		// port still names the stopped stub, so these rows must come from the cache file.
		try (Connection c = connect(port, "Offline=True;" + file)) {
			assertFalse(live.isEmpty());
			assertEquals(live, JdbcStatementTest.rows(c, sql));
			assertEquals(1, JdbcStatementTest.rows(c, "SELECT * FROM Sys_Indexes WHERE TableName = 'Users'").size());
			// Queues was never read, so offline mode has no rows for it and reports that the table
			// is missing.
			SQLException never = assertThrows(SQLException.class, () -> JdbcStatementTest.rows(c, "SELECT * FROM Queues"));
			assertTrue(never.getMessage().contains("[Queues] is not in the cache database"), never.getMessage());
		}
	}

	@Test
	void withCacheConnectionOnMariaDbTheRowsLandThere() throws Exception {
		String setup = "DROP DATABASE IF EXISTS talkdesk_cache; CREATE DATABASE talkdesk_cache;"
			+ " CREATE USER IF NOT EXISTS 'talkdesk'@'localhost' IDENTIFIED BY 'cache'; GRANT ALL ON talkdesk_cache.* TO 'talkdesk'@'localhost'";
		// Short-circuiting starts the service only when the first setup fails, then retries the
		// setup. If both fail, the test is skipped instead of failing.
		assumeTrue(run("mariadb", "-e", setup) || run("service", "mariadb", "start") && run("mariadb", "-e", setup), "MariaDB cannot be started");
		String url = "jdbc:mariadb://127.0.0.1:3306/talkdesk_cache";
		List<List<Object>> teams;
		// The single quotes keep the MariaDB URL, with its own '?', '&' and '=', as one value.
		try (Connection c = connect(API.port, "AutoCache=True;CacheConnection='" + url + "?user=talkdesk&password=cache'")) {
			teams = JdbcStatementTest.rows(c, "SELECT Id, TopicName, MeetingsDuration FROM Teams ORDER BY Id");
		}
		try (Connection mariaDb = DriverManager.getConnection(url, "talkdesk", "cache")) {
			assertFalse(teams.isEmpty());
			assertEquals(teams, JdbcStatementTest.rows(mariaDb, "SELECT Id, TopicName, MeetingsDuration FROM Teams ORDER BY Id"));
		}
	}

	@Test
	void aSecondSelectWithinTheToleranceSendsNoRequest(@TempDir Path dir) throws Exception {
		String settings = "AutoCache=True;CacheLocation=" + dir.resolve("cache.db") + ";CacheTolerance=";
		API.requests.clear();
		try (Connection c = connect(API.port, settings + "600")) {
			List<List<Object>> queues = JdbcStatementTest.rows(c, "SELECT * FROM Queues");
			assertEquals(1, API.requests.size(), API.requests.toString());
			assertEquals(queues, JdbcStatementTest.rows(c, "SELECT * FROM Queues"));
			// The second select is answered from the cache, so the request count stays at 1.
			assertEquals(1, API.requests.size(), API.requests.toString());
		}
		// past the tolerance the table is read from the API again
		try (Connection c = connect(API.port, settings + "0")) {
			JdbcStatementTest.rows(c, "SELECT * FROM Queues");
			assertEquals(2, API.requests.size(), API.requests.toString());
		}
	}

	/** Runs a command; true when it ends with exit code 0. */
	private static boolean run(String... command) {
		try {
			// inheritIO sends the command's output to the test log; waitFor blocks until the
			// process exits.
			return new ProcessBuilder(command).inheritIO().start().waitFor() == 0;
		}
		catch (Exception e) {
			// Any failure to start, such as a missing command, counts as false, so the assumption
			// skips the test.
			return false;
		}
	}
}
