package EldaVan;

/**
 * A table function that runs a SELECT with an apply clause and returns its rows. All of its
 * settings arrive as literal arguments.
 */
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
  private EvaluationContext context;
  
  public CrossApplyTable(String name, ExpressionNode node, EvaluationContext context)
    throws Exception
  {
    super(name, node);
    settings = context.getSettings();
    this.context = context;
    executor = new SettingsExecutor(settings, new SettingsConnection(settings, new DriverProperties()));
  }
  
  private LiteralValue argAt(int index)
    throws Exception
  {
    // A missing argument and a non-literal argument both fail with the same generic message.
    if (size() <= index) {
      throw new Exception(ERROR_MESSAGE);
    }
    ExpressionNode node = (ExpressionNode)get(index);
    if (!node.isLiteral()) {
      throw new Exception(ERROR_MESSAGE);
    }
    return (LiteralValue)node;
  }
  
  // Replaces the applied function's arguments with the evaluated values and prepares the query.
  private PreparedQuery buildQuery()
    throws Exception
  {
    ArgumentValues values = evaluateArguments(null);
    LiteralValue[] arguments = new LiteralValue[applyCount];
    for (int i = 0; i < applyCount; i++) {
      // The apply values start after the select count, the select expressions and the apply count.
      // With 2 select items, the first apply value is argument 4.
      arguments[i] = values.getArgument(i + selectCount + 2);
    }
    SqlParser parser = SqlParser.parse(sql);
    if (arguments != null)
    {
      ItemList2 functionArgs = parser.getSelect().from().getApplyTable().getFunction().getArguments();
      functionArgs.clear();
      for (int j = 0; j < arguments.length; j++)
      {
        LiteralValue argument = arguments[j];
        Object value = argument.getValue();
        functionArgs.add(new NegatedExpr(new LiteralExpr(new AggregateRef(argument.getType(), value, null))));
      }
    }
    RewriteOptions options = RewriteOptions.copyOf(RewriteOptions.DEFAULT);
    SqlParser.applyRewrite(parser, settings, options);
    return executor.prepare(new QuerySpec(parser, 1));
  }
  
  /**
   * Argument layout: a select count N, then N select expressions, then an apply count M, then M
   * apply values, then the apply clause. For example, N=2 and M=1 puts the clause at index 5.
   */
  @Override
  protected void initialize(EvaluationContext context)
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
    // The apply clause is appended directly after "#dummy", so it must begin with its own
    // separator.
    builder.append(" FROM ").append("#dummy");
    builder.append(applyClause);
    sql = builder.toString();
  }
  
  @Override
  protected ColumnInfo[] describeColumns()
    throws Exception
  {
    // The query is rebuilt, and its arguments re-evaluated, on every describe or open.
    PreparedQuery query = buildQuery();
    String tableName = query.getSpec().getParser().getSelect().getFrom().getApplyTable().getName();
    QueryResult result = executor.execute(query, params, 2);
    // A missing result or missing column metadata gives an empty column array. A result that was
    // obtained is always closed.
    if (result == null) {
      return new ColumnInfo[0];
    }
    try
    {
      ColumnMeta[] columns = result.getColumns();
      if (columns == null) {
        return new ColumnInfo[0];
      }
      ColumnInfo[] infos = new ColumnInfo[columns.length];
      for (int i = 0; i < columns.length; i++)
      {
        ColumnMeta column = columns[i];
        infos[i] = ColumnInfo.create(column.getOrdinal(), tableName, tableName, column.getName(), column.getLabel(), column);
      }
      return infos;
    }
    finally
    {
      result.close();
    }
  }
  
  @Override
  protected QueryResult openResult(ExecutionContext executionContext)
    throws Exception
  {
    PreparedQuery query = buildQuery();
    // The returned result is left open for the caller to read and close.
    return executor.execute(query, params, 0);
  }
  
  @Override
  protected LiteralValue readValue(QueryResult result, int index)
    throws Exception
  {
    // Each value is read using the type declared for its column.
    int type = result.getColumns()[index].getType();
    Object value = result.getValue(index, type);
    return new ResultValue(value, type, context.getConversionOptions());
  }
}
