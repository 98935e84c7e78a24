/*
 * Runs SQL through the driver and checks the values and error messages of its built-in scalar
 * functions: maths, text, hashing, date parts and validation, current times, date ranges, CAST,
 * DATEADD and CONTAINS. Most tests pass a SELECT without FROM to row, which returns the first
 * row's columns as a list, or to error, which expects the query to throw SQLException and returns
 * its message. Only currentTimesWithoutArguments changes shared state: it sets the JVM default
 * time zone and restores it in finally.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class FunctionLibraryTest {

	/** The values of the first row of a query. */
	static List<Object> row(String sql) throws SQLException {
		// Each call opens and closes its own connection, statement and result set. The URL has no
		// User setting, unlike the one in databaseAndUserGiveTheConnectionsValues.
		try (Connection c = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=t");
			Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			// A query that yields no rows fails this assertion instead of giving an empty list, so
			// row only suits queries that return at least one row.
			assertTrue(r.next());
			List<Object> row = new ArrayList<>();
			// getObject keeps the driver's own Java type, so the assertions compare Integer,
			// Double, String, Timestamp or null exactly.
			for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
				row.add(r.getObject(i));
			}
			return row;
		}
	}

	static String error(String sql) {
		// The SQLException may come from connecting, executing or reading. Only its message is
		// kept, so a test cannot tell which step failed.
		return assertThrows(SQLException.class, () -> row(sql)).getMessage();
	}

	@Test
	void numberAndTextFunctions() throws Exception {
		// ASIN(1) comes back as a String while SIN and LOG10 give Double values, and a NULL
		// argument gives null rather than an error.
		assertEquals(Arrays.asList("1.5707963267948966", 0.0, 2.0, "a", null, null),
			row("SELECT ASIN(1), SIN(0), LOG10(100), RTRIM('a  '), LOG10(NULL), RTRIM(NULL)"));
		assertEquals("Function 'ASIN': The value x is not a numeric.", error("SELECT ASIN('x')"));
		// Arity errors differ by function: ASIN has its own message, while SIN uses the general
		// "Invalid number of parameters" form.
		assertEquals("You must set one parameter.", error("SELECT ASIN(1, 2)"));
		assertEquals("Function 'SIN': Invalid number of parameters: 2.", error("SELECT SIN(1, 2)"));
		// IF treats the string 'false' as false, and FORMAT with no values leaves its {0}
		// placeholder as it is.
		assertEquals(Arrays.asList("y", "n", "a{0}"), row("SELECT IF(2 > 1, 'y', 'n'), IF('false', 'y', 'n'), FORMAT('a{0}')"));
		// Both columns hold the same digest; a third argument of 'false' returns it in a different
		// text form.
		assertEquals(Arrays.asList("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "unqTe93Cu+fGVDVoSs8bG4UBXgOMY4mlpDW/QfQCFu6="),
			row("SELECT DIGEST('abc', 'SHA-256'), DIGEST('abc', 'SHA-256', 'false')"));
		assertEquals("An algorithm must be provided ", error("SELECT DIGEST('abc')"));
	}

	@Test
	void datePartsAndDateValidation() throws Exception {
		// Date parts come back as Integer. The input may be a date, a date with a time, or a
		// MM/dd/yyyy form, as YEAR('03/05/2023') giving 2023 shows. EXTRACT takes its part name in
		// any case, and a null date gives null.
		assertEquals(Arrays.asList(2024, 13, 2, 3, 10, 2023, null),
			row("SELECT YEAR('2024-03-05'), HOUR('2024-03-05 13:10:00'), WEEK('2024-01-10'), EXTRACT('Month', '2024-03-05'),"
				+ " EXTRACT('minute', '2024-03-05 13:10:00'), YEAR('03/05/2023'), EXTRACT('day', NULL)"));
		assertEquals("Conversion failed when converting the value 'junk' to a date.", error("SELECT YEAR('junk')"));
		// 'week' works as the WEEK function but is not accepted as a part name by EXTRACT.
		assertEquals("Function 'EXTRACT': The parameter 'week' is not supported!", error("SELECT EXTRACT('week', '2024-03-05')"));
		assertEquals("Function 'EXTRACT': The date part cannot be null.", error("SELECT EXTRACT(NULL, NULL)"));
		// DATEVALIDATE returns the strings "1" or "0". Impossible dates such as 2021-02-29 and
		// 02/30/2020 give "0", so an overflowing day is rejected, not rolled into the next month.
		assertEquals(Arrays.asList("1", "0", "1", "0", "0", "0"), row("SELECT DATEVALIDATE('2024-03-05'), DATEVALIDATE('x'),"
			+ " DATEVALIDATE('03/05/2024', 'MM/dd/yyyy'), DATEVALIDATE('13/45/2024', 'MM/dd/yyyy'), DATEVALIDATE('2021-02-29'),"
			+ " DATEVALIDATE('02/30/2020', 'MM/dd/yyyy')"));
		// the format a call gives decides, not one another call left cached for the length
		assertEquals(Arrays.asList("1", "0", "0"), row("SELECT DATEVALIDATE('31/01/2024', 'dd/MM/yyyy'),"
			+ " DATEVALIDATE('13/02/2024', 'MM/dd/yyyy'), DATEVALIDATE('13/02/2024')"));
		// A call with no arguments is an error, not a "0".
		assertEquals("At least one parameter is required.", error("SELECT DATEVALIDATE()"));
	}

	@Test
	void currentTimesWithoutArguments() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone with a nonzero UTC offset makes the two columns distinguishable: the first must
		// match the UTC clock and the second the local clock.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			List<Object> row = row("SELECT SYSUTCDATETIME(), CURRENT_TIME(), 1");
			assertTrue(Duration.between(((Timestamp) row.get(0)).toLocalDateTime(), LocalDateTime.now(ZoneOffset.UTC)).abs().getSeconds() < 5);
			long seconds = Duration.between(((Time) row.get(1)).toLocalTime(), LocalTime.now()).abs().getSeconds();
			// The case seconds > 86395 covers midnight falling between the query and
			// LocalTime.now, where the two times of day differ by almost a whole day.
			assertTrue(seconds < 5 || seconds > 86395);
			assertEquals(1, row.get(2));
			assertEquals("Function 'CURRENT_TIME': Invalid number of parameters: 1.", error("SELECT CURRENT_TIME(1)"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void databaseAndUserGiveTheConnectionsValues() throws Exception {
		// USER() returns the URL's User value. JdbcStatementTest.rows reads every row of the
		// result.
		try (Connection c = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=t;User=bob")) {
			assertEquals("[[Talkdesk, bob]]", JdbcStatementTest.rows(c, "SELECT DATABASE(), USER()").toString());
		}
	}

	@Test
	void jsonMax() throws Exception {
		// JSON_MAX takes the largest number among the path's matches and returns it as a Double.
		// The string "9" counts as 9, the empty string is skipped, and a NULL document gives null.
		assertEquals(Arrays.asList(5.0, 9.0, null), row("SELECT JSON_MAX('[1,5,3]', '$[*]'), JSON_MAX('{\"a\":[2,\"9\",\"\"]}', '$.a'), JSON_MAX(NULL, '$')"));
		assertEquals("Function 'JSON_MAX': The value x is not a numeric.", error("SELECT JSON_MAX('[1,\"x\"]', '$[*]')"));
	}

	/** Each range holds its start and not its end, against bounds worked out here from today. */
	@Test
	void dateRanges() throws Exception {
		LocalDate today = LocalDate.now();
		LocalDate yesterday = today.minusDays(1);
		// getValue runs from 1 for Monday to 7 for Sunday, so % 7 gives the days since the last
		// Sunday, with Sunday itself as 0. Subtracting a further 7 gives the Sunday that starts
		// last week. For Wednesday 2024-03-06: 3 + 7 = 10 days back is Sunday 2024-02-25.
		LocalDate weekStart = today.minusDays(today.getDayOfWeek().getValue() % 7 + 7);
		// This finds the first day of the current quarter's first month, then adds three months to
		// reach the first day of the next quarter. For 2024-05-20: (5-1)/3*3+1 = 4, which gives
		// 2024-04-01 and then 2024-07-01.
		LocalDate quarter = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1).plusMonths(3);
		// The values fill the format slots in order. Yesterday's first and last second are inside
		// and today is outside. The day before weekStart and weekStart+7 are outside, while
		// weekStart and the end of weekStart+6 are inside. The next quarter's first and last days
		// are inside, and the following quarter's first day is outside.
		assertEquals(Arrays.asList(true, true, false, false, true, true, false, true, true, false, null), row(String.format(
			"SELECT YESTERDAY('%s 00:00:00'), YESTERDAY('%s 23:59:59'), YESTERDAY('%s 00:00:00'), LAST_WEEK('%s 23:59:59'),"
				+ " LAST_WEEK('%s 00:00:00'), LAST_WEEK('%s 23:59:59'), LAST_WEEK('%s 00:00:00'), NEXT_QUARTER('%s 00:00:00'),"
				+ " NEXT_QUARTER('%s 23:59:59'), NEXT_QUARTER('%s 00:00:00'), YESTERDAY(NULL)",
			yesterday, yesterday, today, weekStart.minusDays(1), weekStart, weekStart.plusDays(6), weekStart.plusDays(7),
			quarter, quarter.plusMonths(3).minusDays(1), quarter.plusMonths(3))));
	}

	@Test
	void castConvertsToTheNamedType() throws Exception {
		// The INTEGER cast makes + 1 integer arithmetic, VARCHAR(5) gives a String, DATE gives a
		// java.sql.Date, and a cast NULL stays null.
		assertEquals(Arrays.asList(13, "12", java.sql.Date.valueOf("2024-03-05"), null),
			row("SELECT CAST('12' AS INTEGER) + 1, CAST(12 AS VARCHAR(5)), CAST('2024-03-05' AS DATE), CAST(NULL AS INT)"));
		assertEquals("Type FOO is not a defined system type.", error("SELECT CAST(1 AS FOO)"));
		// NUMERIC division gives a BigDecimal with the fixed precision shown, not a Double.
		assertEquals(Arrays.asList(new java.math.BigDecimal("0.3333333333333333333333333333333333")), row("SELECT CAST(1 AS NUMERIC) / CAST(3 AS NUMERIC)"));
	}

	/** The functions INTERVAL arithmetic and CONTAINS filters are turned into. */
	@Test
	void dateAddNegateAndContains() throws Exception {
		// Adding a month to 2024-01-31 clamps to 2024-02-29. A QUARTER of NEGATE(1) moves
		// 2024-05-31 back three months to the same clamped day and keeps its time. Unit names are
		// matched in any case.
		assertEquals(Arrays.asList(Timestamp.valueOf("2024-02-29 00:00:00"), Timestamp.valueOf("2024-02-29 10:00:00"), null),
			row("SELECT DATEADD('month', 1, '2024-01-31'), DATEADD('QUARTER', NEGATE(1), '2024-05-31 10:00:00'), DATEADD('day', 1, NULL)"));
		assertEquals("Function 'DATEADD': The parameter 'fortnight' is not supported!", error("SELECT DATEADD('fortnight', 1, '2024-01-31')"));
		// CONTAINS is case-sensitive: 'B' is not found in 'abc'. The single row comes back only if
		// both conditions hold.
		assertEquals(Arrays.asList(1), row("SELECT 1 AS a WHERE CONTAINS('abc', 'b') = true AND CONTAINS('abc', 'B') = false"));
	}
}
