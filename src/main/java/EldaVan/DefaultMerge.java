/*
 * The default merge strategy: merge hands the per-statement row lists unchanged to the inherited
 * appendDistinct and returns its result.
 */
package EldaVan;

import java.util.List;

/**
 * Appends the rows of the statements one after another; a row whose key an earlier statement's rows
 * had is the same record and is left out.
 */
public class DefaultMerge extends MergeStrategy
{
	public DefaultMerge(MergeOptions options)
	{
		super(options);
	}

	@Override
	public List<Object[]> merge(List<List<Object[]>> parts) throws Exception
	{
		return appendDistinct(parts);
	}
}
