/*
 * Parses the head of a CREATE TABLE or VIEW statement from a token stream, recording the kind of
 * table, an optional IF NOT EXISTS and the table name; the column list is never filled here and
 * process does nothing. clone and copyFrom carry these fields from one instance to another.
 */
package EldaVan;

public class CreateTableStatement extends SqlVisitor {

	private boolean ifNotExists = false;
	private String tableType = "TABLE";
	private SyntaxItemList<ColumnInfo> columns = new SyntaxItemList<ColumnInfo>();

	public boolean isIfNotExists() {
		return ifNotExists;
	}

	@Override
	public void process(StatementProcessor processor) throws Exception {

	}

	public CreateTableStatement(SqlDialect dialect) {
		super(dialect);
	}

	public CreateTableStatement(SqlTokenizer tokens, SqlDialect dialect)
			throws Exception {
		super(dialect);
		// Skips the statement's first keyword, so the next token selects the kind.
		tokens.next();

		Token current = tokens.peek();
		if (current.is("TABLE")) {
			tokens.next();
			tableType = "TABLE";
		} else if (current.is("LOCAL")) {
			tokens.next();
			tokens.expect("VIEW");
			tableType = "LOCAL VIEW";
		} else if (current.is("DERIVED")) {
			tokens.next();
			tokens.expect("VIEW");
			tableType = "DERIVED VIEW";
		} else {
			// Anything other than TABLE, LOCAL or DERIVED must be VIEW, which expect requires.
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

	/**
	 * The column definitions written in the DDL; none for a parsed header.
	 */
	public SyntaxItemList<ColumnInfo> getColumns() {
		return columns;
	}

	public void setColumns(SyntaxItemList<ColumnInfo> columns) {
		this.columns = columns;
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
		// The column list is shared, not copied: the clone and its source hold the same list
		// object.
		columns = c.columns;
	}

	private void parseTableName(SqlTokenizer tokenStream)
			throws Exception {
		Token nextToken = tokenStream.peek();
		if (nextToken.is("IF")) {
			// skip IF and expect NOT EXISTS
			tokenStream.next();
			tokenStream.expect("NOT");
			tokenStream.expect("EXISTS");
			ifNotExists = true;
			nextToken = tokenStream.peek();
		}

		// A statement that ends right after the kind, or after IF NOT EXISTS, throws the localized
		// error instead of parsing an empty name.
		if (nextToken.isEnd()) {
			throw tokenStream
					.error(ErrorFactory
							.localize("Expected table name "
									+ "but statement ended prematurely."));
		}

		ColumnRef tableRef = NameParser
				.parseName(tokenStream, getDialect());
		tableName = tableRef.getName();
		this.qualifiedTableName = ColumnRef.of(tableRef.getCatalog(),
				tableRef.getSchema(), tableName).build().getQualifiedName();
	}
}
