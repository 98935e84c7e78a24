/*
 * A callback set for tracing an execution; every method is declared to throw Exception. Most
 * events receive the query handle, through which the tracer can reach the running command. onError
 * ends whichever event began last.
 */
package EldaVan;

/**
 * Told what a query's execution does, step by step: the start of a query, the statements it runs,
 * the operations on the rows, the items of its clauses and the errors.
 */
public interface QueryTracer
{
	void traceQuery(QueryHandle handle, String query, boolean hasStatement, int rowCount) throws Exception;

	void traceTimedStatement(QueryHandle handle, TraceEvent event) throws Exception;

	void traceTimedStatementCount(QueryHandle handle, TraceEvent event, int number) throws Exception;

	void traceTimedExecution(SqlVisitor statement, TraceEvent event) throws Exception;

	void traceTimedText(TraceEvent event) throws Exception;

	/**
	 * Ends the event started last; the exception is null when it succeeded.
	 */
	void onError(Exception exception, Result result) throws Exception;

	void traceOperationResult(TraceOperation operation, TraceTarget target) throws Exception;

	void traceCodeFiltered(int trap, String label, boolean explain) throws Exception;

	void onEntry(TraceEntry entry, ClauseType type) throws Exception;

	void onConnection(QueryHandle handle) throws Exception;
}
