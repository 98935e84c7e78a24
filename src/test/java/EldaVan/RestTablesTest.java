/*
 * Reads the REST-backed tables through ApiStandIn and checks the rows together with the URLs the
 * driver logged. connect gives each test a connection with a chosen bearer token, and rows clears
 * the shared request list, runs one query and copies its requests into a list the test owns. One
 * test can therefore collect the traffic of several queries, or compare two queries' URLs. The
 * tests cover paging, which WHERE and ORDER BY parts become query parameters or path segments and
 * which stay local, parent-scoped tables, array columns, system tables and the error for a wrong
 * token.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The Talkdesk tables read through the API stand-in; the requests sent are read from the log. */
class RestTablesTest {

	/**
	 * The identity function logs requests unchanged, so assertions can match the full path and
	 * query string.
	 */
	@RegisterExtension
	static final ApiStandIn API = new ApiStandIn(m -> m);
	private static final List<String> requests = API.requests;

	private static Connection connect(String token) throws SQLException {
		// The token is passed through as given; "wrong" is the value the tests use to get a 401.
		return DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=" + token
			+ ";Verbosity=3;Other=\"BaseURL=http://127.0.0.1:" + API.port + "\"");
	}

	/** The rows of the query, and the requests it sent. */
	private static List<List<Object>> rows(Connection c, String sql, List<String> sent) throws SQLException {
		// The list is shared and cleared here, so requests are copied out to sent before the next
		// call clears them.
		requests.clear();
		List<List<Object>> rows = JdbcStatementTest.rows(c, sql);
		sent.addAll(requests);
		return rows;
	}

	@Test
	void usersAreReadAcrossPagesAndByIdThroughThePathRoute() throws Exception {
		try (Connection c = connect("token")) {
			List<String> sent = new ArrayList<>();
			List<List<Object>> users = rows(c, "SELECT * FROM Users", sent);
			assertEquals(203, users.size());
			assertEquals("[u203, user203@example.com]", users.get(202).subList(0, 2).toString());
			assertEquals(2, sent.size());
			sent.clear();
			assertEquals("[[u002, Ben Carter]]", rows(c, "SELECT Id, Name FROM Users WHERE Id = 'u002'", sent).toString());
			// An equality on Id becomes the path segment /users/u002, not a query parameter.
			assertTrue(sent.get(0).endsWith("/users/u002"), sent.toString());
		}
	}

	@Test
	void filtersAndOrderGoToTheApiWhereTheScriptAllowsWithTheRowsOfLocalEvaluation() throws Exception {
		// Each pair is a query and a fragment its first request must contain; for example, the IN
		// list becomes ids=ct-01%2Cct-03, with the comma encoded.
		String[][] cases = {
			{ "SELECT Id, Name FROM Contacts WHERE Id IN ('ct-01', 'ct-03')", "ids=ct-01%2Cct-03" },
			{ "SELECT Id, Name FROM GuardianUsers WHERE Name LIKE '%a%' AND Id NOT IN ('u002')", "filter=%28contains%28name%2C%20%27a%27%29%20and%20id%20not%20in" },
			{ "SELECT Id, CreatedAt FROM Prompts WHERE CreatedAt >= '2024-01-01' AND CreatedAt <= '2024-06-30'", "created_at_from=2024-01-01T00%3A00%3A00.000%2B0000&created_at_to=" },
			{ "SELECT Number FROM Invoices WHERE InvoiceDate >= '2024-02-01' AND InvoiceDate <= '2024-03-31'", "filter=%28date%20ge%202024-02-01%20and%20date%20le%202024-03-31%29" },
			// Name LIKE 'A%' is no contains pattern, and Users.Name is not filterable: both stay local.
			{ "SELECT Id FROM GuardianUsers WHERE Name LIKE 'A%'", "/guardian/users?page=1" },
			{ "SELECT Id FROM Users WHERE Name LIKE '%Lima%' AND Active = true", "/users?active=true&page=1" },
		};
		try (Connection c = connect("token")) {
			for (String[] test : cases) {
				List<String> sent = new ArrayList<>();
				List<List<Object>> pushed = rows(c, test[0], sent);
				assertTrue(sent.get(0).contains(test[1]), sent.toString());
				assertFalse(pushed.isEmpty(), test[0]);
				// An OR with a condition on no column keeps the whole WHERE clause local.
				List<String> none = new ArrayList<>();
				String local = test[0].replace(" WHERE ", " WHERE (") + ") OR 1 = 0";
				// Local evaluation must give exactly the rows of the pushed-down query, in the
				// same order.
				assertEquals(pushed, rows(c, local, none), test[0]);
				assertFalse(none.get(0).contains("filter=") || none.get(0).contains("_from="), none.toString());
			}
			List<String> sent = new ArrayList<>();
			assertEquals("[[VIP Support], [Support], [Sales], [Billing]]", rows(c, "SELECT Name FROM Queues ORDER BY Name DESC", sent).toString());
			// The order is sent as order_by=name:desc, with the colon percent-encoded.
			assertTrue(sent.get(0).contains("order_by=name%3Adesc"), sent.toString());
		}
	}

	@Test
	void joinsAndAggregatesGiveTheRightRows() throws Exception {
		try (Connection c = connect("token")) {
			assertEquals("[[Ana Lima, q-sales], [Ben Carter, q-sales]]", JdbcStatementTest.rows(c, "SELECT u.Name, q.QueueId FROM Users u"
				+ " JOIN UserQueues q ON u.Id = q.UserId WHERE q.QueueId = 'q-sales' ORDER BY u.Name").toString());
			assertEquals("[[false, 40], [true, 163]]", JdbcStatementTest.rows(c,
				"SELECT Active, COUNT(*) FROM Users GROUP BY Active ORDER BY Active").toString());
			// A bare boolean condition filters as "= true" does.
			assertEquals("[[163]]", JdbcStatementTest.rows(c, "SELECT COUNT(*) FROM Users WHERE Active").toString());
			// All 40 inactive users have an Email containing "example", so the CONTAINS condition
			// removes none of them.
			assertEquals("[[40]]", JdbcStatementTest.rows(c, "SELECT COUNT(*) FROM Users WHERE NOT Active AND CONTAINS(Email, 'example')").toString());
			// The table cannot be read without a ContactId, and the error message names that
			// column.
			SQLException e = assertThrows(SQLException.class, () -> JdbcStatementTest.rows(c, "SELECT * FROM ContactIntegrations"));
			assertTrue(e.getMessage().contains("needs a value of ContactId"), e.getMessage());
		}
	}

	@Test
	void isTrueAndIsNotTrueGiveTheMatchingRowsAndNullIsNotTrue() throws Exception {
		try (Connection c = connect("token")) {
			// u003 is the only user below u005 whose Active is not true.
			assertEquals("[[u001], [u002], [u004]]", JdbcStatementTest.rows(c, "SELECT Id FROM Users WHERE Active IS TRUE AND Id < 'u005'").toString());
			// u003 is the only one of the four whose Name has no lowercase "a", so it alone is not
			// true.
			assertEquals("[[u003]]", JdbcStatementTest.rows(c, "SELECT Id FROM Users WHERE CONTAINS(Name, 'a') IS NOT TRUE AND Id < 'u005'").toString());
			// NULL is neither true nor false, so IS TRUE gives false and IS NOT TRUE gives true.
			assertEquals("[[false, true]]", JdbcStatementTest.rows(c, "SELECT NULL IS TRUE, NULL IS NOT TRUE").toString());
			assertEquals("[[call-02], [call-04]]", JdbcStatementTest.rows(c, "SELECT CallId FROM GuardianCallsQuality WHERE AffectedCall IS TRUE").toString());
		}
	}

	@Test
	void aParentScopedTableIsReadForEachParentRowWithoutItsKey() throws Exception {
		try (Connection c = connect("token")) {
			List<String> sent = new ArrayList<>();
			assertEquals("[[q-billing, 1], [q-sales, 2], [q-support, 3], [q-vip, 1]]",
				rows(c, "SELECT QueueId, COUNT(*) FROM UserQueues GROUP BY QueueId ORDER BY 1", sent).toString());
			// One request lists the queues, then one per queue reads its users: 1 + 4 = 5
			// requests, with q-vip last.
			assertEquals(5, sent.size());
			assertTrue(sent.get(0).contains("/ccaas/queues?") && sent.get(4).contains("/ccaas/queues/q-vip/users?"), sent.toString());
			assertEquals("[[camp-02, rl-02], [camp-04, rl-02]]", rows(c, "SELECT CampaignId, RecordListId FROM CampaignRecordLists WHERE RecordListId = 'rl-02'",
				sent).toString());
			// The rows of one parent all stay, though they share the key (a user's role history).
			assertEquals("[[u001, Agent], [u001, Admin], [u002, Agent], [u004, Agent], [u004, Supervisor]]",
				rows(c, "SELECT UserId, Role FROM GuardianUserRoles", sent).toString());
			// An IN list, which the path takes no value of, is read for each parent row and filters the rows.
			assertEquals("[[u006, q-billing], [u001, q-vip]]", rows(c, "SELECT * FROM UserQueues WHERE QueueId IN ('q-vip', 'q-billing')", sent).toString());
			sent.clear();
			// A value on the left of its column is turned around, so it still gives the key.
			assertEquals(2, rows(c, "SELECT * FROM UserQueues WHERE 'q-sales' = QueueId", sent).size());
			assertEquals(1, sent.size());
			sent.clear();
			// A subquery that does not name the outer query is read once, not for each user.
			assertEquals("[[u001]]", rows(c, "SELECT Id FROM Users WHERE Id IN (SELECT UserId FROM UserQueues WHERE QueueId = 'q-vip')", sent).toString());
			// The subquery is read once, not once per user, so the count stays at 3 whatever the
			// number of users.
			assertEquals(3, sent.size());
		}
	}

	@Test
	void arrayColumnsComeBackAsTheirJsonText() throws Exception {
		try (Connection c = connect("token")) {
			assertEquals("[[[{\"label\":\"mobile\",\"number\":\"+15555550134\"}]]]",
				JdbcStatementTest.rows(c, "SELECT Phones FROM Contacts WHERE Id = 'ct-03'").toString());
			// An array of strings keeps its JSON quotes in the returned text.
			assertEquals("[[[\"TUESDAY\",\"THURSDAY\"]]]", JdbcStatementTest.rows(c, "SELECT WorkingDays FROM Teams WHERE Id = 't-03'").toString());
			// = on an array column matches the rows that hold the value among their elements.
			assertEquals("[[cb-01, [\"t-01\"]], [cb-03, [\"t-01\",\"t-02\"]]]",
				JdbcStatementTest.rows(c, "SELECT CallbackId, Teams FROM Callbacks WHERE Teams = 't-01'").toString());
		}
	}

	@Test
	void systemTablesTestTheConnectionAndListTheKeys() throws Exception {
		try (Connection c = connect("token"); Connection wrong = connect("wrong")) {
			// A working connection gives an empty result; a wrong token gives the same error code
			// as an ordinary query.
			assertEquals("[]", JdbcStatementTest.rows(c, "SELECT * FROM Sys_Connect").toString());
			assertEquals(262147, assertThrows(SQLException.class, () -> JdbcStatementTest.rows(wrong, "SELECT * FROM Sys_Connect")).getErrorCode());
			// UserQueues has a two-column primary key, with one row per column and UserId first.
			assertEquals("[[PrimaryKey, UserId, true], [PrimaryKey, QueueId, true]]", JdbcStatementTest.rows(c,
				"SELECT IndexName, ColumnName, IsPrimary FROM Sys_Indexes WHERE TableName = 'UserQueues'").toString());
			// The rows are listed table by table, UserQueues first, then Users.
			assertEquals("[[UserQueues, UserId], [UserQueues, QueueId], [Users, Id]]", JdbcStatementTest.rows(c,
				"SELECT TableName, ColumnName FROM Sys_Indexes WHERE TableName IN ('Users', 'UserQueues')").toString());
			// The table exists but holds no rows.
			assertEquals("[]", JdbcStatementTest.rows(c, "SELECT * FROM sys_extensionColumns").toString());
		}
	}

	@Test
	void aWrongTokenFailsWithTheAuthenticationError() throws Exception {
		try (Connection c = connect("wrong")) {
			SQLException e = assertThrows(SQLException.class, () -> JdbcStatementTest.rows(c, "SELECT Id FROM Users"));
			// The error code and the 401 at the start of the message match those of the OAuth
			// tests.
			assertEquals(262147, e.getErrorCode());
			assertTrue(e.getMessage().startsWith("HTTP protocol error. 401"), e.getMessage());
		}
	}
}
