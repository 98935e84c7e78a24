/*
 * Checks Statement and PreparedStatement behaviour: result sets and metadata of FROM-less selects,
 * java.time getters, EXPLAIN plans, refusal of write statements, batches and parameter binding.
 * connect opens a connection with only an account and a token. rows drains every row of a query
 * into per-row lists of getObject values, and other test classes reuse it in that shape.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class JdbcStatementTest {

	static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=t");
	}

	/** The rows of a query, each as its values in column order. */
	static List<List<Object>> rows(Connection c, String sql) throws SQLException {
		List<List<Object>> rows = new ArrayList<>();
		// The statement and result set are closed here, but the connection stays with the caller
		// so several queries can share it.
		try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			while (r.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
					row.add(r.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	void selectsWithoutFromReturnOneRowWithTheirMetadata() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// execute returns true because the first result is a result set.
			assertTrue(s.execute("SELECT 2+3 AS x"));
			try (ResultSet r = s.getResultSet()) {
				assertEquals("x", r.getMetaData().getColumnLabel(1));
				assertEquals(Types.INTEGER, r.getMetaData().getColumnType(1));
				assertTrue(r.next());
				// Lookup by label ignores case: "X" finds the column labelled x.
				assertEquals(5, r.getInt("X"));
				assertFalse(r.next());
			}
			try (ResultSet r = s.executeQuery("SELECT 1 AS a, 'k' AS b, NULL AS n, CASE WHEN 2 > 1 THEN 'yes' ELSE 'no' END AS c,"
				+ " CASE 3 WHEN 2 THEN 'two' WHEN 3 THEN 'three' END AS d, CASE 1 WHEN 2 THEN 'two' END AS e")) {
				ResultSetMetaData m = r.getMetaData();
				assertEquals(6, m.getColumnCount());
				// A CASE whose branches are all strings reports VARCHAR.
				assertEquals(Types.VARCHAR, m.getColumnType(4));
				assertTrue(r.next());
				// getString gives Java null for SQL NULL, which concatenates as "null". A simple
				// CASE with no matching WHEN and no ELSE also gives null.
				assertEquals("1|k|null|yes|three|null", r.getString(1) + "|" + r.getString(2) + "|" + r.getString(3) + "|"
					+ r.getString(4) + "|" + r.getString(5) + "|" + r.getString(6));
				// wasNull refers to the last getString call, on column 6, which held null.
				assertTrue(r.wasNull());
			}
			assertEquals(0, rows(c, "SELECT 1 AS a WHERE 1 = 0").size());
			// A constant item's error reads as the same error at run time.
			SQLException e = assertThrows(SQLException.class, () -> rows(c, "SELECT 1 / 0"));
			// Dividing constants by zero fails when the query runs, with vendor code 393217
			// returned by getErrorCode.
			assertEquals("393217 Divide by zero.", e.getErrorCode() + " " + e.getMessage());
			// setMaxRows stays on s for later queries; here it cuts the three-row UNION to two
			// rows.
			s.setMaxRows(2);
			try (ResultSet r = s.executeQuery("SELECT 1 AS a UNION SELECT 2 UNION SELECT 3")) {
				assertTrue(r.next() && r.next());
				assertFalse(r.next());
			}
		}
	}

	@Test
	void datetimeColumnGivenAsJavaTimeTypes() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement();
			ResultSet r = s.executeQuery("SELECT CAST('2024-01-02 03:04:05' AS DATETIME) AS t, CAST(NULL AS DATETIME) AS n")) {
			assertTrue(r.next());
			assertEquals(java.time.LocalDateTime.of(2024, 1, 2, 3, 4, 5), r.getObject(1, java.time.LocalDateTime.class));
			assertEquals(java.time.LocalDate.of(2024, 1, 2), r.getObject("t", java.time.LocalDate.class));
			assertNull(r.getObject(2, java.time.LocalDateTime.class));
		}
	}

	@Test
	void explainGivesThePlanAndWritesFail() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			List<List<Object>> plan = rows(c, "EXPLAIN SELECT Name FROM Users WHERE Active = true ORDER BY Name");
			assertEquals("[1, Prepare to execute, new_query=true]", plan.get(0).toString());
			// The READ TABLE step asks for Active as well as Name, because the filter needs Active
			// even though it is not selected.
			assertEquals("[2, READ TABLE, SELECT Users.Name, Users.Active FROM Users WHERE Active = true ORDER BY Users.Name]", plan.get(1).toString());
			assertEquals("[[FILTER, Active = true], [OUTPUT, Name = Name], [ORDER BY, Name]]",
				plan.subList(2, 5).stream().map(r -> r.subList(1, 3)).collect(java.util.stream.Collectors.toList()).toString());
			assertEquals("The query cannot be executed: [TRUNCATE] is not supported.",
				assertThrows(SQLException.class, () -> s.execute("TRUNCATE TABLE Users")).getMessage());
			assertEquals("The query cannot be executed: [DELETE] is not supported.",
				assertThrows(SQLException.class, () -> s.executeUpdate("DELETE FROM Users WHERE Id = 'u1'")).getMessage());
			// executeQuery refuses DELETE too; only the exception type is checked.
			assertThrows(SQLException.class, () -> s.executeQuery("DELETE FROM Users"));
		}
	}

	@Test
	void batchGivesCountsAndAFailedRowRaisesBatchUpdateException() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.addBatch("SELECT 1");
			s.addBatch("SELECT * FROM sys_instructions");
			// Each query in a batch counts as SUCCESS_NO_INFO. Running the batch empties it, so
			// the second call returns an empty array.
			assertArrayEquals(new int[] { Statement.SUCCESS_NO_INFO, Statement.SUCCESS_NO_INFO }, s.executeBatch());
			assertArrayEquals(new int[0], s.executeBatch());
			s.addBatch("SELECT 1");
			s.addBatch("DELETE FROM Users");
			s.addBatch("SELECT 2");
			// The failing DELETE does not stop the rest: every entry gets a count, with
			// EXECUTE_FAILED in the DELETE's place. The exception carries the failed statement's
			// message.
			BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
			assertEquals("The query cannot be executed: [DELETE] is not supported.", e.getMessage());
			assertArrayEquals(new int[] { Statement.SUCCESS_NO_INFO, Statement.EXECUTE_FAILED, Statement.SUCCESS_NO_INFO }, e.getUpdateCounts());
		}
		// SQL rows and parameter rows in one batch make three segments, one count per row
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement("SELECT ? AS v")) {
			p.addBatch("SELECT 1");
			p.addBatch("SELECT 2");
			p.setInt(1, 3);
			p.addBatch();
			p.addBatch("SELECT 4");
			// Every addBatch call gives one count, whether it adds SQL text or the bound
			// parameters: three texts and one parameter row make 4.
			assertEquals(4, p.executeBatch().length);
		}
	}

	@Test
	void preparedStatementsBindTheirParameters() throws Exception {
		try (Connection c = connect(); PreparedStatement p = c.prepareStatement("SELECT ? + 1 AS n, ? AS s")) {
			p.setInt(1, 41);
			// The quote in "it's" comes back unchanged, so the caller does not escape bound
			// values.
			p.setString(2, "it's");
			try (ResultSet r = p.executeQuery()) {
				assertTrue(r.next());
				assertEquals(42, r.getInt(1));
				assertEquals("it's", r.getString("s"));
			}
			p.clearParameters();
			p.setInt(1, 1);
			// clearParameters unsets every parameter. Setting only the first leaves parameter 2
			// unset, which is reported when the query executes.
			assertEquals("The value of the parameter 2 is not set.", assertThrows(SQLException.class, p::executeQuery).getMessage());
		}
	}
}
