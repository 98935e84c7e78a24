/*
 * Builds a QueryResult from the context's parsed SELECT when its FROM table carries the given
 * alias. It adds the context's select-list SelectItem entries as referenced items.
 */
package EldaVan;

/**
 * Resolves the sub-select of a query context over one of its tables (by alias): the context's
 * SELECT as a query of its own, whose referenced items are those the context records for its
 * select list. Null when the context holds no SELECT over that table.
 */
public class SubqueryResolver
{
	private final QueryContext context;
	private final String alias;

	public SubqueryResolver(QueryContext context, String alias)
	{
		this.context = context;
		this.alias = alias;
	}

	public RowSource resolve(Session session) throws Exception
	{
		SqlVisitor statement = context.getParser() == null ? null : context.getParser().getStatement();
		// Also null when the context has no parser, the statement is not a SELECT, or it has no
		// FROM; StringUtil.isSame compares the alias.
		if (!(statement instanceof SelectStatement) || statement.from() == null || !StringUtil.isSame(statement.from().getAlias(), alias))
		{
			return null;
		}
		QueryResult result = new QueryResult((SelectStatement) statement, false, QueryResult.Mode.Immediate);
		for (Object item : context.getClauseItems(ClauseType.SelectListItem))
		{
			if (item instanceof SelectItem)
			{
				result.getReferencedItems().add((SelectItem) item);
			}
		}
		return result;
	}
}
