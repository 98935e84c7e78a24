/*
 * Base of rewriters that turn a query context's SELECT into a RowSource of its own through
 * createPlan. Subclasses share two helpers: randomAlias to name generated items, and
 * lookupFunction to find the definition of each function an item calls. Aggregates get a
 * definition that only marks them, since the group nodes compute them.
 */
package EldaVan;

import java.util.Locale;
import java.util.Random;

/**
 * A rewriter that plans the SELECT of a query context as a query of its own (createPlan), with the
 * helpers its subclasses share: generated aliases and the definitions of the functions called.
 */
public abstract class SelectRewriterBase
{
	/**
	 * One generator shared by all rewriters and threads.
	 */
	private static final Random RANDOM = new Random();
	protected final QueryContext queryContext;

	protected SelectRewriterBase(QueryContext queryContext)
	{
		this.queryContext = queryContext;
	}

	protected abstract RowSource createPlan(QueryContext queryContext, Session session) throws Exception;

	/**
	 * A generated alias: the letters the characters start with, then nine characters picked at
	 * random from the rest ("HPC0123456789" gives HPC and nine digits).
	 */
	protected static String randomAlias(String characters)
	{
		int letters = 0;
		// The prefix stops before the last character, so at least one remains to pick from. "ABC"
		// gives prefix AB and nine Cs; an empty string makes nextInt(0) throw.
		while (letters < characters.length() - 1 && Character.isLetter(characters.charAt(letters)))
		{
			letters++;
		}
		StringBuilder alias = new StringBuilder(characters.substring(0, letters));
		for (int i = 0; i < 9; i++)
		{
			// Picks may repeat, so two calls can produce the same alias.
			alias.append(characters.charAt(letters + RANDOM.nextInt(characters.length() - letters)));
		}
		return alias.toString();
	}

	/**
	 * The definition of a called function: for an aggregate, one that marks it so (the group nodes
	 * of the plan compute it); else the registry's; null for a function the engine does not know.
	 */
	protected static FunctionDef lookupFunction(FunctionItem item, QueryContext queryContext) throws Exception
	{
		if (StatementPlanner.isAggregateName(item.getName()))
		{
			// The name is upper-cased with Locale.ROOT, so the result does not depend on the
			// default locale.
			return new FunctionDef(item.getName().toUpperCase(Locale.ROOT), 12, 0, -1, false)
			{
				@Override
				public Object evaluate(ExecutionContext context, FunctionNode node, RowContext row) throws Exception
				{
					// Always throws, so this definition must never be evaluated row by row.
					throw ErrorFactory.create(new ErrorRecord(393220, "Expression is not supported: " + getName()));
				}
			};
		}
		// Found by name and number of arguments; a name known with another argument count is not
		// matched.
		return FunctionRegistry.getDefault().lookup(item.getName(), item.getArguments().size(), null);
	}
}
