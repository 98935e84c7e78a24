/*
 * Runs SQL through a driver connection and checks the rows, the EXPLAIN text or the error message
 * that come back. The cases cover the rewrites the engine applies before planning: CTE column
 * lists, GROUP BY and ORDER BY positions, NULLIF, INTERVAL arithmetic, IN lists, NOT, IS NULL,
 * LIMIT and OFFSET, joins implied by WHERE, value carry-over across joins and date comparisons.
 * Most queries read the small derived table T, so each result can be worked out by hand; EXPLAIN
 * output is matched by substring.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

/** The rewriters and rules the engine runs on a query before planning it. */
class QueryRewritersTest {

	/**
	 * Four rows, (1, 'b'), (2, NULL), (1, 'a') and (3, 'c'), so x holds 1 twice.
	 */
	private static final String T = " FROM (SELECT 1 AS x, 'b' AS y UNION ALL SELECT 2, NULL UNION ALL SELECT 1, 'a' UNION ALL SELECT 3, 'c') t";

	/**
	 * Each query opens its own connection, which try-with-resources closes.
	 */
	private static String rows(String sql) throws SQLException {
		try (Connection c = JdbcStatementTest.connect()) {
			return JdbcStatementTest.rows(c, sql).toString();
		}
	}

	/**
	 * Each call also asserts the error code, showing the message when the code differs.
	 */
	private static String error(String sql) {
		SQLException e = assertThrows(SQLException.class, () -> rows(sql));
		assertEquals(393217, e.getErrorCode(), e.getMessage());
		return e.getMessage();
	}

	@Test
	void withQueriesRunWithTheirColumnListsAndWrongDefinitionsFail() throws Exception {
		// a yields 1 and 2 and b(w) yields 10 and 20, so joining on b.w = a.v * 10 pairs 10 with 1
		// and 20 with 2.
		assertEquals("[[10, 1], [20, 2]]", rows("WITH a AS (SELECT 1 AS v UNION ALL SELECT 2), b(w) AS (SELECT v * 10 FROM a)"
			+ " SELECT b.w, a.v FROM b JOIN a ON b.w = a.v * 10 ORDER BY 1"));
		// The column list renames the first query of a union; its ORDER BY follows the new names.
		assertEquals("[[3, 4], [1, 2]]", rows("WITH c(p, q) AS (SELECT 1 AS x, 2 AS y UNION ALL SELECT 3, 4 ORDER BY y DESC) SELECT * FROM c"));
		assertEquals("'c' has more columns than were specified in the column list.", error("WITH c(p) AS (SELECT 1, 2 UNION ALL SELECT 3, 4) SELECT * FROM c"));
		assertEquals("Wildcard columns are not supported in the definition of CTE 'c' when a column list is specified.",
			error("WITH c(p) AS (SELECT *" + T + ") SELECT p FROM c"));
		assertEquals("Aggregate functions, GROUP BY or HAVING are not allowed in the recursive part of a recursive CTE 'r'.",
			error("WITH r(n) AS (SELECT COUNT(*) FROM r) SELECT n FROM r"));
		assertEquals("The query has 2 errors:\r\n1. The column 'a' was specified multiple times for 'c'.\r\n2. 'd' has fewer columns than were"
			+ " specified in the column list.", error("WITH c(a, a) AS (SELECT 1, 2), d(x, y) AS (SELECT 1) SELECT * FROM c"));
		// a WITH query named inside a parenthesised join is expanded there too
		RowSource nested = (RowSource) SqlParser.parse("WITH w AS (SELECT 1 AS x) SELECT w.x FROM (w INNER JOIN Users u ON w.x = u.Id)").getStatement();
		// Runs the rewriter directly on the parsed tree to check that the CTE inside the
		// parenthesised join becomes a subquery.
		new CteColumnRewriter().visit(new SqlParser(nested));
		assertTrue(nested.from().getNested().isSubquery());
	}

	@Test
	void positionsInGroupByAndOrderByStandForTheirItems() throws Exception {
		// x * 2 gives 2, 4, 2 and 6, so the groups are 2 (two rows), 4 (one) and 6 (one); sorting
		// by count and then by value descending gives [6, 1], [4, 1], [2, 2].
		assertEquals("[[6, 1], [4, 1], [2, 2]]", rows("SELECT x * 2, COUNT(*)" + T + " GROUP BY 1 ORDER BY 2, 1 DESC"));
		assertEquals("[[b, 1], [a, 1]]", rows("SELECT y AS k, x" + T + " WHERE x = 1 ORDER BY 1 DESC"));
		// COUNT(*) over T is 4; in union with 7, sorting descending gives 7 and then 4.
		assertEquals("[[7], [4]]", rows("SELECT COUNT(*)" + T + " UNION SELECT 7 ORDER BY 1 DESC"));
		assertEquals("The GROUP BY position number 3 is out of range of the number of items in the select list.", error("SELECT x, y" + T + " GROUP BY 3"));
		assertEquals("The GROUP BY position number 1 refers to an aggregate or window function, which is not allowed in the GROUP BY clause.",
			error("SELECT COUNT(*) + 1" + T + " GROUP BY 1"));
	}

