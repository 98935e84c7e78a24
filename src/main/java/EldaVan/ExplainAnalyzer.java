package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * EXPLAIN ANALYZE: runs the query and reports what the run gave instead of its rows.
 */
public class ExplainAnalyzer
{
	public static boolean isAnalyze(ExplainClause clause, QueryCommand command)
	{
		return "true".equalsIgnoreCase(clause.getOption("ANALYZE"));
	}

	/**
	 * An error of the explained query is always the statement's error.
	 */
	public static boolean shouldPropagateErrors(QueryCommand command)
	{
		return true;
	}

	/**
	 * The statistics of a run (Statistic, Value): the query, its row count and whether it succeeded;
	 * the result is read to its end and closed.
	 */
	public static Result computeStatistics(QueryCommand command, Result result) throws Exception
	{
		int count = 0;
		if (result != null)
		{
			try
			{
				while (result.next())
				{
					count++;
				}
			}
			finally
			{
				result.close();
			}
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		rows.add(new Object[] { "Query", command.getParser().getSql() });
		rows.add(new Object[] { "Rows", result == null ? null : String.valueOf(count) });
		rows.add(new Object[] { "Status", result == null ? "Failed" : "Succeeded" });
		ColumnMeta[] columns = {
			new ColumnMeta(1, null, null, null, null, "Statistic", null, 12, 255, -1, -1, false, false, false, false, false, false, true, null, null, null),
			new ColumnMeta(2, null, null, null, null, "Value", null, 12, 4000, -1, -1, false, false, false, true, false, false, true, null, null, null) };
		return new ListResult(columns, rows);
	}
}
