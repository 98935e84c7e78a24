/*
 * Turns one JSON text argument into rows. initialize checks and evaluates the argument and keeps
 * its value, and describeColumns gives the fixed key, value and type columns. openResult parses
 * the text and builds every row at once into a ListResult, and readValue reads a cell back at its
 * column's declared type. initialize must run before openResult, which reads the kept value.
 */
package EldaVan;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * OPENJSON(json), the table function that gives a row per element of a JSON array, or per member
 * of a JSON object, with the columns key (the index or the member name), value (the text of the
 * element, or the JSON text of an object or array) and type (0 null, 1 string, 2 number, 3 boolean,
 * 4 array, 5 object). NULL gives no rows. CROSS APPLY OPENJSON(t.Phones) gives a row per element
 * of an array column.
 */
public class OpenJsonFunction extends TableFunction
{
	public static final String NAME = "OPENJSON";
	private static final ColumnMeta[] COLUMNS = { column(1, "key", 12), column(2, "value", 12), column(3, "type", 4) };
	/**
	 * The argument's value, set by initialize; null gives no rows.
	 */
	private Object json;

	public OpenJsonFunction(FunctionItem call)
	{
		super(NAME, call);
	}

	private static ColumnMeta column(int index, String name, int type)
	{
		// The type column (4) gets size 10 and the text columns size 2000, and the other flags are
		// the same for all three.
		return new ColumnMeta(index, null, null, NAME, NAME, name, name, type, type == 4 ? 10 : 2000, type == 4 ? 10 : 0, 0, false,
			false, type == 4, true, true, false, true, null, null, null);
	}

	@Override
	protected void initialize(Scope scope) throws Exception
	{
		if (size() != 1)
		{
			throw ErrorFactory.create("Function", "Function '{0}': {1}", new Object[] { NAME, "expects one argument, the JSON text." });
		}
		// The argument is evaluated once here, and any value is turned into text with toString
		// when it is parsed.
		json = evaluateArguments(null).getArgument(0).getValue();
	}

	@Override
	protected ColumnMeta[] describeColumns()
	{
		return COLUMNS;
	}

	@Override
	protected Result openResult(ExecutionContext context) throws Exception
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		JsonElement root;
		try
		{
			// Parse errors become this function's error, carrying the parser's message.
			root = json == null ? null : JsonParser.parseString(json.toString());
		}
		catch (RuntimeException e)
		{
			throw ErrorFactory.create("Function", "Function '{0}': {1}", new Object[] { NAME, e.getMessage() });
		}
		// A scalar root, such as 5 or "x", is neither array nor object and gives no rows.
		if (root != null && root.isJsonArray())
		{
			for (JsonElement element : root.getAsJsonArray())
			{
				// The key is the element's position, taken before the row is added: "0", "1", and
				// so on.
				rows.add(row(String.valueOf(rows.size()), element));
			}
		}
		else if (root != null && root.isJsonObject())
		{
			for (Map.Entry<String, JsonElement> member : root.getAsJsonObject().entrySet())
			{
				rows.add(row(member.getKey(), member.getValue()));
			}
		}
		return new ListResult(COLUMNS, rows);
	}

	private static Object[] row(String key, JsonElement e)
	{
		// A primitive that is neither string nor number is a boolean, so it gets 3.
		int type = e.isJsonNull() ? 0 : e.isJsonArray() ? 4 : e.isJsonObject() ? 5
			: e.getAsJsonPrimitive().isString() ? 1 : e.getAsJsonPrimitive().isNumber() ? 2 : 3;
		// Example: ["a",{"b":1}] gives ("0","a",1) and ("1","{\"b\":1}",5). Strings lose their
		// quotes, arrays and objects keep their JSON text, and JSON null gives a SQL null.
		return new Object[] { key, type == 0 ? null : type < 4 ? e.getAsString() : e.toString(), Integer.valueOf(type) };
	}

	@Override
	protected LiteralExpr readValue(Result result, int index) throws Exception
	{
		int type = COLUMNS[index].getType();
		return new LiteralExpr(new AggregateRef(type, result.getValue(index, type), null));
	}
}
