/*
 * Turns a statement on one table into an API request. build passes the WHERE comparisons and ORDER
 * BY columns to subclass hooks, records the LIMIT and then calls buildQuery. Subclasses fill
 * pathValues and bodyValues from addCondition, and later use buildUri to put those values into a
 * route. buildUri reads tableInfo for its error messages, so setMetadata must be called before it.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a statement on one table into an API request. build reads the WHERE clause (visitFilter,
 * which hands each comparison of a column with a value to addCondition) and the ORDER BY
 * (addOrder), then buildQuery writes the request. Values for the placeholders of a route go to
 * pathValues, those of a request body to bodyValues, by the API's field name.
 */
public abstract class BaseQueryBuilder
{
	/**
	 * Matches a {name} placeholder, with group 1 holding the text between the braces.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)\\}");

	protected final SqlVisitor statement;
	protected final TypeMap columns;
	protected TableMetadata tableInfo;
	protected CrudAction action = CrudAction.SELECT;
	protected Settings settings;
	protected final Hashtable<String, ODataFilter> pathValues = new Hashtable<String, ODataFilter>();
	protected final Hashtable<String, ODataFilter> bodyValues = new Hashtable<String, ODataFilter>();
	/**
	 * The LIMIT of the statement, -1 without one.
	 */
	protected int limit = -1;

	public BaseQueryBuilder(SqlVisitor statement, TypeMap columns)
	{
		this.statement = statement;
		this.columns = columns;
	}

	public void setMetadata(TableMetadata tableInfo)
	{
		this.tableInfo = tableInfo;
	}

	public void setAction(CrudAction action)
	{
		this.action = action;
	}

	public void setSettings(Settings settings)
	{
		this.settings = settings;
	}

	public void build() throws ConfigException
	{
		if (statement.getCondition() != null)
		{
			// The key list starts empty here and is not kept, so a caller that needs the key
			// conditions calls visitFilter itself.
			visitFilter(statement.getCondition(), new ArrayList<ODataFilter>(), false);
		}
		if (statement instanceof RowSource)
		{
			RowSource query = (RowSource) statement;
			// Only ORDER BY items that are bare columns become order terms; any other expression
			// is passed over.
			for (int i = 0; query.getOrderBy() != null && i < query.getOrderBy().size(); i++)
			{
				OrderItem item = query.getOrderBy().get(i);
				if (item.getExpression() instanceof ColumnExpr)
				{
					addOrder(new OrderTerm(((ColumnExpr) item.getExpression()).getName(), item.getDirection()));
				}
			}
			limit = query.getLimit() == null ? -1 : QueryUtil.intValue(query.getLimit());
		}
		buildQuery();
	}

	/**
	 * Hands each comparison of a column with a value (or an IN list) in an AND chain to
	 * addCondition; not tells whether the comparison is negated. The key conditions added are put in
	 * keyConditions. Returns false when a part was not handled.
	 */
	public boolean visitFilter(Expression filter, ArrayList<ODataFilter> keyConditions, boolean not) throws ConfigException
	{
		if (filter instanceof BinaryExpr && ((BinaryExpr) filter).getOperator() == LogicalOperator.And)
		{
			boolean left = visitFilter(((BinaryExpr) filter).getLeft(), keyConditions, not);
			// The right side is visited even when the left failed, so every handled comparison is
			// added, and the result is false if either side was not handled.
			return visitFilter(((BinaryExpr) filter).getRight(), keyConditions, not) && left;
		}
		if (filter instanceof UnaryExpr)
		{
			// Every UnaryExpr flips not, so two nested ones cancel out.
			return visitFilter(((UnaryExpr) filter).getOperand(), keyConditions, !not);
		}
		// Anything other than a comparison with a column on its left stops here as unhandled, for
		// example a comparison with the value on the left.
		if (!(filter instanceof BinaryCondition) || !(((BinaryCondition) filter).getLeft() instanceof ColumnExpr))
		{
			return false;
		}
		BinaryCondition condition = (BinaryCondition) filter;
		ColumnMeta column = columns.getColumn(((ColumnExpr) condition.getLeft()).getName());
		Binding lhs = new Binding(column.getName(), null, column);
		Binding rhs;
		if (condition.getRight() instanceof ArrayExpr)
		{
			List<String> values = new ArrayList<String>();
			for (Expression element : ((ArrayExpr) condition.getRight()).getElements())
			{
				// An element with no literal is added as null, so the list keeps the positions of
				// the IN values.
				values.add(element.getLiteral() == null ? null : element.getLiteral().getString(null));
			}
			rhs = new Binding(null, values, null);
		}
		else
		{
			AggregateRef literal = condition.getRight().getLiteral();
			// A right side that is not a literal gives a null value, which addCondition receives
			// as it is.
			rhs = new Binding(literal == null ? null : literal.getString(null), null, null);
		}
		boolean added = addCondition(condition.getOperator(), lhs, rhs, not, condition);
		// Only conditions that addCondition accepted, on key columns, are recorded as key
		// conditions.
		if (added && column.isKey())
		{
			keyConditions.add(new ODataFilter(column.getName(), rhs.value, condition.getOperator(), column));
		}
		return added;
	}

