/*
 * Runs queries shaped by the planner (grouping, natural joins, window and frame functions, pivots,
 * several statements in one text, parameters) against the server that the ApiStandIn extension
 * starts once for the class. connect points the driver at it through a BaseURL inside Other that
 * uses API.port. The expected rows depend on the data that server returns, for example 40 inactive
 * and 163 active users. rows gives JdbcStatementTest.rows as a string for compact comparison.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Queries over the Talkdesk tables that the planner shapes: grouped sorts, joins, windows, pivots, several statements. */
class PlanningTest {

	@RegisterExtension
	static final ApiStandIn API = new ApiStandIn(m -> m);

	private static Connection connect() throws SQLException {
		// The quotes keep the inner BaseURL setting together as the single value of Other.
		return DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=token;Other=\"BaseURL=http://127.0.0.1:"
			+ API.port + "\"");
	}

	private static String rows(Connection c, String sql) throws SQLException {
		return JdbcStatementTest.rows(c, sql).toString();
	}

	@Test
	void groupedQueriesAreSortedByAliasPositionAndDirection() throws Exception {
		try (Connection c = connect()) {
			String grouped = "SELECT Active AS a, COUNT(*) AS n FROM Users GROUP BY Active ORDER BY ";
			// ORDER BY 1 sorts by the first select item, and ordering by the alias a with DESC
			// reverses that.
			assertEquals("[[false, 40], [true, 163]]", rows(c, grouped + "1"));
			assertEquals("[[true, 163], [false, 40]]", rows(c, grouped + "a DESC"));
		}
	}

	@Test
	void aGroupingByAnOperatorExpressionGroupsItsValues() throws Exception {
		try (Connection c = connect()) {
			// the literals of x % 3 are no columns the table is asked for
			assertEquals("[[0, 68], [1, 67], [2, 68]]", rows(c, "SELECT Extension % 3 AS k, COUNT(*) FROM Users GROUP BY Extension % 3 ORDER BY k"));
			// an aggregate sorted by and not selected is counted as written, not as COUNT(DISTINCT *)
			assertEquals("[[11], [10], [12]]", rows(c, "SELECT Extension / 100 AS b FROM Users GROUP BY Extension / 100 ORDER BY COUNT(*) DESC"));
			// An expression over an aggregate that is not selected still orders the groups.
			assertEquals("[[12], [11], [10]]", rows(c, "SELECT Extension / 100 AS b FROM Users GROUP BY Extension / 100 ORDER BY MIN(Extension) + 1 DESC"));
		}
	}

	@Test
	void aNaturalJoinGivesEachSharedColumnOnce() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT * FROM Contacts NATURAL JOIN Users")) {
			java.util.List<String> labels = new java.util.ArrayList<>();
			for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
				labels.add(r.getMetaData().getColumnLabel(i));
			}
			// Id and Name, the columns the two tables share, appear once at the front, followed by
			// the remaining Contacts columns and then the remaining Users columns.
			assertEquals("[Id, Name, Company, Phones, Emails, Email, Active, Gender, Extension, ExternalPhoneNumber, CreatedAt]", labels.toString());
			// A natural join with a derived table matches on both Id and Name.
			assertEquals("[[Ana Lima, ana.lima@example.com]]", rows(c, "SELECT Name, Email FROM Users NATURAL JOIN (SELECT 'u001' AS Id, 'Ana Lima' AS Name) u"));
			// the derived table's own columns stay as written
			assertEquals("[[Ana Lima, 1001], [Ben Carter, 1002]]", rows(c, "SELECT Name, x FROM Users u NATURAL JOIN"
				+ " (SELECT Name, Extension AS x FROM Users WHERE Extension < 1003) c ORDER BY x"));
		}
	}

	@Test
	void windowFunctionsGiveTheValuesOfTheirPartitions() throws Exception {
		try (Connection c = connect()) {
			// Partitions are formed after the WHERE filter. ROW_NUMBER counts in descending Id
			// order, COUNT(*) with ORDER BY is a running count, and SUM without ORDER BY is the
			// partition total. u003 is alone in its partition, so it gets 1, 1 and its own 1003.
			assertEquals("[[u001, 4, 1, 4012], [u002, 3, 2, 4012], [u003, 1, 1, 1003], [u004, 2, 3, 4012], [u005, 1, 4, 4012]]",
				rows(c, "SELECT Id, ROW_NUMBER() OVER (PARTITION BY Active ORDER BY Id DESC), COUNT(*) OVER (PARTITION BY Active ORDER BY Id),"
					+ " SUM(Extension) OVER (PARTITION BY Active) FROM Users WHERE Id < 'u006'"));
		}
	}

	@Test
	void executeOfSeveralStatementsGivesTheirResultsInTurn() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// The two statements are separated by a semicolon. execute is true because the first
			// result is a result set.
			assertTrue(s.execute("SELECT Id FROM Users WHERE Id = 'u002'; SELECT 2 AS b, 3 AS c"));
			try (ResultSet r = s.getResultSet()) {
				assertTrue(r.next());
				assertEquals("u002", r.getString(1));
				assertFalse(r.next());
			}
			// getMoreResults moves to the second statement's result, and the first result set is
			// already closed.
			assertTrue(s.getMoreResults());
			try (ResultSet r = s.getResultSet()) {
				assertEquals("c", r.getMetaData().getColumnLabel(2));
				assertTrue(r.next());
				assertEquals(3, r.getInt(2));
			}
			assertFalse(s.getMoreResults());
			// After the last result getMoreResults is false and the update count is -1, which
			// means there are no more results.
			assertEquals(-1, s.getUpdateCount());
		}
		// the ? are numbered through the whole text
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement("SELECT ? AS a; SELECT ? AS b")) {
			p.setString(1, "x");
			p.setInt(2, 7);
			// The first parameter belongs to the first statement and the second to the second, so
			// b reads back as 7.
			assertTrue(p.execute());
			assertTrue(p.getMoreResults());
			try (ResultSet r = p.getResultSet()) {
				assertTrue(r.next());
				assertEquals("7", r.getString("b"));
			}
		}
	}

	@Test
	void aPreparedStatementWithAParameterUnsetFails() throws Exception {
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement("SELECT Id FROM Users WHERE Id = ?")) {
			// The unset parameter is reported when the query executes, both before it is set and
			// after clearParameters.
			assertEquals("The value of the parameter 1 is not set.", assertThrows(SQLException.class, p::executeQuery).getMessage());
			p.setString(1, "u001");
			assertTrue(p.executeQuery().next());
			p.clearParameters();
			assertEquals("The value of the parameter 1 is not set.", assertThrows(SQLException.class, p::executeQuery).getMessage());
		}
	}

	@Test
	void aFrameWindowReadsTheRowsOfItsTimeFrame() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			String frame = "SELECT Id, FRAME_SUM(Extension) OVER (ORDER BY CreatedAt RANGE BETWEEN ";
			StringBuilder ids = new StringBuilder();
			// For this span only three ids come back, so the frame also limits which rows are
			// returned.
			for (ResultSet r = s.executeQuery(frame + "'2023-01-02' AND '2023-01-04 12:00') FROM Users"); r.next();) {
				ids.append(r.getString(1)).append(' ');
			}
			assertEquals("u002 u003 u004 ", ids.toString());
			// An UNBOUNDED PRECEDING start up to 2023-01-03 gives two rows.
			assertEquals(2, JdbcStatementTest.rows(c, frame + "UNBOUNDED PRECEDING AND '2023-01-03') FROM Users").size());
			// A plain number as the frame start is refused.
			assertThrows(SQLException.class, () -> s.executeQuery(frame + "5 AND '2023-01-03') FROM Users"));
		}
	}

	@Test
	void pivotAndUnpivotTurnTheRowsOfATable() throws Exception {
		try (Connection c = connect()) {
			// Each IN value becomes a column named by its alias. A row whose Active value matches
			// the other column gets null in this one.
			assertEquals("[[u002, 1002, null], [u003, null, 1003]]", rows(c, "SELECT Id, yes, no FROM Users"
				+ " PIVOT (SUM(Extension) FOR Active IN (true AS yes, false AS no)) p WHERE Id IN ('u002', 'u003') ORDER BY Id"));
			// a COUNT of a value that no row has is 0
			assertEquals("[[false, 20, 0], [true, 81, 0]]", rows(c, "SELECT * FROM (SELECT Gender, Active FROM Users) s"
				+ " PIVOT (COUNT(Gender) FOR Gender IN ('male', 'other')) p ORDER BY Active"));
			// on a later table of the FROM clause
			assertEquals("[[true, 81]]", rows(c, "SELECT a.k, p.male FROM (SELECT true AS k) a JOIN (SELECT Gender, Active FROM Users) s"
				+ " PIVOT (COUNT(Gender) FOR Gender IN ('male', 'other')) p ON p.Active = a.k"));
			// UNPIVOT turns each listed column into its own row: col holds the column's name and
			// val its value.
			assertEquals("[[u003, Name, Chloe Dubois], [u003, Email, chloe.dubois@example.com]]", rows(c, "SELECT Id, col, val FROM Users"
				+ " UNPIVOT (val FOR col IN (Name, Email)) u WHERE Id = 'u003'"));
		}
	}
}