	@Test
	void nullIfIsACaseAndValuesOnTheLeftAreTurnedAround() throws Exception {
		assertEquals("[[null, 1, null, x]]", rows("SELECT NULLIF(1, 1) AS a, NULLIF(1, 2) AS b, NULLIF(NULL, 1) AS c, NULLIF('x', 'y') AS d"));
		// NULLIF(x, 1) is null only for the two rows where x is 1.
		assertEquals("[[1], [1]]", rows("SELECT x" + T + " WHERE NULLIF(x, 1) IS NULL"));
		// 3 > x is read as x < 3, and together with x >= 2 only 2 is left.
		assertEquals("[[2]]", rows("SELECT x" + T + " WHERE x >= 2 AND 3 > x"));
	}

	@Test
	void intervalArithmeticBecomesDateAdd() throws Exception {
		String d = " FROM (SELECT '2024-03-31 10:00:00' AS d, 2 AS n) t";
		// The first value adds 26 hours 30 minutes, the second subtracts one year and two months,
		// and the third adds 2 days and 3:04:05.
		assertEquals("[[2024-04-01 12:30:00.0, 2023-01-31 10:00:00.0, 2024-04-02 13:04:05.0]]", rows("SELECT d + INTERVAL '1 day 02:30',"
			+ " DATE_SUB(d, INTERVAL '1-2' YEAR TO MONTH), DATE_ADD(d, INTERVAL '2 03:04:05' DAY TO SECOND)" + d));
		// Adds one week less two hours, subtracts 1.5 seconds, and subtracts n = 2 days.
		assertEquals("[[2024-04-07 08:00:00.0, 2024-03-31 09:59:58.5, 2024-03-29 10:00:00.0]]",
			rows("SELECT d + INTERVAL '1' WEEK - INTERVAL 2 HOUR, INTERVAL '-1.5' SECOND + d, d - INTERVAL n DAY" + d));
		assertEquals("Unsupported INTERVAL expression: INTERVAL '1' DAY TO HOUR.", error("SELECT d + INTERVAL '1' DAY TO HOUR" + d));
		assertEquals("Unsupported INTERVAL expression: INTERVAL '1.2501' SECOND.", error("SELECT d + INTERVAL '1.2501' SECOND" + d));
	}

	@Test
	void repeatedInValuesAreLeftOut() throws Exception {
		assertTrue(rows("EXPLAIN SELECT Id FROM Users WHERE Id IN ('a', 'a', 'b') AND Id NOT IN ('c', 'c')")
			.contains("READ TABLE, SELECT Users.Id FROM Users WHERE Id IN ('a', 'b') AND Id NOT IN ('c')]"));
	}

	@Test
	void notMustStandBeforeACondition() throws Exception {
		assertEquals("[[2], [3]]", rows("SELECT DISTINCT x" + T + " WHERE NOT (x = 1) ORDER BY 1"));
		assertEquals("An expression of non-boolean type is used after NOT where a condition is expected: x + 1.", error("SELECT x" + T + " WHERE NOT x + 1"));
	}

	@Test
	void isNullTestsOnKeyColumnsAreWorkedOutButNotUnderAnOuterJoin() throws Exception {
		// Id IS NULL drops out of the OR, leaving only the Name test in the read.
		assertTrue(rows("EXPLAIN SELECT Id FROM Users WHERE Id IS NULL OR Name = 'x'").contains("SELECT Users.Id, Users.Name FROM Users WHERE Name = 'x']"));
		// NOT (Id IS NOT NULL) is worked out to NOT true instead of being sent as a filter.
		assertTrue(rows("EXPLAIN SELECT Id FROM Users WHERE NOT (Id IS NOT NULL)").contains("FILTER, NOT true]"));
		// Under a LEFT JOIN, c.Id can be null in the result, so the test is kept as a filter.
		assertTrue(rows("EXPLAIN SELECT u.Id FROM Users u LEFT JOIN Contacts c ON c.Id = u.Id WHERE c.Id IS NULL").contains("FILTER, c.Id IS NULL]"));
	}