	public abstract void registerColumn(Operator operator, Binding lhs, Binding rhs);

	public abstract boolean addCondition(Operator operator, Binding lhs, Binding rhs, boolean not, Expression condition)
		throws ConfigException;

	public abstract boolean addOrder(OrderTerm term);

	protected abstract void buildQuery() throws ConfigException;

	/**
	 * The path of the first route whose placeholders the values fill (the routes tried from the
	 * last, the most specific, when preferItem), the values URL-encoded when encode. With keepUnfilled
	 * a route is taken with a placeholder left as it is; otherwise, when required, no route to fill
	 * is an error that names the column the placeholder needs. Placeholders are matched ignoring case
	 * when ignoreCase; a value of an IN list is its first one when firstValue. With appendLimit, a
	 * limit above 0 is added as the limit parameter.
	 */
	protected String buildUri(Map<String, ODataFilter> values, String[] routes, boolean encode, boolean preferItem, boolean appendLimit,
		boolean required, boolean keepUnfilled, boolean ignoreCase, boolean firstValue, int limit) throws ConfigException
	{
		// Fails at once when there are no routes, before any placeholder is looked at.
		if (routes == null || routes.length == 0)
		{
			throw SqlException.create(ErrorCategory.DATA_SOURCE, "The table [{0}] cannot be read through the API.", tableInfo.getTableName());
		}
		String missing = null;
		for (int r = 0; r < routes.length; r++)
		{
			// With preferItem the routes are tried from the last, so three routes are tried in the
			// order 2, 1, 0.
			String route = routes[preferItem ? routes.length - 1 - r : r];
			StringBuffer path = new StringBuffer();
			Matcher m = PLACEHOLDER.matcher(route);
			boolean filled = true;
			while (m.find())
			{
				ODataFilter filter = valueFor(values, m.group(1), ignoreCase);
				String value = filter == null ? null : filter.getValue();
				// An IN condition has no single value, so with firstValue its first list element
				// fills the placeholder.
				if (value == null && firstValue && filter != null && filter.getValues() != null && !filter.getValues().isEmpty())
				{
					value = filter.getValues().get(0);
				}
				if (value == null)
				{
					filled = false;
					// Only the first unfilled placeholder across all routes is remembered, and the
					// error names it.
					missing = missing == null ? m.group(1) : missing;
					// An unfilled placeholder is written back as {name}; quoteReplacement keeps $
					// and backslashes from being read as group references, here and for filled
					// values.
					m.appendReplacement(path, Matcher.quoteReplacement(m.group()));
				}
				else
				{
					m.appendReplacement(path, Matcher.quoteReplacement(encode ? StringUtils.urlEncode(value) : value));
				}
			}
			m.appendTail(path);
			if (filled || keepUnfilled)
			{
				// For example, /items?x=1 with limit 50 gives /items?x=1&limit=50, and /items
				// gives /items?limit=50.
				return path + (appendLimit && limit > 0 ? (path.indexOf("?") < 0 ? "?" : "&") + "limit=" + limit : "");
			}
		}
		if (!required)
		{
			// When no route is filled and none is required, the first route is returned as it is,
			// placeholders included and with no limit.
			return routes[0];
		}
		String column = missing;
		for (ColumnMeta c : columns.getColumns())
		{
			// The error names the column whose API field name equals the placeholder and that is
			// marked other:pathparameter. The last such column wins, and the placeholder name is
			// used when none matches.
			column = ODataNames.fieldName(c).equalsIgnoreCase(missing) && StringUtils.toBoolean(c.getProperty("other:pathparameter"), false) ? c.getName() : column;
		}
		throw SqlException.create(ErrorCategory.SQL, "The table [{0}] needs a value of {1}: add an equality on {1} to the WHERE clause.",
			tableInfo.getTableName(), column);
	}

	/**
	 * Scans every entry so that a match ignoring case is possible; when several keys match, the
	 * one the map iterates first wins.
	 */
	private static ODataFilter valueFor(Map<String, ODataFilter> values, String name, boolean ignoreCase)
	{
		for (Map.Entry<String, ODataFilter> e : values.entrySet())
		{
			if (ignoreCase ? e.getKey().equalsIgnoreCase(name) : e.getKey().equals(name))
			{
				return e.getValue();
			}
		}
		return null;
	}
}
