/*
 * Runs a TRUNCATE. validate checks the TRUNCATE permission when checks are on and the table has a
 * catalog, and rejects the statement when the capabilities lack "truncate"; execute prepares a
 * command from the table and parameters and runs it through the executor.
 */
package EldaVan;

public class TruncateStatement
  extends Statement
{
  @Override
  public Result execute()
    throws Exception
  {
    ExecutionParams params = new ExecutionParams(this.table, this.parameters, null, null);
    Executor executor = getExecutor();
    this.command = prepare(executor, params);
    Result result = executor.execute(this.command, this.connection, this.options);
    return result;
  }
  
  @Override
  public void validate()
    throws Exception
  {
    super.validate();
    if ((this.checkPermissions) && (this.table.getCatalog() != null)) {
      checkPermission(1, "TRUNCATE");
    }
    if (!this.capabilities.supports("truncate")) {
      throw SqlException.create(ErrorCategory.STMT, "The query cannot be executed: [TRUNCATE] is not supported.");
    }
  }
}
