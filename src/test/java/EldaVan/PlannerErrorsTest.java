/*
 * Plans invalid queries with QueryPlannerTest.plan and a planner from QueryPlannerTest.planner,
 * without any connection. Each case checks the exact XPathException message: an ungrouped column,
 * an ORDER BY position beyond the select list, an ambiguous column in a self-join, a UNION with
 * unequal column counts, and an unknown column.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PlannerErrorsTest {

	private static String error(String sql) {
		return assertThrows(XPathException.class, () -> QueryPlannerTest.plan(sql, QueryPlannerTest.planner())).getMessage();
	}

	@Test
	void plannerRejectsInvalidQueries() {
		assertEquals("Column or expression 'Email' is invalid in the SELECT list clause because it is not contained in either"
			+ " an aggregate function or the GROUP BY clause.", error("SELECT Name, Email, COUNT(*) FROM Users GROUP BY Name"));
		assertEquals("The ORDER BY position number 3 is out of range of the number of items in the select list.",
			error("SELECT Name, Email FROM Users ORDER BY 3"));
		// Both aliases u and v expose Name, so an unqualified Name is ambiguous; the message ends
		// with an empty quoted name.
		assertEquals("Ambiguous column name 'Name' for ''", error("SELECT Name FROM Users u JOIN Users v ON u.Id = v.Id"));
		assertEquals("Queries combined using a UNION operator must have an equal number of expressions in their target lists",
			error("SELECT Name FROM Users UNION SELECT Name, Email FROM Users"));
		assertEquals("Column or function 'Users.Foo' is not recognized", error("SELECT Foo FROM Users"));
	}
}
