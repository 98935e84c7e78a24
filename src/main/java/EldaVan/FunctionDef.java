/*
 * Base of every function the engine can call. It keeps the name, the java.sql.Types result code,
 * the argument range and the server flag, all fixed at construction. Subclasses supply evaluate
 * and may override getType. isSelectable is the opposite of isServerFunction, so each function is
 * either run by the engine or handed to the source.
 */
package EldaVan;

/**
 * The definition of a function the engine runs: its name, result type, how many arguments it
 * takes and whether only the data source can run it.
 */
public abstract class FunctionDef
{
	private final String name;
	private final int resultType;
	private final int minArgs;
	private final int maxArgs;
	private final boolean serverFunction;

	/**
	 * A maximum of -1 means any number of arguments.
	 */
	protected FunctionDef(String name, int resultType, int minArgs, int maxArgs, boolean serverFunction)
	{
		this.name = name;
		this.resultType = resultType;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
		this.serverFunction = serverFunction;
	}

	public String getName()
	{
		return name;
	}

	public int getMinArgs()
	{
		return minArgs;
	}

	public int getMaxArgs()
	{
		return maxArgs;
	}

	/**
	 * True for a function only the data source runs; the planner hands its calls to the source.
	 */
	public boolean isServerFunction()
	{
		return serverFunction;
	}

	/**
	 * True for a function the engine computes from the columns of a row: any but the data source's.
	 */
	public boolean isSelectable()
	{
		return !serverFunction;
	}

	public boolean isAggregate()
	{
		return StatementPlanner.isAggregateName(name);
	}

	/**
	 * The type of the call's result.
	 */
	public DataType getType(ExecutionContext context, FunctionNode node) throws Exception
	{
		// Only the type code is known here, so size, precision and scale are left unset; functions
		// whose result type depends on their arguments, such as CASE and CAST, override this.
		return new TypeFactory().create(resultType, (Integer) null, null, null);
	}

	/**
	 * The value of the call for a row.
	 */
	public abstract Object evaluate(ExecutionContext context, FunctionNode node, RowContext row) throws Exception;

	/**
	 * The java.sql.Types code of the call's result.
	 */
	public int getResultType()
	{
		return resultType;
	}
}
