/*
 * Turns a parsed WHERE tree into filter text by recursing over AND, OR and NOT nodes and writing
 * each comparison according to its column's type. The TypeMap supplies each column's metadata and
 * field name. The pathValues map is filled as a side effect, so the caller reads it after toFilter
 * returns. The andChain flag stays true only while every ancestor is an AND, so only equalities
 * that hold for every row are lifted out of the filter.
 */
package EldaVan;

import java.sql.Types;
import java.util.Map;

/**
 * Writes a WHERE condition as the "filter" expression of the API: "name eq 'x'", "n ge 5",
 * "id in ('a', 'b')", "id not in (...)", "name eq null" (IS NULL), contains(), startswith() and
 * endswith() for LIKE and CONTAINS, "and", "or", "not (...)". Text is quoted (a quote doubled),
 * numbers and true/false are written as they are, dates and timestamps bare
 * ("2024-03-01", "2024-03-01T09:00:00.000+0000"). An equality on a path parameter column in the
 * AND chain goes to the path values instead.
 */
public class SqlFilterBuilder
{
	/**
	 * Column metadata, looked up by the name on the left side of each condition.
	 */
	private final TypeMap columns;
	/**
	 * Maps a field name to an ODataFilter for each path parameter equality; a second equality on
	 * the same field replaces the first.
	 */
	private final Map pathValues;

	public SqlFilterBuilder(TypeMap columns, Map pathValues)
	{
		this.columns = columns;
		this.pathValues = pathValues;
	}

	public String toFilter(Expression filter) throws ConfigException
	{
		// The root starts in the AND chain, so a bare equality on a path column becomes a path
		// value and the filter is empty.
		return write(filter, true);
	}

	private String write(Expression e, boolean andChain) throws ConfigException
	{
		if (e instanceof BinaryExpr)
		{
			BinaryExpr binary = (BinaryExpr) e;
			boolean and = binary.getOperator() == LogicalOperator.And;
			// Children stay in the AND chain only if this node is an AND and was itself in the
			// chain, so under an OR the flag is false for the whole subtree.
			String left = write(binary.getLeft(), andChain && and);
			String right = write(binary.getRight(), andChain && and);
			// A side taken as a path value comes back empty, and the other side is returned alone
			// without parentheses. For example, "a = 1 AND p = 2", with p a path column, gives
			// just "a eq 1". If both sides are empty, the result is empty.
			if (left.length() == 0 || right.length() == 0)
			{
				return left + right;
			}
			return "(" + left + (and ? " and " : " or ") + right + ")";
		}
		if (e instanceof UnaryExpr)
		{
			// NOT passes false, so an equality under NOT is always written into the filter and
			// never taken as a path value.
			return "not (" + write(((UnaryExpr) e).getOperand(), false) + ")";
		}
		if (!(e instanceof BinaryCondition))
		{
			throw SqlException.create(ErrorCategory.SQL, "The condition [{0}] cannot be sent to the API.", SqlWriter.instance().format(e));
		}
		BinaryCondition condition = (BinaryCondition) e;
		Operator operator = condition.getOperator();
		Expression left = condition.getLeft();
		// CONTAINS(col, text) becomes a CONTAINS condition on its first argument, with the second
		// argument as the value; the right side of the original condition is not used.
		if (left instanceof FunctionItem && "CONTAINS".equalsIgnoreCase(((FunctionItem) left).getName()))
		{
			left = ((FunctionItem) left).getArguments().get(0);
			operator = Operator.CONTAINS;
			condition = new BinaryCondition(left, operator, ((FunctionItem) condition.getLeft()).getArguments().get(1));
		}
		ColumnMeta column = columns.getColumn(((ColumnExpr) left).getName());
		String field = ODataNames.fieldName(column);
		Expression right = condition.getRight();
		if (andChain && operator == Operator.EQUAL && StringUtils.toBoolean(column.getProperty("other:pathparameter"), false))
		{
			// The path value is the literal text of the right side, and the condition returns
			// empty so it leaves the filter.
			pathValues.put(field, new ODataFilter(column.getName(), right.getLiteral().getString(null), operator, column));
			return "";
		}
		switch (operator)
		{
			case EQUAL: return field + " eq " + value(right, column);
			case NOT_EQUAL: return field + " ne " + value(right, column);
			case BIGGER: return field + " gt " + value(right, column);
			case BIGGER_EQUAL: return field + " ge " + value(right, column);
			case SMALLER: return field + " lt " + value(right, column);
			case SMALLER_EQUAL: return field + " le " + value(right, column);
			// IS and IS NOT reuse eq and ne; value writes null for a NULL literal, giving "name eq
			// null".
			case IS: return field + " eq " + value(right, column);
			case IS_NOT: return field + " ne " + value(right, column);
			case IN:
			case NOT_IN:
			{
				StringBuilder list = new StringBuilder(field).append(operator == Operator.IN ? " in (" : " not in (");
				// Each element follows the column's type rules, so an INTEGER column with 1 and 2
				// gives "id in (1, 2)".
				Expression[] elements = ((ArrayExpr) right).getElements();
				for (int i = 0; i < elements.length; i++)
				{
					list.append(i > 0 ? ", " : "").append(value(elements[i], column));
				}
				return list.append(")").toString();
			}
			case CONTAINS:
				// The text is always quoted, whatever the column's type.
				return "contains(" + field + ", " + quote(right.getLiteral().getString("")) + ")";
			case LIKE:
			{
				String pattern = right.getLiteral().getString("");
				// The quoted text comes from the pattern through LikeEscaper, while classify looks
				// at the raw pattern to choose the function.
				String text = quote(LikeEscaper.toPlainValue(pattern));
				switch (LikePatterns.classify(pattern))
				{
					case Contains: return "contains(" + field + ", " + text + ")";
					case StartsWith: return "startswith(" + field + ", " + text + ")";
					case EndsWith: return "endswith(" + field + ", " + text + ")";
					case Exact: return field + " eq " + text;
					// Any other classification breaks out and falls into default, so such a
					// pattern is refused with the same error as an unsupported operator.
					default: break;
				}
			}
			default:
				throw SqlException.create(ErrorCategory.SQL, "The condition [{0}] cannot be sent to the API.", SqlWriter.instance().format(e));
		}
	}

	private static String value(Expression e, ColumnMeta column) throws ConfigException
	{
		// A right side with no literal, or with a NULL literal, becomes null; otherwise the
		// column's JDBC type picks the form.
		AggregateRef literal = e.getLiteral();
		String text = literal == null ? null : literal.getString(null);
		if (text == null || literal.getType() == ValueType.NULL)
		{
			return "null";
		}
		switch (column.getType())
		{
			// These types are written bare, such as 5 or true; other numeric JDBC types, such as
			// BIGINT or DECIMAL, fall to default and are quoted.
			case Types.INTEGER: case Types.DOUBLE: case Types.BOOLEAN:
				return text;
			case Types.DATE:
				// The literal is parsed and formatted again, so its input form can differ from the
				// written form.
				return DateValue.parse(text, false, true).format("yyyy-MM-dd");
			case Types.TIMESTAMP:
				return DateValue.parse(text, false, true).format("yyyy-MM-dd'T'HH:mm:ss.fffZ");
			default:
				return quote(text);
		}
	}

	private static String quote(String text)
	{
		// Doubles each single quote, so it's becomes 'it''s'.
		return "'" + text.replace("'", "''") + "'";
	}
}
