/*
 * Reads each planning option as a boolean from the connection's settings. The key is looked up on
 * every call rather than cached, so a change to the settings shows at once. Only the explain flag
 * is held by the object itself; it starts false and is set through a Builder made by toBuilder.
 */
package EldaVan;

/**
 * How a query is planned, from the connection's settings: all off unless set.
 */
public class QueryOptions
{
	private final Settings settings;
	private boolean explain;

	public QueryOptions(Settings settings)
	{
		this.settings = settings;
	}

	/**
	 * The results of several statements for one table are always merged.
	 */
	public boolean isMergeEnabled()
	{
		return settings.getBoolean("MergeEnabled", false);
	}

	/**
	 * A * writes each column once, even when several tables have it.
	 */
	public boolean isDeduplicateColumns()
	{
		return settings.getBoolean("DeduplicateColumns", false);
	}

	/**
	 * The data source runs queries over several tables.
	 */
	public boolean isMultiTable()
	{
		return settings.getBoolean("MultiTable", false);
	}

	/**
	 * Items of a GROUP BY or ORDER BY must stand for items of the select list.
	 */
	public boolean isStrictMode()
	{
		return settings.getBoolean("StrictMode", false);
	}

	/**
	 * A table function with a text argument sends that text to the data source as its query.
	 */
	public boolean isNativeQueryEnabled()
	{
		return settings.getBoolean("NativeQuery", false);
	}

	/**
	 * The data source slices a table's query itself.
	 */
	public boolean isNativeSlicing()
	{
		return settings.getBoolean("NativeSlicing", false);
	}

	public Settings getSettings()
	{
		return settings;
	}

	/**
	 * The engine plans queries itself (and explains them from its plan) unless Optimizer is false.
	 */
	public boolean isOptimizerEnabled()
	{
		// This is the only option here that defaults to true when its key is absent.
		return settings.getBoolean("Optimizer", true);
	}

	/**
	 * True when the statement is to be explained, not run.
	 */
	public boolean isExplain()
	{
		return explain;
	}

	public Builder toBuilder()
	{
		return new Builder(this);
	}

	/**
	 * Makes options like others with some changed.
	 */
	public static class Builder
	{
		private final QueryOptions options;

		/**
		 * The copy shares the same Settings object and takes over the explain flag.
		 */
		Builder(QueryOptions from)
		{
			options = new QueryOptions(from.settings);
			options.explain = from.explain;
		}

		public Builder setExplain(boolean explain)
		{
			options.explain = explain;
			return this;
		}

		/**
		 * Returns the same instance each time, so a later setExplain on this builder also changes
		 * options already built.
		 */
		public QueryOptions build()
		{
			return options;
		}
	}
}
