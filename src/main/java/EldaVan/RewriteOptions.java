package EldaVan;

import java.util.EnumSet;

/**
 * The rewrites SqlParser.rewrite applies; built with a RewriteOptionsBuilder.
 */
public class RewriteOptions
{
	private final EnumSet<RewriteOption> enabled;

	RewriteOptions(EnumSet<RewriteOption> enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled(RewriteOption option)
	{
		return enabled.contains(option);
	}
}
