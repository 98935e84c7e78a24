/*
 * Collects enabled options starting from none; set returns the builder so calls can be chained.
 */
package EldaVan;

import java.util.EnumSet;

/**
 * Turns the rewrites of a RewriteOptions on or off.
 */
public class RewriteOptionsBuilder
{
	private final EnumSet<RewriteOption> enabled = EnumSet.noneOf(RewriteOption.class);

	public RewriteOptionsBuilder set(RewriteOption option, Boolean on)
	{
		if (on.booleanValue())
		{
			enabled.add(option);
		}
		else
		{
			enabled.remove(option);
		}
		return this;
	}

	public RewriteOptions build()
	{
		// Clones the set, so later set calls on the builder do not change options already built.
		return new RewriteOptions(enabled.clone());
	}
}