	@Test
	void limitAndOffsetBecomeWholeNumbersCappedByMaxRows() throws Exception {
		// LIMIT 1 + 1 and OFFSET 4 - 2 are worked out to 2 and 2, and over the sorted values 1, 1,
		// 2, 3 they leave 2 and 3.
		assertEquals("[[2], [3]]", rows("SELECT x" + T + " ORDER BY x LIMIT 1 + 1 OFFSET 4 - 2"));
		assertEquals("The OFFSET value must be a whole number of 0 or more: -1.", error("SELECT x" + T + " OFFSET -1 ROWS"));
		// MaxRows caps the rows returned: the first query's four rows are cut to 3 and 2, while
		// COUNT(*) still counts all 4 input rows.
		try (Connection c = java.sql.DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=t;MaxRows=2")) {
			assertEquals("[[3], [2]]", JdbcStatementTest.rows(c, "SELECT x" + T + " ORDER BY x DESC").toString());
			assertEquals("[[4]]", JdbcStatementTest.rows(c, "SELECT COUNT(*)" + T).toString());
		}
	}

	@Test
	void tablesLinkedInWhereAreJoinedOnTheLinks() throws Exception {
		String q = " a.PARAMETER_NAME, b.PARAMETER_NAME FROM INFORMATION_SCHEMA.PARAMETERS a, INFORMATION_SCHEMA.PARAMETERS b"
			+ " WHERE a.SPECIFIC_NAME = b.SPECIFIC_NAME AND a.ORDINAL_POSITION = 5 AND b.ORDINAL_POSITION = 1";
		assertEquals("[[State, AuthMode]]", rows("SELECT" + q));
		// The comma join becomes an INNER JOIN on the linking equality, and the remaining
		// conditions stay in a FILTER.
		assertTrue(rows("EXPLAIN SELECT" + q).contains("INNER JOIN, b ON a.SPECIFIC_NAME = b.SPECIFIC_NAME], [5, FILTER, a.ORDINAL_POSITION = 5 AND b.ORDINAL_POSITION = 1]"));
	}

	@Test
	void valuesCarryOverToEqualColumnsOfInnerJoins() throws Exception {
		String q = "EXPLAIN SELECT r.UserId FROM GuardianUsers u %s JOIN GuardianUserRoles r ON r.UserId = u.Id WHERE u.Id = 'u002'";
		// Under an INNER JOIN the value given for u.Id carries over to r.UserId in the read; under
		// a LEFT JOIN it does not.
		assertTrue(rows(String.format(q, "INNER")).contains("SELECT r.UserId FROM GuardianUserRoles AS r WHERE r.UserId = 'u002']"));
		assertTrue(rows(String.format(q, "LEFT")).contains("SELECT r.UserId FROM GuardianUserRoles AS r]"));
	}

	@Test
	void dateColumnsAreComparedWithDatesOnly() throws Exception {
		assertTrue(rows("EXPLAIN SELECT Id FROM Prompts WHERE CreatedAt >= '2024-01-01' AND CreatedAt < DATEADD('day', 1, '2024-06-30')")
			.contains("FILTER, CreatedAt >= '2024-01-01' AND CreatedAt < DATEADD('day', 1, '2024-06-30')]"));
		// A time of 15:10 at +02:00 equals 13:10 with no offset, so the timestamp is read as UTC
		// and the row matches.
		assertEquals("[[1]]", rows("SELECT 1 FROM (SELECT CAST('2024-03-05 13:10:00' AS TIMESTAMP) AS x) t WHERE x = '2024-03-05T15:10:00+02:00'"));
		assertEquals("[[u001, 10:11:12]]", rows("SELECT x, CAST('10:11:12' AS TIME) FROM (SELECT 'u001' AS x, CAST('2023-01-01 09:00:00' AS TIMESTAMP) AS c) t"
			+ " WHERE CAST(c AS DATE) = '2023-01-01'"));
		assertTrue(rows("EXPLAIN SELECT CallbackId FROM Callbacks WHERE NextTimeToCall = '2024-03-05T14:00:00Z'")
			.contains("FILTER, NextTimeToCall = '2024-03-05T14:00:00Z']"));
		// A number and a non-date string compared with a timestamp column are both refused, with a
		// message naming the type.
		for (String[] c : new String[][] { { "CreatedAt = 5", "INTEGER" }, { "'soon' < CreatedAt", "VARCHAR" } }) {
			assertEquals("Cannot compare data type of " + c[1] + " to TIMESTAMP",
				assertThrows(SQLException.class, () -> rows("SELECT Id FROM Prompts WHERE " + c[0])).getMessage());
		}
	}
}
