/*
 * Checks that SQL text parses into a statement tree and writes back in a normalised form. The
 * written form uppercases keywords, adds AS to aliases and spells out INNER and LEFT OUTER joins.
 * Writing that output again must reproduce it exactly. A syntax error yields no statement and an
 * error carrying a code and a position or end-of-input message.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SqlParserTest {

	@Test
	void selectWithJoinsGroupOrderAndSubqueryIsWrittenBack() throws Exception {
		SqlParser parser = SqlParser.parse("select c.Name CustomerName, count(*) n from Customers c join Orders o on o.CustomerId = c.Id"
			+ " left join [Order Items] i on i.OrderId = o.Id where o.Total > 100 and c.Id in (select CustomerId from Vip where Level >= 2)"
			+ " group by c.Name having count(*) > 1 order by 2 desc, CustomerName limit 10");
		assertNull(parser.getError());
		SelectStatement select = parser.getSelect();
		// The second join hangs off the first joined table rather than off FROM itself, so the
		// LEFT join of [Order Items] is reached through two getJoin() steps.
		assertEquals(JoinType.LEFT, select.from().getJoin().getTable().getJoin().getType());
		assertEquals(CrudAction.SELECT, parser.getAction());
		String sql = SqlWriter.instance().write(select).getSql();
		assertEquals("SELECT c.Name AS CustomerName, count(*) AS n FROM Customers AS c INNER JOIN Orders AS o ON o.CustomerId = c.Id"
			+ " LEFT OUTER JOIN [Order Items] AS i ON i.OrderId = o.Id WHERE o.Total > 100 AND c.Id IN (SELECT CustomerId FROM Vip WHERE Level >= 2)"
			+ " GROUP BY c.Name HAVING count(*) > 1 ORDER BY 2 DESC, CustomerName LIMIT 10", sql);
		assertEquals(sql, SqlWriter.instance().write(SqlParser.parse(sql).getStatement()).getSql());
		// The SqlServer dialect writes LIMIT 10 as TOP 10 after SELECT. The 36 characters taken
		// are exactly "SELECT TOP 10 c.Name AS CustomerName".
		assertEquals("SELECT TOP 10 c.Name AS CustomerName", SqlWriter.forDialectName("SqlServer").write(select).getSql().substring(0, 36));
		// an INSERT without a column list gives its values to the table's columns in order
		String insert = "INSERT INTO Users VALUES ('a', 1)";
		assertEquals(insert, SqlWriter.instance().write(SqlParser.parse(insert).getStatement()).getSql());
	}

	@Test
	void syntaxErrorComesBackWithTheSqlErrorCode() {
		SqlParser parser = SqlParser.parse("SELECT FROM t");
		assertNull(parser.getStatement());
		ConfigException error = (ConfigException) parser.getError();
		assertEquals("393217", error.getErrorCode());
		// 'FROM' starts at index 7 of "SELECT FROM t", counting from zero, so positions in these
		// messages are zero-based.
		assertEquals("Unexpected 'FROM' at position 7.", error.getMessage());
		assertEquals("The statement ended prematurely.", SqlParser.parse("SELECT a FROM t WHERE").getError().getMessage());
	}
}
