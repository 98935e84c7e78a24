/*
 * Runs as a rewriter over the parsed statement. visit walks every row source, and at each one
 * visitNode replaces LIMIT and OFFSET with number literals. normalize then applies the MaxRows cap
 * to the top-level query only.
 */
package EldaVan;

/**
 * Makes the LIMIT (TOP, FETCH) and OFFSET of a query and of the queries in it plain whole numbers:
 * a constant expression is worked out, a count that is negative or no whole number fails, and
 * OFFSET 0 is left out. The connection's MaxRows, when above 0, caps the rows of the query unless
 * it aggregates or groups.
 */
class OffsetNormalizer extends SqlRewriter
{
	private final ConnectionSettings connection;

	OffsetNormalizer(ConnectionSettings connection)
	{
		this.connection = connection;
	}

	public void normalize(SqlParser parser) throws Exception
	{
		// The top statement is taken before the walk, so the cap below applies to it and not to
		// nested queries.
		RowSource query = (RowSource) parser.getStatement();
		visit(parser);
		// Without a connection, or with MaxRows missing or 0 or less, no cap is applied.
		int maxRows = connection == null ? -1 : connection.getInt("MaxRows", -1);
		boolean aggregates = query instanceof SelectStatement && !((SelectStatement) query).getGroupBy().isEmpty();
		for (SelectItem item : query.items())
		{
			aggregates |= AggregateUtil.containsAggregate(item);
		}
		// Example: MaxRows 100 turns LIMIT 500 or no LIMIT into LIMIT 100, and leaves LIMIT 20 as
		// it is.
		if (maxRows > 0 && !aggregates && (query.getLimit() == null || QueryUtil.intValue(query.getLimit()) > maxRows))
		{
			query.setLimit(new LiteralExpr(ValueType.NUMBER, String.valueOf(maxRows)));
		}
	}

	@Override
	protected boolean visitNode(SqlVisitor node, boolean changed) throws Exception
	{
		if (node instanceof RowSource)
		{
			RowSource query = (RowSource) node;
			query.setLimit(count(query.getLimit(), "LIMIT"));
			Expression offset = count(query.getOffset(), "OFFSET");
			// An OFFSET of 0 is dropped from the query.
			query.setOffset(QueryUtil.intValue(offset) == 0 ? null : offset);
		}
		return super.visitNode(node, changed);
	}

	private static Expression count(Expression value, String clause) throws Exception
	{
		if (value == null)
		{
			return null;
		}
		// A non-constant count or a non-number becomes -1, as does a number for which getLong
		// falls back to -1, and every negative count fails. Example: LIMIT 2*5 becomes the literal
		// 10.
		AggregateRef number = value.isConstant() ? value.evaluate() : null;
		long n = number == null || number.getType() != ValueType.NUMBER ? -1 : number.getLong(-1);
		if (n < 0)
		{
			throw ErrorFactory.create("The {0} value must be a whole number of 0 or more: {1}.", clause, value);
		}
		return new LiteralExpr(ValueType.NUMBER, String.valueOf(n));
	}
}
