/*
 * Runs CROSS APPLY OPENJSON queries and grouped, sorted queries against a TalkdeskApiStub serving
 * stubs/data. All tests share one stub and one connection: the BeforeAll method starts the stub on
 * a free port and connects to it, and the AfterAll method closes the connection before stopping
 * the stub.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CROSS APPLY over array columns and grouped queries sorted over a derived table, through the API stand-in. */
class CrossApplyTest {

	private static TalkdeskApiStub stub;
	private static Connection c;

	@BeforeAll
	static void start() throws Exception {
		stub = new TalkdeskApiStub(new File("stubs/data"), "token");
		c = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=token;Other=\"BaseURL=http://127.0.0.1:"
			+ stub.start(0) + "\"");
	}

	@AfterAll
	static void stop() throws SQLException {
		c.close();
		stub.stop();
	}

	@Test
	void crossApplyOfAnArrayColumnGivesARowPerElement() throws Exception {
		String rows = JdbcStatementTest.rows(c, "SELECT c.Id, p.[key], p.value, p.type FROM Contacts c CROSS APPLY OPENJSON(c.Phones) p").toString();
		// Each array element gives one row, with its index as key, the element as JSON text as
		// value, and 5 as its type.
		assertTrue(rows.startsWith("[[ct-01, 0, {\"label\":\"work\",\"number\":\"+15555550131\"}, 5], [ct-01, 1, "), rows);
		// ct-04 has no phones, so no row; ct-05 has three.
		assertEquals(7, JdbcStatementTest.rows(c, "SELECT c.Id FROM Contacts c CROSS APPLY OPENJSON(c.Phones) p").size());
		// A column OPENJSON cannot resolve fails with a message naming the alias and the column.
		SQLException e = assertThrows(SQLException.class, () -> JdbcStatementTest.rows(c, "SELECT * FROM Contacts c CROSS APPLY OPENJSON(c.Nope) p"));
		assertEquals("Column or function 'c.Nope' is not recognized", e.getMessage());
	}

	@Test
	void aGroupingByAnExpressionIsSortedOverItsColumns() throws Exception {
		// Groups come back sorted by the alias u in descending order, and LIMIT 2 keeps the first
		// two.
		assertEquals("[[Initech, 1], [Globex, 2]]", JdbcStatementTest.rows(c,
			"SELECT RTRIM(Company) u, COUNT(*) FROM Contacts GROUP BY RTRIM(Company) ORDER BY u DESC LIMIT 2").toString());
		// MAX(Name) is no item of the select list: it becomes a column of the derived table.
		assertEquals("[[Acme Corp], [Initech], [Globex]]", JdbcStatementTest.rows(c,
			"SELECT RTRIM(Company) FROM Contacts GROUP BY RTRIM(Company) ORDER BY MAX(Name)").toString());
		// An unknown function in the grouping fails with a not-supported message.
		SQLException e = assertThrows(SQLException.class,
			() -> JdbcStatementTest.rows(c, "SELECT FOO(Company) f FROM Contacts GROUP BY FOO(Company) ORDER BY f"));
		assertEquals("The function 'FOO' is not supported.", e.getMessage());
	}

	@Test
	void aScalarSubqueryReadsADerivedTableWithoutFrom() throws Exception {
		// The scalar subquery reads a derived table that has no FROM of its own.
		assertEquals("[[2]]", JdbcStatementTest.rows(c, "SELECT (SELECT MAX(x) FROM (SELECT 2 AS x) d)").toString());
	}
}
