/*
 * Carries one kind, fixed at construction; FilterBase picks out the EvaluativeIn results by it.
 */
package EldaVan;

/**
 * How the data source answers a condition it is handed: EvaluativeIn, the values of an IN
 * subquery are worked out first and the condition stands for its subquery; Ultimate, the source's
 * rows hold for the condition as they are (a parent id that selects the route).
 */
public class FilterResult
{
	public enum Kind
	{
		EvaluativeIn, Ultimate
	}

	private final Kind kind;

	public FilterResult(Kind kind)
	{
		this.kind = kind;
	}

	/**
	 * The kind with the cost of answering it; the engine weighs no costs, so it is not kept.
	 */
	public FilterResult(Kind kind, int cost)
	{
		// The cost is taken and dropped, so both constructors give equal results.
		this(kind);
	}

	public Kind getKind()
	{
		return kind;
	}
}
