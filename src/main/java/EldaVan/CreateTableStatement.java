package EldaVan;

/**
 * Parses a CREATE TABLE or VIEW header. process does nothing for this statement.
 */
public class CreateTableStatement extends SqlVisitor {

	private boolean ifNotExists = false;
	private String tableType = "TABLE";

	public boolean isIfNotExists() {
		return ifNotExists;
	}

	@Override
	public void process(StatementProcessor processor) throws Exception {

	}

	public CreateTableStatement(SqlDialect dialect) {
		super(dialect);
	}

	public CreateTableStatement(TokenStream tokens, SqlDialect dialect)
			throws Exception {
		super(dialect);
		// The first token is consumed without being checked.
		tokens.advance();

		Token current = tokens.peek();
		if (current.is("TABLE")) {
			tokens.advance();
			tableType = "TABLE";
		} else if (current.is("LOCAL")) {
			tokens.advance();
			tokens.expect("VIEW");
			tableType = "LOCAL VIEW";
		} else if (current.is("DERIVED")) {
			tokens.advance();
			tokens.expect("VIEW");
			tableType = "DERIVED VIEW";
		} else {
			// Any token other than TABLE, LOCAL or DERIVED must be VIEW, otherwise expect fails.
			tokens.expect("VIEW");
			tableType = "VIEW";
		}

		parseTableName(tokens);
	}

	@Override
	public Object clone() {
		CreateTableStatement c = new CreateTableStatement(null);
		c.copyFrom(this);
		return c;
	}

	public String getTableType() {
		return tableType;
	}

	@Override
	protected void copyFrom(SqlVisitor other) {
		super.copyFrom(other);
		CreateTableStatement c = (CreateTableStatement) other;
		ifNotExists = c.ifNotExists;
		tableType = c.tableType;
	}

	private void parseTableName(TokenStream tokenStream)
			throws Exception {
		Token nextToken = tokenStream.peek();
		if (nextToken.is("IF")) {
			// skip the next token and expect EXISTS
			tokenStream.advance();
			tokenStream.expect("EXISTS");
			ifNotExists = true;
			// Peek again so the end check below looks at the table-name position, not at the
			// consumed IF EXISTS.
			nextToken = tokenStream.peek();
		}

		if (nextToken.isEnd()) {
			throw tokenStream
					.createError(ErrorFactory
							.format("Expected table name "
									+ "but statement ended prematurely."));
		}

		ColumnRef tableRef = NameParser
				.parseName(tokenStream, getDialect());
		tableName = tableRef.getName();
		this.tableRef = ColumnRef.of(tableRef.getQualifier(),
				tableRef.getSchemaName(), tableName).getQualifier();
	}
}
