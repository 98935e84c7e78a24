/*
 * Exposes a cross apply as a table function. initialize reads a literal argument layout of select
 * count, select column texts, apply count, applied arguments and apply clause, and builds "SELECT
 * cols FROM #dummy" plus the clause. buildQuery parses that SQL, swaps the applied function's
 * arguments for the evaluated argument values, rewrites it and prepares it through an EtlExecutor.
 * describeColumns runs the query to get column metadata relabelled with the apply table's name,
 * openResult runs it for rows, and readValue wraps each cell as a literal. initialize must run
 * first, since it sets sql, params and both counts.
 */
package EldaVan;

public class CrossApplyTable
  extends TableFunction
{
  public static String TYPE_NAME = "CA_TABLEVALUE";
  public static String ERROR_MESSAGE = "Cross apply function error";
  private String sql;
  private Executor executor;
  private PropertyList params;
  private int applyCount;
  private int selectCount;
  private Settings settings;
  private Scope context;
  
  public CrossApplyTable(String name, FunctionItem node, Scope context)
    throws Exception
  {
    super(name, node);
    settings = context.getSettings();
    this.context = context;
    executor = new EtlExecutor((ConnectionSettings) settings);
  }
  
  /**
   * Throws the generic cross-apply error when the index is past the argument list or the argument
   * there is not a literal, so every slot initialize reads must be a constant.
   */
  private LiteralExpr argAt(int index)
    throws Exception
  {
    if (size() <= index) {
      throw new Exception(ERROR_MESSAGE);
    }
    Expression node = get(index);
    if (!node.isLiteral()) {
      throw new Exception(ERROR_MESSAGE);
    }
    return (LiteralExpr)node;
  }
  
  // Replaces the applied function's arguments with the evaluated values and prepares the query.
  private QueryCommand buildQuery()
    throws Exception
  {
    ArgumentValues values = evaluateArguments(null);
    LiteralExpr[] arguments = new LiteralExpr[applyCount];
    for (int i = 0; i < applyCount; i++) {
      // Applied arguments come after the count slot: with selectCount 2 the layout is [2, col,
      // col, applyCount, arg..., clause], so applied argument 0 is at 0 + 2 + 2 = 4.
      arguments[i] = values.getArgument(i + selectCount + 2);
    }
    SqlParser parser = SqlParser.parse(sql);
    if (arguments != null)
    {
      SyntaxItemList functionArgs = parser.getSelect().from().getApplyTable().getFunction().getArguments();
      functionArgs.clear();
      for (int j = 0; j < arguments.length; j++)
      {
        LiteralExpr argument = arguments[j];
        Object value = argument.getValue();
        functionArgs.add(new NegatedExpr(new LiteralExpr(new AggregateRef(argument.getType(), value, null))));
      }
    }
    RewriteOptions options = RewriteOptions.copyOf(RewriteOptions.DEFAULT);
    SqlParser.applyRewrite(parser, settings, options);
    return executor.prepare(new ExecutionParams(parser, 1, null, null));
  }
  
  @Override
  protected void initialize(Scope context)
    throws Exception
  {
    params = context.getParameters();
    int i = 0;
    selectCount = ((Integer)argAt(i).getValue()).intValue();
    i += selectCount + 1;
    applyCount = ((Integer)argAt(i).getValue()).intValue();
    i += applyCount + 1;
    String applyClause = (String)argAt(i).getValue();
    StringBuilder builder = new StringBuilder("SELECT ");
    for (int j = 0; j < selectCount; j++)
    {
      if (j > 0) {
        builder.append(",");
      }
      builder.append((String)argAt(j + 1).getValue());
    }
    // The apply clause is appended right after the placeholder table name with no separator, so it
    // must carry its own leading space.
    builder.append(" FROM ").append("#dummy");
    builder.append(applyClause);
    sql = builder.toString();
  }
  
  @Override
  protected ColumnMeta[] describeColumns()
    throws Exception
  {
    QueryCommand query = buildQuery();
    String tableName = query.getParser().getSelect().from().getApplyTable().getName();
    Result result = executor.execute(query, params, 2);
    if (result == null) {
      return new ColumnMeta[0];
    }
    try
    {
      ColumnMeta[] columns = result.getColumns();
      if (columns == null) {
        return new ColumnMeta[0];
      }
      ColumnMeta[] infos = new ColumnMeta[columns.length];
      for (int i = 0; i < columns.length; i++)
      {
        ColumnMeta column = columns[i];
        infos[i] = ColumnMeta.create(column.getIndex(), tableName, tableName, column.getName(), column.getLabel(), column);
      }
      return infos;
    }
    finally
    {
      // The column metadata is copied into new ColumnMeta entries before finally closes the
      // result.
      result.close();
    }
  }
  
  @Override
  protected Result openResult(ExecutionContext executionContext)
    throws Exception
  {
    QueryCommand query = buildQuery();
    return executor.execute(query, params, 0);
  }
  
  @Override
  protected LiteralExpr readValue(Result result, int index)
    throws Exception
  {
    int type = result.getColumns()[index].getType();
    Object value = result.getValue(index, type);
    return new LiteralExpr(new AggregateRef(type, value, null));
  }
}
