/*
 * Tests the MySQL-protocol server that exposes the driver's engine to MySQL clients, using the
 * MariaDB and MySQL Connector/J JDBC drivers as clients. Before all tests, one shared provider
 * takes its settings, registers its system databases and listens on a system-chosen port. It
 * serves a main database pointed at the API stub registered as an extension, and a second database
 * limited to the Teams table. The daemon's command-line entry point is tested through run, which
 * swaps System.out and System.in, and through configure, which builds a provider from a config
 * file. Each test opens and closes its own client connections.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class RemotingDaemonTest {

	@RegisterExtension
	static final ApiStandIn API = new ApiStandIn(m -> m);

	private static MySqlProvider provider;

	/** Behind the licence check: the provider is created and listens directly. */
	@BeforeAll
	static void listen() throws Exception {
		provider = new MySqlProvider();
		// Port 0 lets the system choose a port, which is read back with getLocalPort.
		provider.applySetting("ListeningPort", 0);
		// A User[name] setting adds a login with its password.
		provider.applySetting("User[tester]", "secret");
		// A Database[name] setting maps a database name to a connection string; this one sends its
		// requests to the API stub's port.
		provider.applySetting("Database[Talkdesk]", "AccountName=acme;OAuthAccessToken=token;Other=BaseURL=http://127.0.0.1:" + API.port);
		provider.applySetting("Database[Teams]", "AccountName=acme;OAuthAccessToken=t;Tables=Teams");
		// Registering the system databases makes INFORMATION_SCHEMA and mysql reachable, which
		// later tests rely on.
		provider.registerSystemDatabases();
		provider.listen();
	}

	@AfterAll
	static void stop() throws Exception {
		provider.shutdown();
	}

	private static Connection connect(String password, String options) throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + provider.getLocalPort() + "/Talkdesk" + options, "tester", password);
	}

	@Test
	void daemonStartStopsAtTheLicenceCheck() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once finds a port that is most likely free, to
		// check later that nothing listens on it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// start fails at the licence check before opening the port, so connecting to it afterwards
		// is refused.
		Exception e = assertThrows(ConfigException.class, () -> RemotingDaemon.start(new String[] { "--port", String.valueOf(port),
			"--user", "tester", "--password", "secret", "--connection", "AccountName=acme;OAuthAccessToken=t" }));
		assertEquals("The MySQL Remoting feature is only available with a server license of the Examplesoft Driver for Talkdesk.", e.getMessage());
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
	}

	/** Behind the licence check, as the daemon's start: the listening keeps the process alive until it is stopped. */
	@Test
	void listeningKeepsTheProcessAliveUntilStopped() throws Exception {
		// Threads that exist before listen are remembered, so the acceptor is found as a new
		// thread carrying the server's name.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		MySqlProvider daemon = new MySqlProvider();
		daemon.applySetting("ListeningPort", 0);
		daemon.registerSystemDatabases();
		daemon.listen();
		Thread acceptor = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().equals("MySQL remoting server")).findFirst().get();
		// A non-daemon acceptor keeps the JVM running for as long as the server listens.
		assertFalse(acceptor.isDaemon());
		// A client connecting and closing does not end the acceptor.
		new Socket("127.0.0.1", daemon.getLocalPort()).close();
		assertTrue(acceptor.isAlive());
		daemon.shutdown();
		// shutdown stops the acceptor, which must end within five seconds.
		acceptor.join(5000);
		assertFalse(acceptor.isAlive());
	}

	@Test
	void mariaDbClientQueriesTheEngine() throws Exception {
		try (Connection c = connect("secret", "")) {
			assertEquals("[[5]]", JdbcStatementTest.rows(c, "SELECT 2+3").toString());
			// time_zone is answered as SYSTEM whether it is asked for as a session variable or a
			// global one.
			assertEquals("[[SYSTEM]]", JdbcStatementTest.rows(c, "SELECT @@time_zone").toString());
			assertEquals("[[SYSTEM]]", JdbcStatementTest.rows(c, "SELECT @@global.time_zone").toString());
			assertTrue(((String) JdbcStatementTest.rows(c, "SELECT * FROM sys_instructions").get(0).get(0)).startsWith("Applies to: "));
			assertEquals(10, JdbcStatementTest.rows(c, "SELECT * FROM INFORMATION_SCHEMA.PARAMETERS").size());
			try (java.sql.PreparedStatement ps = c.prepareStatement("SELECT ? AS v")) {
				// A quote and a backslash in a prepared parameter must survive escaping and come
				// back unchanged.
				ps.setString(1, "O'Brien \\ 1");
				try (java.sql.ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals("O'Brien \\ 1", rs.getString(1));
				}
			}
			// setCatalog sends a database change, which DATABASE() then reports.
			c.setCatalog("INFORMATION_SCHEMA");
			assertEquals("[[INFORMATION_SCHEMA]]", JdbcStatementTest.rows(c, "SELECT DATABASE()").toString());
		}
	}

	@Test
	void wrongPasswordIsRefused() {
		SQLException e = assertThrows(SQLException.class, () -> connect("wrong", "").close());
		// 1045 is MySQL's access-denied error code, and the message names the user and the client
		// address.
		assertEquals(1045, e.getErrorCode());
		assertTrue(e.getMessage().contains("Access denied for user 'tester'@'127.0.0.1'."), e.getMessage());
	}

	@Test
	void unsupportedCommandIsFiltered() throws Exception {
		try (Connection c = connect("secret", "")) {
			// The raw prepare packet is sent through the MariaDB client's lower layer; the server
			// refuses it by command number, and the connection still answers queries afterwards.
			SQLException e = assertThrows(SQLException.class, () -> c.unwrap(org.mariadb.jdbc.Connection.class).getClient()
				.execute(new org.mariadb.jdbc.message.client.PreparePacket("SELECT ?"), true));
			assertTrue(e.getMessage().contains("The command '22' is not supported."), e.getMessage());
			assertEquals("[[5]]", JdbcStatementTest.rows(c, "SELECT 2+3").toString());
		}
	}

	@Test
	void useNullAndTransactionSettingsAnswerOk() throws Exception {
		try (Connection c = connect("secret", "")) {
			// Transaction settings are answered with OK and a count of zero, so clients that send
			// them keep working.
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			try (java.sql.Statement s = c.createStatement()) {
				assertEquals(0, s.executeUpdate("SET GLOBAL TRANSACTION ISOLATION LEVEL SERIALIZABLE"));
				assertEquals(0, s.executeUpdate("USE NULL"));
			}
			// Changing to NULL leaves the current database as it was.
			c.setCatalog("NULL");
			assertEquals("[[Talkdesk]]", JdbcStatementTest.rows(c, "SELECT DATABASE()").toString());
		}
	}

	/** MySQL Connector/J reads the OK packet's message as a length-encoded string, as the MySQL server sends it. */
	@Test
	void connectorJChangesTheDatabase() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + provider.getLocalPort() + "/Talkdesk", "tester", "secret")) {
			// The Teams database is defined with only the Teams table, and DATABASE() reports the
			// change to it.
			c.setCatalog("Teams");
			assertEquals("[[Teams]]", JdbcStatementTest.rows(c, "SELECT DATABASE()").toString());
		}
	}

	@Test
	void dropAndLoadDataAreRefused() throws Exception {
		try (Connection c = connect("secret", ""); java.sql.Statement s = c.createStatement()) {
			for (String sql : new String[] { "DROP TABLE Users", "LOAD DATA INFILE 'u.csv' INTO TABLE Users" }) {
				// Both statements are refused with the access-denied code, and the SQL is passed
				// as the failure description.
				assertEquals(1045, assertThrows(SQLException.class, () -> s.execute(sql)).getErrorCode(), sql);
			}
		}
	}

	@Test
	void emptyQueryIsAnswered() throws Exception {
		// socketTimeout makes the test fail instead of hanging if an empty query is never
		// answered.
		try (Connection c = connect("secret", "?socketTimeout=5000"); java.sql.Statement s = c.createStatement()) {
			// A bare semicolon and an empty string both get a reply with no result set, and the
			// connection stays usable.
			assertFalse(s.execute(";"));
			assertFalse(s.execute(""));
			assertEquals("[[5]]", JdbcStatementTest.rows(c, "SELECT 2+3").toString());
		}
	}

	@Test
	void variablesAndFunctionsAreAnsweredTogether() throws Exception {
		try (Connection c = connect("secret", "")) {
			// Server variables and functions in one select list are answered together in a single
			// row.
			assertEquals("[[5.7.0-EldaVan, 16777216]]", JdbcStatementTest.rows(c, "SELECT @@version, @@max_allowed_packet").toString());
			assertEquals("[[5.7.0-EldaVan, Talkdesk]]", JdbcStatementTest.rows(c, "SELECT VERSION(), DATABASE()").toString());
			try (java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT LAST_INSERT_ID() AS id")) {
				assertEquals("id", rs.getMetaData().getColumnLabel(1));
				assertTrue(rs.next());
				// LAST_INSERT_ID has no value here, so NULL is returned under the alias.
				assertNull(rs.getObject(1));
			}
		}
	}

	@Test
	void showStatementsAreAnswered() throws Exception {
		try (Connection c = connect("secret", "")) {
			// The first column of Users is Id, VARCHAR and not nullable, with empty key and extra
			// fields and a null default.
			assertEquals("[Id, VARCHAR, NO, , null, ]", JdbcStatementTest.rows(c, "SHOW COLUMNS FROM Users").get(0).toString());
			// In LIKE, _ matches one character, so 'versio_' finds version.
			assertEquals("[[version, 5.7.0-EldaVan]]", JdbcStatementTest.rows(c, "SHOW GLOBAL VARIABLES LIKE 'versio_'").toString());
			// The mysql database lists PARAMETERS as a system view.
			assertEquals("[[PARAMETERS, SYSTEM VIEW]]", JdbcStatementTest.rows(c, "SHOW FULL TABLES FROM mysql").toString());
			assertEquals("[Account, VIEW]", JdbcStatementTest.rows(c, "SHOW FULL TABLES").get(0).toString());
			assertEquals("[[Teams]]", JdbcStatementTest.rows(c, "SHOW TABLES FROM Teams").toString());
			// The process list holds this connection, with its user, client address and current
			// database.
			assertTrue(JdbcStatementTest.rows(c, "SHOW PROCESSLIST").toString().contains(", tester, 127.0.0.1, Talkdesk]"));
			// SHOW STATUS is answered with no rows.
			assertEquals("[]", JdbcStatementTest.rows(c, "SHOW STATUS").toString());
		}
	}

	@Test
	void storedProceduresAnswerWithTheirRows() throws Exception {
		try (Connection c = connect("secret", "")) {
			// CALL with a positional argument and EXEC with a named one reach the same procedure;
			// call-02 has one recording and call-01 has two.
			java.util.List<java.util.List<Object>> rows = JdbcStatementTest.rows(c, "CALL GetCallRecordings('call-02')");
			assertEquals(1, rows.size());
			assertEquals("rec-03", rows.get(0).get(0));
			assertEquals(2, JdbcStatementTest.rows(c, "EXEC GetCallRecordings @CallId = 'call-01'").size());
		}
	}

	@Test
	void systemTablesResolveInMysqlAndTheCurrentDatabase() throws Exception {
		try (Connection c = connect("secret", "")) {
			// PARAMETERS is found qualified with mysql, and unqualified once INFORMATION_SCHEMA is
			// the current database.
			assertEquals("[[10]]", JdbcStatementTest.rows(c, "SELECT COUNT(*) FROM mysql.PARAMETERS").toString());
			c.setCatalog("INFORMATION_SCHEMA");
			assertEquals("[[10]]", JdbcStatementTest.rows(c, "SELECT COUNT(*) FROM PARAMETERS p").toString());
		}
	}

	/** What the daemon prints for the options, with the standard input given. */
	private static String run(String input, String... args) throws Exception {
		// The original streams are restored in finally, so later output goes to the real console
		// even if start throws.
		java.io.PrintStream out = System.out;
		java.io.InputStream in = System.in;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
		System.setIn(new java.io.ByteArrayInputStream(input.getBytes("UTF-8")));
		try {
			// For these options start returns null, since they only print or act and leave no
			// server running.
			assertNull(RemotingDaemon.start(args));
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		return printed.toString("UTF-8");
	}

	@Test
	void versionAndNodeIdArePrinted() throws Exception {
		assertEquals("Examplesoft Driver for Talkdesk 26.0", run("", "--version").trim());
		String nodeId = run("", "--nodeid").trim();
		// The node id is four groups of four uppercase hex digits, and the single-dash option
		// prints the same value.
		assertTrue(nodeId.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), nodeId);
		assertEquals(nodeId, run("", "-nodeid").trim());
	}

	@Test
	void testOptionTestsTheDatabaseConnection(@TempDir java.nio.file.Path dir) throws Exception {
		String connection = "AccountName=acme;OAuthAccessToken=token;Other=BaseURL=http://127.0.0.1:" + API.port;
		java.nio.file.Path config = dir.resolve("daemon.conf");
		// The config file defines another database with a bad token, which must not be the one
		// tested.
		java.nio.file.Files.write(config, java.util.Arrays.asList("database[Other] = \"AccountName=acme;OAuthAccessToken=bad\""));
		// the command line's connection string is the one surfaced, not the config file's
		assertEquals("The database [Talkdesk] connection string is " + connection + ".\nConnection test successful.",
			run("", "--config", config.toString(), "--connection", connection, "--test").trim().replace("\r", ""));
		// A bad token makes the connection test print the API's 401 error instead of throwing.
		assertTrue(run("", "--connection", connection.replace("token", "bad"), "--test", "Talkdesk").contains("Error: HTTP protocol error. 401"));
	}

	@Test
	void installLicenseEndsWithTheLicenceError() {
		// Both answers to the prompt, a key or an e-mail address, end with the same licence error.
		for (String answers : new String[] { "1\nKEY-123\n", "2\nuser@example.com\n" }) {
			Exception e = assertThrows(ConfigException.class, () -> run(answers, "--installlicense"));
			assertEquals("The license could not be installed: NOT LICENSED.", e.getMessage());
		}
	}

	@Test
	void serviceIsInstalledAndUninstalled() throws Exception {
		// record gives the file that stands for the installed service, so install and uninstall
		// are checked through it.
		java.io.File record = ServiceManager.record(RemotingDaemon.SERVICE);
		run("", "--port", "3307", "--password", "fjell 88", "--install");
		// The stored command line quotes the password because it contains a space.
		assertTrue(new String(java.nio.file.Files.readAllBytes(record.toPath()), "UTF-8").endsWith("EldaVan.RemotingDaemon --port 3307 --password \"fjell 88\""));
		run("", "--uninstall");
		assertFalse(record.exists());
		// Uninstalling a second time fails, since no service record is left.
		assertThrows(ConfigException.class, () -> run("", "--uninstall"));
	}

	@Test
	void configFileSettingTakesEffect(@TempDir java.nio.file.Path dir) throws Exception {
		java.nio.file.Path config = dir.resolve("daemon.conf");
		java.nio.file.Files.write(config, java.util.Arrays.asList("port = 0", "user[tester] = \"secret\"",
			"database[Talkdesk] = \"AccountName=acme;OAuthAccessToken=t\"", "allowed_ipaddresses = \"10.0.0.7\""));
		MySqlProvider refusing = RemotingDaemon.configure(new String[] { "--config", config.toString() });
		refusing.registerSystemDatabases();
		refusing.listen();
		try {
			// The connect and socket timeouts keep a dropped connection from hanging the test.
			assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + refusing.getLocalPort()
				+ "/Talkdesk?connectTimeout=3000&socketTimeout=3000", "tester", "secret").close());
		} finally {
			refusing.shutdown();
		}
	}

	@Test
	void dynamicIpBlockingRefusesAnAddressAfterFailedLogons(@TempDir java.nio.file.Path dir) throws Exception {
		java.nio.file.Path config = dir.resolve("daemon.conf");
		java.nio.file.Files.write(config, java.util.Arrays.asList("port = 0", "user[tester] = \"secret\"",
			"database[Talkdesk] = \"AccountName=acme;OAuthAccessToken=t\"", "DynamicIPBlocking = yes"));
		MySqlProvider blocking = RemotingDaemon.configure(new String[] { "--config", config.toString() });
		blocking.listen();
		String url = "jdbc:mariadb://127.0.0.1:" + blocking.getLocalPort() + "/Talkdesk?connectTimeout=3000&socketTimeout=3000";
		try {
			// A successful logon first shows that the address starts out unblocked.
			DriverManager.getConnection(url, "tester", "secret").close();
			// Each wrong password is an ordinary access denial until the failures reach
			// BLOCK_AFTER_FAILURES.
			for (int i = 0; i < RemotingProvider.BLOCK_AFTER_FAILURES; i++) {
				assertEquals(1045, assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "tester", "wrong")).getErrorCode());
			}
			// After that, even the right password fails with another error, because the address
			// itself is now blocked.
			assertNotEquals(1045, assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "tester", "secret")).getErrorCode());
		} finally {
			blocking.shutdown();
		}
	}
}
