/*
 * Base for FROM-clause functions that produce rows. create chooses the implementation: OPENJSON
 * when the call has that name and every argument is constant, otherwise a CrossApplyTable whose
 * arguments encode the apply. Subclasses implement four hooks; getColumns runs initialize then
 * describeColumns, and getRows runs initialize, openResult, then readValue for every cell.
 * initialize therefore runs again on each call of either method.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * A function of the FROM clause that gives rows. Its arguments are those of its call (get, size);
 * the hooks initialize, describeColumns, openResult and readValue do its work, which getColumns
 * and getRows run.
 */
public abstract class TableFunction
{
	/**
	 * The values of the arguments, as literals.
	 */
	public static class ArgumentValues
	{
		/**
		 * Literals in the order of the call's arguments; getArgument throws for an index outside
		 * that list.
		 */
		private final List<LiteralExpr> values;

		ArgumentValues(List<LiteralExpr> values)
		{
			this.values = values;
		}

		public LiteralExpr getArgument(int index)
		{
			return values.get(index);
		}
	}

	private final String name;
	private final FunctionItem call;

	protected TableFunction(String name, FunctionItem call)
	{
		this.name = name;
		this.call = call;
	}

	/**
	 * The function of a FROM table for the values of its arguments: OPENJSON when they are constants;
	 * over columns of the tables before it (CROSS APPLY), CA_TABLEVALUE, which runs the apply with
	 * the values in their place (nulls to describe its columns) and reads the items (all when null).
	 */
	public static TableFunction create(ColumnRef table, Object[] values, List<SelectItem> items, Scope scope) throws Exception
	{
		FunctionItem call = table.getFunction();
		boolean constant = true;
		// A single non-constant argument, such as a column of an earlier table, makes the whole
		// call non-constant.
		for (Expression argument : call.getArguments())
		{
			constant &= argument.isConstant();
		}
		if (constant && OpenJsonFunction.NAME.equalsIgnoreCase(call.getName()))
		{
			return new OpenJsonFunction(call);
		}
		if (constant)
		{
			// A constant call under any other name is rejected, because only the CROSS APPLY path
			// handles other functions.
			throw ErrorFactory.create(new ErrorRecord(393217, "Invalid object name '" + call.getName() + "'."));
		}
		// The CrossApplyTable arguments are laid out as the item count, that many item texts, the
		// value count, the values, then the apply clause. Example: alias t, items null and values
		// {5, "x"} give 1, "t.*", 2, 5, "x", " CROSS APPLY <call> t".
		SyntaxItemList<Expression> arguments = new SyntaxItemList<Expression>();
		// With no items a single "alias.*" item is written, so the count is 1.
		arguments.add(literal(Integer.valueOf(items == null ? 1 : items.size())));
		for (int i = 0; i < (items == null ? 1 : items.size()); i++)
		{
			arguments.add(literal(items == null ? table.getAlias() + ".*" : SqlWriter.instance().format(items.get(i))));
		}
		arguments.add(literal(Integer.valueOf(values.length)));
		for (Object value : values)
		{
			arguments.add(literal(value));
		}
		arguments.add(literal(" CROSS APPLY " + SqlWriter.instance().format(call) + " " + table.getAlias()));
		return new CrossApplyTable(CrossApplyTable.TYPE_NAME, new FunctionItem(CrossApplyTable.TYPE_NAME, arguments), scope);
	}

	private static LiteralExpr literal(Object value)
	{
		// Integers get one type code and every other value, null included, gets another.
		return new LiteralExpr(new AggregateRef(value instanceof Integer ? 4 : 12, value, null));
	}

	public String getName()
	{
		return name;
	}

	public int size()
	{
		return call.getArguments().size();
	}

	public Expression get(int index)
	{
		return call.getArguments().get(index);
	}

	/**
	 * The values of the arguments. They are constants, so no row is needed (null).
	 */
	protected ArgumentValues evaluateArguments(RowContext row) throws Exception
	{
		List<LiteralExpr> values = new ArrayList<LiteralExpr>();
		for (Expression argument : call.getArguments())
		{
			// Each argument is evaluated on its own without a row, so the row parameter is not
			// read here.
			values.add(new LiteralExpr(argument.evaluate()));
		}
		return new ArgumentValues(values);
	}

	protected abstract void initialize(Scope scope) throws Exception;

	protected abstract ColumnMeta[] describeColumns() throws Exception;

	protected abstract Result openResult(ExecutionContext context) throws Exception;

	protected abstract LiteralExpr readValue(Result result, int index) throws Exception;

	public ColumnMeta[] getColumns(Scope scope) throws Exception
	{
		initialize(scope);
		return describeColumns();
	}

	/**
	 * The rows: the values of each row of the result, column by column.
	 */
	public List<Object[]> getRows(Scope scope, ExecutionContext context) throws Exception
	{
		initialize(scope);
		Result result = openResult(context);
		List<Object[]> rows = new ArrayList<Object[]>();
		try
		{
			while (result.next())
			{
				// The row width is taken from the result's columns for each row.
				Object[] row = new Object[result.getColumns().length];
				for (int i = 0; i < row.length; i++)
				{
					row[i] = readValue(result, i).getValue();
				}
				rows.add(row);
			}
		}
		finally
		{
			// The result is closed even when next or readValue throws, so a failing read does not
			// leave it open.
			result.close();
		}
		return rows;
	}
}
