package EldaVan;

/**
 * Which executors can describe their plan for EXPLAIN: the engine's own, which plans queries on
 * the client side.
 */
public class ExplainSupport
{
	public static boolean isSupported(Executor executor)
	{
		return executor instanceof EtlExecutor;
	}
}
