/*
 * Wraps the set of enabled RewriteOption values and answers whether a given option is on; DEFAULT
 * enables every option.
 */
package EldaVan;

import java.util.EnumSet;

/**
 * The rewrites SqlParser.rewrite applies; built with a RewriteOptionsBuilder.
 */
public class RewriteOptions
{
	/**
	 * All the rewrites.
	 */
	public static final RewriteOptions DEFAULT = new RewriteOptions(EnumSet.allOf(RewriteOption.class));

	private final EnumSet<RewriteOption> enabled;

	RewriteOptions(EnumSet<RewriteOption> enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled(RewriteOption option)
	{
		return enabled.contains(option);
	}

	public static RewriteOptions copyOf(RewriteOptions options)
	{
		// The new options are built on a copy of the set rather than on the same set.
		return new RewriteOptions(EnumSet.copyOf(options.enabled));
	}
}
