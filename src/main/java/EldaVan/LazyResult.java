package EldaVan;

/**
 * A result that is followed by more results of the same execution.
 */
public interface LazyResult extends Result
{
	/**
	 * True while a further result is to come; it then becomes the current one (advanced in place).
	 */
	boolean isPending() throws Exception;
}
