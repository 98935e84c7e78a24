/*
 * Tests DDL and DML parsing with a write-back check. SqlParser.parse yields either a statement or
 * an error, and SqlWriter turns the statement back into SQL. Each test compares that text with
 * what parsing should keep, and the write helper first checks that no parse error was recorded.
 * PrimaryKeyBuilder is also checked: it builds a named PRIMARY KEY constraint from the columns
 * flagged as key.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DdlStatementsTest {

	/**
	 * The null check means the written SQL always comes from a parse that succeeded.
	 */
	private static String write(SqlParser parser) throws Exception {
		assertNull(parser.getError());
		return SqlWriter.instance().write(parser.getStatement()).getSql();
	}

	@Test
	void createTableIfNotExistsKeepsItsHeader() throws Exception {
		SqlParser parser = SqlParser.parse("CREATE TABLE IF NOT EXISTS sales.Orders (Id int, Name varchar(20))");
		CreateTableStatement create = (CreateTableStatement) parser.getStatement();
		assertTrue(create.isIfNotExists());
		assertEquals("Orders", create.getTableName());
		// Only the header is written back; the column list is not part of the output.
		assertEquals("CREATE TABLE IF NOT EXISTS sales.Orders", write(parser));
		// The lower-case keywords come back upper-cased, and the AS select body is not written.
		assertEquals("CREATE DERIVED VIEW v", write(SqlParser.parse("create derived view v as select 1")));
	}

	@Test
	void deleteWithWhereAndWithWhereExists() throws Exception {
		SqlParser parser = SqlParser.parse("DELETE FROM crm.Calls WHERE Duration < 5");
		DeleteStatement delete = (DeleteStatement) parser.getStatement();
		// The WHERE of a parsed SELECT serves as the extra condition, and addCondition joins it to
		// the existing one with AND.
		delete.addCondition(SqlParser.parse("SELECT 1 WHERE Agent IS NULL").getWhere());
		assertEquals("DELETE FROM crm.Calls WHERE Duration < 5 AND Agent IS NULL", write(parser));
		assertEquals(CrudAction.DELETE, parser.getAction());

		parser = SqlParser.parse("DELETE Calls WHERE EXISTS (SELECT 1 FROM Agents a WHERE a.Id = Calls.AgentId)");
		// An EXISTS subquery is not held as a plain condition, so getCondition is null, yet the
		// writer still emits it in full, adding FROM and an AS before the alias.
		assertNull(((DeleteStatement) parser.getStatement()).getCondition());
		assertEquals("DELETE FROM Calls WHERE EXISTS (SELECT 1 FROM Agents AS a WHERE a.Id = Calls.AgentId)", write(parser));
		assertEquals("Expected table name but statement ended prematurely.", SqlParser.parse("DELETE FROM").getError().getMessage());
	}

	@Test
	void alterTableAddsAPrimaryKeyConstraint() throws Exception {
		SqlParser parser = SqlParser.parse("ALTER TABLE Orders ADD CONSTRAINT pk_orders PRIMARY KEY (Id, Line)");
		ConstraintAction action = (ConstraintAction) ((AlterStatement) parser.getStatement()).getActions().get(0);
		assertEquals(AlterActionType.ADD_CONSTRAINT, action.getType());
		assertEquals("[Id, Line]", action.getTarget().getColumns().toString());
		assertEquals("ALTER TABLE Orders ADD CONSTRAINT pk_orders PRIMARY KEY (Id, Line)", write(parser));
	}

	@Test
	void primaryKeyBuilderWritesTheKeyColumns() throws Exception {
		SyntaxItemList<ColumnInfo> columns = new SyntaxItemList<ColumnInfo>();
		for (String name : new String[] { "Id", "Name", "Line" }) {
			columns.add(new ColumnInfo(name, "int", "4", "10", "0", null));
		}
		PrimaryKeyBuilder builder = new PrimaryKeyBuilder(null);
		// No column is flagged as primary key, so no constraint is built.
		assertNull(builder.build(columns));
		columns.get(0).primaryKey = true;
		columns.get(2).primaryKey = true;
		String sql = builder.build(columns);
		assertTrue(sql.matches("CONSTRAINT pk_[0-9a-f]{8}_[0-9a-f]{8} PRIMARY KEY\\(\"Id\", \"Line\"\\)"), sql);
		// "CONSTRAINT pk_" is 14 characters, so 14..22 is the first 8-hex group. It equals the
		// first 8 characters of the digest of "_" followed by the quoted key-column list.
		assertEquals(StringUtil.digest("_\"Id\", \"Line\"").substring(0, 8), sql.substring(14, 22));
	}
}
