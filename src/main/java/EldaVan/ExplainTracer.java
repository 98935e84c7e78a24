/*
 * Turns the trace callbacks of a query run into numbered rows for the EXPLAIN result. Each trace
 * method reduces its event to an operation name and a detail text and hands them to add. toResult
 * wraps the rows gathered so far in three fixed columns.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracer of an EXPLAIN: each step of the plan becomes a row (Step, Operation, Detail) of the
 * statement's result.
 */
class ExplainTracer extends AbstractSqlTracer
{
	private final List<Object[]> rows = new ArrayList<Object[]>();

	ExplainTracer()
	{
		super(0, "EXPLAIN", true);
	}

	private void add(String operation, String detail)
	{
		// The step is the row count plus one, so rows are numbered 1, 2, 3… in the order events
		// arrive.
		rows.add(new Object[] { Integer.valueOf(rows.size() + 1), operation, detail });
	}

	/**
	 * The plan rows traced so far.
	 */
	Result toResult()
	{
		// Step is typed 4 (java.sql.Types.INTEGER), Operation and Detail 12 (VARCHAR).
		ColumnMeta[] columns = {
			new ColumnMeta(1, null, null, null, null, "Step", null, 4, 11, 10, 0, false, false, true, false, false, false, true, null, null, null),
			new ColumnMeta(2, null, null, null, null, "Operation", null, 12, 255, -1, -1, false, false, false, false, false, false, true, null, null, null),
			new ColumnMeta(3, null, null, null, null, "Detail", null, 12, 4000, -1, -1, false, false, false, true, false, false, true, null, null, null) };
		return new ListResult(columns, rows);
	}

	@Override
	protected void traceStartWithAttrs(QueryHandle poConn, String psBanner, String[] paAttrNames, String[] paAttrValues)
	{
		StringBuilder attributes = new StringBuilder();
		// Names and values pair by index, so names {a, b} with values {1, 2} give the detail "a=1,
		// b=2"; values needs at least as many entries as names.
		for (int i = 0; i < paAttrNames.length; i++)
		{
			attributes.append(i > 0 ? ", " : "").append(paAttrNames[i]).append('=').append(paAttrValues[i]);
		}
		add(psBanner, attributes.toString());
	}

	@Override
	protected void traceStatement(QueryHandle poConn, String psStatement)
	{
		add("STATEMENT", psStatement);
	}

	@Override
	protected void traceStatementWithCount(QueryHandle poConn, String psStatement, int pnCount)
	{
		add("STATEMENT", psStatement + " (" + pnCount + ")");
	}

	@Override
	protected void traceExecution(SqlVisitor poStatement, String psVerb) throws Exception
	{
		add(psVerb, SqlWriter.instance().write(poStatement).getSql().trim());
	}

	@Override
	protected void traceText(String psText)
	{
		add(psText, null);
	}

	@Override
	protected void traceError(Exception poException, Result poResult)
	{
		// A failure reported with a result but no exception adds no row.
		if (poException != null)
		{
			add("ERROR", StringUtils.exceptionMessage(poException));
		}
	}

	@Override
	protected void traceOperation(String psText, TraceTarget poObject) throws Exception
	{
		// When formatting a present object gives null, its toString becomes the detail; a null
		// object leaves the detail null.
		String detail = poObject == null ? null : formatNode(poObject.getTarget(), SqlWriter.instance());
		add(psText, detail != null || poObject == null ? detail : poObject.toString());
	}

	@Override
	protected void traceCode(int pnTrap, String psLabel)
	{
		add(psLabel, String.valueOf(pnTrap));
	}

	@Override
	protected void traceEntry(TraceEntry poEntry, ClauseType peType)
	{
		// Select-list entries show as OUTPUT; any other clause type shows its enum name
		// upper-cased.
		add(peType == ClauseType.SelectListItem ? "OUTPUT" : peType.name().toUpperCase(), poEntry.getName() + " = " + poEntry.getText());
	}

	@Override
	protected void traceConnection(QueryHandle poConn)
	{
		add("CONNECTION", null);
	}
}
