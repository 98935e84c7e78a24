/*
 * Runs SQL through the driver's in-memory query engine and compares whole result sets rendered as
 * text. Each test opens its own connection with JdbcStatementTest.connect and reads rows with
 * JdbcStatementTest.rows, which gives a list of rows, each a list of column values. Most queries
 * read the derived table T, four rows built from literals, so every expected value can be worked
 * out from T alone. The other queries read the system tables sys_instructions and
 * INFORMATION_SCHEMA.PARAMETERS, which list the parameters of the driver's stored procedures.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;
import org.junit.jupiter.api.Test;

class QueryEngineTest {

	/**
	 * Four rows of (x, y): (1, b), (2, NULL), (1, a), (3, c); the repeated x = 1 and the NULL y
	 * let grouping, NULL ordering and DISTINCT show, and for example SUM(x) = 1 + 2 + 1 + 3 = 7.
	 */
	private static final String T = "(SELECT 1 AS x, 'b' AS y UNION ALL SELECT 2, NULL UNION ALL SELECT 1, 'a' UNION ALL SELECT 3, 'c') t";

	@Test
	void systemTablesGiveTheirRows() throws Exception {
		try (Connection c = JdbcStatementTest.connect()) {
			String text = (String) JdbcStatementTest.rows(c, "SELECT * FROM sys_instructions").get(0).get(0);
			assertTrue(text.startsWith("Applies to: Examplesoft Driver for Talkdesk build 26.0.9839.0." + System.lineSeparator()
				+ "# Using the Talkdesk JDBC driver"), text);
			List<List<Object>> parameters = JdbcStatementTest.rows(c, "SELECT * FROM INFORMATION_SCHEMA.PARAMETERS");
			// There are ten rows, one per procedure parameter; the fifth row, at index 4, is
			// CallId, the first parameter of GetCallRecordings.
			assertEquals(10, parameters.size());
			assertEquals("[def, Talkdesk, GetCallRecordings, 1, IN, CallId, VARCHAR, 2000, 6000, null, null, utf8, utf8, varchar(2000), PROCEDURE]",
				parameters.get(4).toString());
			// ORDER BY 1 sorts by parameter name, so CallbackUrl comes before Scope even though
			// Scope has the lower position.
			assertEquals("[[CallbackUrl, 3], [Scope, 2]]", JdbcStatementTest.rows(c, "SELECT PARAMETER_NAME, ORDINAL_POSITION FROM"
				+ " INFORMATION_SCHEMA.PARAMETERS WHERE SPECIFIC_NAME = 'GetOAuthAccessToken' AND ORDINAL_POSITION IN (2, 3) ORDER BY 1").toString());
		}
	}

	@Test
	void rowsAreGroupedJoinedSortedAndLimitedByThePlan() throws Exception {
		try (Connection c = JdbcStatementTest.connect()) {
			// x = 1 appears twice, so it leads with n = 2; the ties at n = 1 are broken by x
			// descending, putting 3 before 2.
			assertEquals("[[1, 2], [3, 1], [2, 1]]", JdbcStatementTest.rows(c,
				"SELECT t.x, COUNT(*) AS n FROM " + T + " GROUP BY t.x ORDER BY n DESC, t.x DESC").toString());
			// Only x = 1 has more than one row, and its COUNT(y) is 2 because both of its y values
			// are non-null.
			assertEquals("[[1, 2]]", JdbcStatementTest.rows(c, "SELECT x, COUNT(y) FROM " + T + " GROUP BY x HAVING COUNT(*) > 1").toString());
			assertEquals("[[7, 3, 1]]", JdbcStatementTest.rows(c, "SELECT SUM(x), MAX(x), MIN(x) FROM " + T).toString());
			// COUNT(*) counts the rows, also those whose first column is NULL.
			assertEquals("[[4]]", JdbcStatementTest.rows(c, "SELECT COUNT(*) FROM (SELECT y FROM " + T + ") u").toString());
			// NULL sorts first in ascending order.
			assertEquals("[[null], [a], [b], [c]]", JdbcStatementTest.rows(c, "SELECT y FROM " + T + " ORDER BY y").toString());
			// The y filter drops x = 2, and DISTINCT merges the two x = 1 rows, which leaves 1 and
			// 3 within the limit of two.
			assertEquals("[[1], [3]]", JdbcStatementTest.rows(c, "SELECT DISTINCT x FROM " + T + " WHERE y IS NOT NULL ORDER BY x LIMIT 2").toString());
			// Sorted x is 1, 1, 2, 3; skipping two rows and taking two gives 2 and 3.
			assertEquals("[[2], [3]]", JdbcStatementTest.rows(c, "SELECT x FROM " + T + " ORDER BY x LIMIT 2 OFFSET 2").toString());
			// b.x < 3 sits in ON, so a.x = 3 keeps its row with a NULL y instead of being filtered
			// out, and a.x = 2 matches T's row whose y is NULL.
			assertEquals("[[1, a], [1, b], [2, null], [3, null]]", JdbcStatementTest.rows(c, "SELECT a.x, b.y FROM (SELECT 1 AS x UNION"
				+ " SELECT 2 UNION SELECT 3) a LEFT JOIN " + T.replace(" t", " b") + " ON a.x = b.x AND b.x < 3 ORDER BY a.x, b.y").toString());
			// UNION drops the repeated 1 before the descending sort.
			assertEquals("[[3], [2], [1]]", JdbcStatementTest.rows(c, "SELECT 1 AS v UNION SELECT 3 UNION SELECT 2 UNION SELECT 1 ORDER BY 1 DESC").toString());
		}
	}

	@Test
	void naturalJoinsUnqualifiedColumnsAndUnionsInSubqueries() throws Exception {
		try (Connection c = JdbcStatementTest.connect()) {
			// NATURAL JOIN matches on both x and y; only (1, b) is in both, and T's (2, NULL)
			// cannot match (2, z).
			assertEquals("[[1, b]]", JdbcStatementTest.rows(c, "SELECT t.x, t.y FROM " + T
				+ " NATURAL JOIN (SELECT 1 AS x, 'b' AS y UNION ALL SELECT 2, 'z') u").toString());
			// each row has a NULL in some column, so none matches itself; a WHERE link keeps it NATURAL
			assertEquals("[[0]]", JdbcStatementTest.rows(c, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.PARAMETERS a NATURAL JOIN"
				+ " INFORMATION_SCHEMA.PARAMETERS b WHERE a.ORDINAL_POSITION = b.ORDINAL_POSITION").toString());
			// Unqualified x and z each resolve to the only table that has that column, so the join
			// keeps T's two x = 1 rows.
			assertEquals("[[a], [b]]", JdbcStatementTest.rows(c, "SELECT y FROM " + T + " JOIN (SELECT 1 AS z) u ON x = z ORDER BY y").toString());
			// A scalar subquery over a union returns its single value, here the maximum 2.
			assertEquals("[[2]]", JdbcStatementTest.rows(c, "SELECT (SELECT MAX(x) FROM (SELECT 1 AS x UNION SELECT 2) u)").toString());
		}
	}

	@Test
	void correlatedSubqueriesRunPerOuterRowAndInSubqueriesGiveLists() throws Exception {
		try (Connection c = JdbcStatementTest.connect()) {
			// Positions run from 1 to 5, so only parameters at positions 1 and 2 have a row at
			// position + 3; the correlated count gives each one's procedure size, for example 5
			// for the procedure with AuthMode and Scope.
			assertEquals("[[PromptId, 4], [FileName, 4], [CallId, 1], [AuthMode, 5], [Scope, 5]]",
				JdbcStatementTest.rows(c, "SELECT p.PARAMETER_NAME, (SELECT COUNT(*)"
				+ " FROM INFORMATION_SCHEMA.PARAMETERS q WHERE q.SPECIFIC_NAME = p.SPECIFIC_NAME) FROM INFORMATION_SCHEMA.PARAMETERS p"
				+ " WHERE EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.PARAMETERS q WHERE q.ORDINAL_POSITION = p.ORDINAL_POSITION + 3)").toString());
			// NOT IN removes 1 and 2, leaving only x = 3, whose y is c.
			assertEquals("[[c]]", JdbcStatementTest.rows(c, "SELECT y FROM " + T + " WHERE x NOT IN (SELECT 1 UNION SELECT 2)").toString());
		}
	}

	@Test
	void uncorrelatedExistsIsEvaluatedNotDropped() throws Exception {
		try (Connection c = JdbcStatementTest.connect()) {
			// An EXISTS that uses no outer column is still evaluated, and NOT EXISTS over a
			// one-row query removes the only row.
			assertEquals("[]", JdbcStatementTest.rows(c, "SELECT 1 WHERE NOT EXISTS (SELECT 1)").toString());
			// The ON condition is always false, so the left row survives with a NULL y, while
			// EXISTS in the select list yields true.
			assertEquals("[[1, null, true]]", JdbcStatementTest.rows(c, "SELECT a.x, b.y, EXISTS (SELECT 1) FROM (SELECT 1 AS x) a"
				+ " LEFT JOIN (SELECT 2 AS y) b ON EXISTS (SELECT 1 WHERE 1 = 0)").toString());
		}
	}

	@Test
	void conditionsInTheSelectListGiveBooleansNotFilters() throws Exception {
		// For x = 2, NULL and 0, x > 1 gives true, null and false: a comparison with NULL yields
		// NULL in the column and does not remove the row.
		String sql = "SELECT x > 1 AS big, 2 IN (SELECT 1 UNION SELECT 2), 1 = 1 FROM (SELECT 2 AS x UNION ALL SELECT NULL UNION ALL SELECT 0) t";
		try (Connection c = JdbcStatementTest.connect(); ResultSet r = c.createStatement().executeQuery(sql)) {
			// The comparison column is typed BOOLEAN and keeps its alias as the label.
			assertEquals(Types.BOOLEAN, r.getMetaData().getColumnType(1));
			assertEquals("big", r.getMetaData().getColumnLabel(1));
			assertEquals("[[true, true, true], [null, true, true], [false, true, true]]", JdbcStatementTest.rows(c, sql).toString());
		}
	}

	@Test
	void unionColumnsTakeThePromotedTypeAndNullDoesNotDecide() throws Exception {
		try (Connection c = JdbcStatementTest.connect(); ResultSet r = c.createStatement().executeQuery(
				"SELECT x FROM (SELECT 2 AS x UNION ALL SELECT NULL) t")) {
			// The NULL branch has no type of its own, so the column takes INTEGER from the branch
			// holding 2.
			assertEquals(Types.INTEGER, r.getMetaData().getColumnType(1));
			assertTrue(r.next());
			assertEquals(2, r.getObject(1));
			// When the second branch holds a decimal, the column is promoted, and 2.5 keeps its
			// fraction.
			assertEquals("[[1], [2.5]]", JdbcStatementTest.rows(c, "SELECT 1 AS a UNION ALL SELECT 2.5").toString());
		}
	}

	@Test
	void aTumblingOrHoppingWindowIsPlannedAsTheWindowNodeOfItsAggregate() throws Exception {
		try (Connection c = JdbcStatementTest.connect()) {
			// Over T the window functions give the plain aggregates: COUNT(*) is 4 and SUM(x) is
			// 7.
			assertEquals("[[4, 7]]", JdbcStatementTest.rows(c, "SELECT TumblingWindow(COUNT(*), 'hour', 1), HoppingWindow(SUM(x), 'hour', 2, 1) FROM " + T).toString());
			// EXPLAIN shows the window call kept whole under its alias m, not reduced to the bare
			// aggregate.
			assertTrue(JdbcStatementTest.rows(c, "EXPLAIN SELECT TumblingWindow(MAX(x), 'hour', 1) m FROM " + T).toString()
				.contains("m = TumblingWindow(MAX(x), 'hour', 1)"));
		}
	}
}
