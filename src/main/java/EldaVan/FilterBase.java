/*
 * Splits the WHERE and ORDER BY of a single-table query between the data source and the engine;
 * subclasses decide through acceptWhere, acceptOrderBy and getFilterResult. translate runs first
 * and fills the per-request state: the accepted conditions in clauseItems, the accepted sort
 * prefix and the filter results. execute then builds the source's query from that state. The state
 * lives in fields and is cleared on each translate, so one instance serves one request at a time.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Decides what of a query on one table the data source is handed: each condition of the WHERE
 * clause's AND chain that acceptWhere takes (and in which nothing was found unsupported), and the
 * ORDER BY columns acceptOrderBy takes, up to the first it does not. execute returns the query
 * the source runs; the engine still applies the whole query to the rows it gets.
 */
public abstract class FilterBase
{
	protected Settings connection;
	/**
	 * The items handed to the source, by clause.
	 */
	protected Hashtable<ClauseType, List<Expression>> clauseItems = new Hashtable<ClauseType, List<Expression>>();
	/**
	 * The HAVING items handed to the source; the engine groups itself, so there are none.
	 */
	protected List<Expression> havingClause;
	/**
	 * The query of the request: the outermost row source.
	 */
	protected RowSource statement;
	private final List<Expression> unsupported = new ArrayList<Expression>();
	/**
	 * Filter results by condition, filled in translate and read by getModifiedConditions; only
	 * conditions handed to the source appear here.
	 */
	private final Hashtable<Expression, Object> filterResults = new Hashtable<Expression, Object>();
	private SyntaxItemList<OrderItem> orderBy;

	/**
	 * The query the source runs for the request: the request's SELECT with the WHERE conditions and
	 * ORDER BY handed to the source.
	 */
	public QueryResult execute(QueryRequest request) throws Exception
	{
		connection = request.getConnection();
		statement = request.getStatement();
		QueryResult result = translate(statement);
		Expression where = null;
		// Joins the accepted conditions left to right with AND, so [a, b, c] becomes ((a AND b)
		// AND c); with none the condition stays null and the source gets no filter.
		for (Expression item : clauseItems.get(ClauseType.Where))
		{
			where = where == null ? item : new BinaryExpr(where, LogicalOperator.And, item);
		}
		result.setCondition(where);
		result.setOrderBy(orderBy);
		return result;
	}

	/**
	 * Sorts the row source's WHERE conditions and ORDER BY into those handed to the source and
	 * those the engine keeps, and returns the row source without them.
	 */
	protected QueryResult translate(RowSource rowSource)
	{
		unsupported.clear();
		filterResults.clear();
		ExecutionContext context = new ExecutionContext(connection);
		List<Expression> where = new ArrayList<Expression>();
		// Each conjunct of the WHERE clause is judged on its own, so a query can hand some
		// conditions to the source and keep the rest.
		for (Expression condition : conjuncts(rowSource.getCondition(), new ArrayList<Expression>()))
		{
			// A condition counts only if acceptWhere returns true and adds nothing through
			// addUnsupported while judging it, which is why the count is taken before the call.
			int found = unsupported.size();
			if (acceptWhere(condition, context) && unsupported.size() == found)
			{
				where.add(condition);
				// Only a binary condition with a column on its left can get a filter result; a
				// ConfigException from the subclass takes the condition back from the source.
				if (condition instanceof BinaryCondition && ((BinaryCondition) condition).getLeft() instanceof ColumnExpr)
				{
					try
					{
						Object result = getFilterResult((BinaryCondition) condition, rowSource.from(),
							((ColumnExpr) ((BinaryCondition) condition).getLeft()).getName());
						if (result != null)
						{
							filterResults.put(condition, result);
						}
					}
					catch (ConfigException e)
					{
						where.remove(condition);
					}
				}
			}
		}
		clauseItems = new Hashtable<ClauseType, List<Expression>>();
		clauseItems.put(ClauseType.Where, where);
		orderBy = new SyntaxItemList<OrderItem>();
		// Only a leading run of accepted columns is handed on: for ORDER BY a, f(b), c only a
		// goes, since sorting by c without f(b) first would give a different order.
		for (int i = 0; rowSource.getOrderBy() != null && i < rowSource.getOrderBy().size(); i++)
		{
			OrderItem item = rowSource.getOrderBy().get(i);
			if (!(item.getExpression() instanceof ColumnExpr) || !acceptOrderBy(item, context))
			{
				break;
			}
			orderBy.add(item);
		}
		// The row source must be a SelectStatement or this cast fails; condition and order are
		// cleared here, and execute sets the accepted ones.
		QueryResult result = new QueryResult((SelectStatement) rowSource, false, QueryResult.Mode.Immediate);
		result.setCondition(null);
		result.setOrderBy(null);
		return result;
	}

	static List<Expression> conjuncts(Expression condition, List<Expression> list)
	{
		// Flattens nested ANDs from left to right: (a AND b) AND (c OR d) gives [a, b, c OR d]; an
		// OR stays whole and a null condition adds nothing.
		if (condition instanceof BinaryExpr && ((BinaryExpr) condition).getOperator() == LogicalOperator.And)
		{
			conjuncts(((BinaryExpr) condition).getLeft(), list);
			conjuncts(((BinaryExpr) condition).getRight(), list);
		}
		else if (condition != null)
		{
			list.add(condition);
		}
		return list;
	}

	/**
	 * True when the source can apply the WHERE condition as it is.
	 */
	protected abstract boolean acceptWhere(Expression condition, ExecutionContext context);

	/**
	 * True when the source can sort by the ORDER BY column.
	 */
	protected abstract boolean acceptOrderBy(OrderItem item, ExecutionContext context);

	/**
	 * How the source answers a condition it is handed on a column of the table, as a FilterResult,
	 * or null for a plain condition.
	 */
	protected abstract Object getFilterResult(BinaryCondition condition, ColumnRef table, String columnName) throws ConfigException;

	/**
	 * Marks a part of a clause as one the engine applies itself.
	 */
	protected void addUnsupported(Expression item, ClauseType clause)
	{
		unsupported.add(item);
	}

	/**
	 * The conditions handed to the source that stand for their subquery (EvaluativeIn), or null.
	 */
	protected Hashtable getModifiedConditions()
	{
		// Every stored value is taken to be a FilterResult, and only EvaluativeIn results are
		// copied; null rather than an empty table means there are none.
		Hashtable<Expression, Object> modified = new Hashtable<Expression, Object>();
		for (Expression condition : filterResults.keySet())
		{
			if (((FilterResult) filterResults.get(condition)).getKind() == FilterResult.Kind.EvaluativeIn)
			{
				modified.put(condition, filterResults.get(condition));
			}
		}
		return modified.isEmpty() ? null : modified;
	}
}
