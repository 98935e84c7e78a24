/*
 * Executes an EXPLAIN statement. With the optimizer enabled, it re-prepares a clone of the parse
 * tree and switches on the explain option, so the executor produces the plan itself. Otherwise it
 * validates the EXPLAIN clause step by step and rejects missing, empty, nested, non-SELECT or
 * unsupported cases. It then applies parameters, prepares and runs the inner query, and for an
 * analyze request folds actual statistics into the result.
 */
package EldaVan;

public class ExplainStatement extends Statement
{
    @Override
    public Result execute() throws Exception
    {
        Executor exec = getExecutor();
        if (options.isOptimizerEnabled())
        {
            // optimizer enabled: execute the cloned parse tree with explain turned on
            SqlParser tree = (SqlParser)parser.clone();
            QueryCommand explainStmt = prepare(exec, new ExecutionParams(tree, getParameters()));
            // The options are rebuilt from a builder of the current ones, so only the explain flag
            // differs from what prepare produced.
            explainStmt.setOptions(explainStmt.getOptions().toBuilder().setExplain(true).build());
            return exec.execute(explainStmt, session, getExecutionFlags());
        }
        else
        {
            // optimizer disabled we need to create our own explain
            // clone the parse tree and get the EXPLAIN clause
            ExplainClause explainStmt = ((SqlParser)parser.clone()).getExplain();

            if (explainStmt == null)
            {
                throw SqlException.create(ErrorCategory.STMT, "Invalid EXPLAIN statement");
            }
            
            SqlParser tree = explainStmt.getQuery();
            
            if (tree == null || tree.getStatement() == null)
            {
                throw SqlException.create(ErrorCategory.STMT, "EXPLAIN requires a valid query to analyze");
            }

            // The checks run in order: a clause exists, it holds a query, that query is not itself
            // an EXPLAIN, and it is a SELECT. The first failure determines the message.
            if (tree.getExplain() != null)
            {
                throw SqlException.create(ErrorCategory.STMT, "EXPLAIN cannot be nested");
            }
            
            if (tree.getSelect() == null)
            {
                throw SqlException.create(ErrorCategory.STMT,  "EXPLAIN supports only SELECT queries");
            }
            
            // only client-side execution plans can be described
            if (!ExplainSupport.isSupported(exec))
            {
                throw SqlException.create(ErrorCategory.STMT, "EXPLAIN describes only client-side execution plan for the SELECT query. " +
                                "It is not supported by this driver configuration. If your database supports EXPLAIN natively, " +
                                "set QueryPassThrough=true to pass the statement directly to the data source.");
            }

            // file to write the explain to
            String outputFile = explainStmt.getOption("FileName");
            
            if (!StringUtils.isNullOrEmpty(outputFile))
            {
                getLogger().log(8192, "writing EXPLAIN statement result to the file " + outputFile);
            }
            
            // apply parameters
            applyParameters(tree);
            
            QueryCommand stmt = prepare(exec, new ExecutionParams(tree, getParameters()));
            // Whether to analyze is decided from the clause and the prepared command before
            // execution, so the finally block can use it even if execution throws.
            boolean analyze = ExplainAnalyzer.isAnalyze(explainStmt, stmt);
            
            Result queryResult = null;
            
            try
            {                
                queryResult = exec.execute(stmt, session, getExecutionFlags());
            }
            catch (Exception ex)
            {
                // propagate the exception to the caller when required, otherwise continue with the plan
                if (ExplainAnalyzer.shouldPropagateErrors(stmt))
                {
                    // When errors are not propagated, the exception is dropped and queryResult
                    // stays null. Without analyze, null is what this method returns.
                    throw ex;
                }
            }
            finally 
            {
                // compute actual statistics if query explained was requested
                if (analyze)
                {
                    // This also runs when the exception is rethrown, but then its return value is
                    // discarded as the exception leaves the method.
                    queryResult = ExplainAnalyzer.computeStatistics(stmt, queryResult);
                }

            }
            
            return queryResult;
        }
    }
    
}
