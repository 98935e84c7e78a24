/*
 * Keeps replication job status in an 11-column table described by COLUMNS. create returns a
 * configured instance, createTable generates CREATE TABLE SQL in the Sqlite dialect from COLUMNS,
 * and dropTable removes the table. find, insert and update build parameterized SQL whose numbered
 * placeholders follow the COLUMNS order, and match on ReplicateId when tableDef.keyColumn names it
 * and otherwise on _id (find compares the id built from replicate id, source and destination).
 * getValue maps field names to positions in a record's values array.
 */
package EldaVan;

class StatusTable
  extends StatusStore
{
  protected static ColumnMeta[] COLUMNS = { new ColumnMeta(1, "", "", "", "", "_id", null, 12, 255, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnMeta(2, "", "", "", "", "ReplicateId", null, 12, 255, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnMeta(3, "", "", "", "", "Source", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnMeta(4, "", "", "", "", "Destination", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnMeta(5, "", "", "", "", "Query", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnMeta(6, "", "", "", "", "LastModTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnMeta(7, "", "", "", "", "LastRunTime", null, 93, 20, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnMeta(8, "", "", "", "", "Status", null, 12, 1, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnMeta(9, "", "", "", "", "Info", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnMeta(10, "", "", "", "", "AffectedRows", null, 4, 11, 10, 0, false, false, false, true, true, false, false, null, null, null), new ColumnMeta(11, "", "", "", "", "Other", null, 12, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null) };
  private ConnectionSettings connection;
  private Executor executor;
  private ReplicationConfig tableDef;
  private ColumnRef tableRef;
  
  @Override
  public boolean isCurrent()
  {
    // True when the globally current store is any StatusTable instance, not necessarily this one.
    return StatusStores.getCurrent() instanceof StatusTable;
  }
  
  @Override
  public boolean matchesColumns(ColumnMeta[] columns)
  {
    return columnsMatch(COLUMNS, columns);
  }
  
  @Override
  public StatusStore create(ConnectionSettings connection, Executor executor, ColumnRef tableRef, ReplicationConfig tableDef)
  {
    // The receiver acts only as a factory: the new instance gets the settings, and this object's
    // fields stay untouched.
    StatusTable table = new StatusTable();
    table.connection = connection;
    table.executor = executor;
    table.tableRef = tableRef;
    table.tableDef = tableDef;
    return table;
  }
  
  @Override
  public void createTable()
    throws Exception
  {
    SyntaxItemList columns = new SyntaxItemList<>();
    ColumnMeta[] allColumns = COLUMNS;
    int count = allColumns.length;
    for (int j = 0; j < count; j++)
    {
      ColumnMeta column = allColumns[j];
      columns.add(TableHelper.toColumnDefinition(column));
    }
    CreateTableStatement statement = new CreateTableStatement(null);
    statement.setColumns(columns);
    statement.setTable(tableRef);
    // The statement is written out as Sqlite-dialect SQL and then parsed back, so the executor
    // prepares it like any other query text.
    String sql = SqlWriter.forDialectName("Sqlite").write(statement).getSql();
    ExecutionParams spec = new ExecutionParams(SqlParser.parse(sql), 1, null, null);
    QueryCommand query = null;
    Result result = null;
    try
    {
      query = executor.prepare(spec);
      result = executor.execute(query, (PropertyList) null, 0);
    }
    finally
    {
      // Close failures are swallowed so that they cannot hide an exception thrown by prepare or
      // execute; the result closes before the query.
      if (result != null) {
        try
        {
          result.close();
        }
        catch (Exception e) {}
      }
      if (query != null) {
        try
        {
          query.close();
        }
        catch (Exception e) {}
      }
    }
  }
  
  @Override
  public void dropTable()
    throws Exception
  {
    TableHelper.dropTable(executor, tableRef, false);
  }
  
  @Override
  public StatusRecord find(ReplicationJob job, String source, String destination)
    throws Exception
  {
    // The key column name goes into the WHERE text, and only the compared value is bound as @p1.
    String sql = StringUtils.format("SELECT {0} FROM {1} WHERE {2} = @p1", false, new String[] { columnList(COLUMNS), tableRef.getQualifiedName(), tableDef.keyColumn });
    String replicateId = StatusKeys.replicateId(job);
    String recordId = StatusKeys.recordId(replicateId, source, destination);
    PropertyList parameters = new PropertyList();
    if (StringUtils.equalsIgnoreCase(tableDef.keyColumn, "ReplicateId")) {
      parameters.add(new PropertyEntry("@p1", 12, replicateId));
    } else {
      parameters.add(new PropertyEntry("@p1", 12, recordId));
    }
    // When queryRow returns null, find returns null.
    Object[] row = queryRow(executor, sql, parameters);
    if (row != null)
    {
      StatusRecord record = new StatusRecord(COLUMNS, row);
      record.setStore(this);
      record.setJob(job);
      return record;
    }
    return null;
  }
  
  @Override
  public void insert(StatusRecord record)
    throws Exception
  {
    SyntaxItemList values = new SyntaxItemList<>();
    PropertyList parameters = new PropertyList();
    int count = COLUMNS.length;
    for (int j = 0; j < count; j++)
    {
      ColumnMeta column = COLUMNS[j];
      // Each column is set from its own placeholder: column 3, Source, is bound to @p3 with the
      // value record.get("Source").
      values.add(new ColumnExpr(column.getName(), new LiteralExpr("@p" + (j + 1))));
      parameters.add(new PropertyEntry("p" + (j + 1), column.getType(), record.get(column.getName())));
    }
    SqlWriter generator = SqlWriter.instance();
    InsertStatement statement = new InsertStatement(null);
    statement.setTable(tableRef);
    statement.setValues(values);
    QueryCommand query = null;
    Result result = null;
    try
    {
      ExecutionParams spec = new ExecutionParams(SqlParser.parse(generator.write(statement).getSql()), 1, null, null);
      query = executor.prepare(spec);
      result = executor.execute(query, parameters, 0);
    }
    finally
    {
      if (result != null) {
        try
        {
          result.close();
        }
        catch (Exception e) {}
      }
      if (query != null) {
        try
        {
          query.close();
        }
        catch (Exception e) {}
      }
    }
  }
  
  @Override
  public void update(StatusRecord record)
    throws Exception
  {
    SyntaxItemList values = new SyntaxItemList<>();
    PropertyList parameters = new PropertyList();
    int count = COLUMNS.length;
    for (int j = 0; j < count; j++)
    {
      ColumnMeta column = COLUMNS[j];
      values.add(new ColumnExpr(column.getName(), new LiteralExpr("@p" + (j + 1))));
      parameters.add(new PropertyEntry("p" + (j + 1), column.getType(), record.get(column.getName())));
    }
    // After the loop the list holds 11 entries, so the key condition uses placeholder @p12; its
    // index is read before the add, so the placeholder and the entry both get 12. Every column,
    // key columns included, is assigned from the record.
    ColumnMeta idColumn = COLUMNS[0];
    ColumnMeta replicateIdColumn = COLUMNS[1];
    BinaryCondition where;
    // the row is matched on the configured key column
    if (StringUtils.equalsIgnoreCase(tableDef.keyColumn, "ReplicateId"))
    {
      where = new BinaryCondition(new ColumnExpr(replicateIdColumn.getName()), Operator.EQUAL, new LiteralExpr("@p" + (parameters.size() + 1)));
      parameters.add(new PropertyEntry("p" + (parameters.size() + 1), replicateIdColumn.getType(), record.get(replicateIdColumn.getName())));
    }
    else
    {
      where = new BinaryCondition(new ColumnExpr(idColumn.getName()), Operator.EQUAL, new LiteralExpr("@p" + (parameters.size() + 1)));
      parameters.add(new PropertyEntry("p" + (parameters.size() + 1), idColumn.getType(), record.get(idColumn.getName())));
    }
    SqlWriter generator = SqlWriter.instance();
    UpdateStatement statement = new UpdateStatement(null);
    statement.setTable(tableRef);
    statement.setValues(values);
    statement.setCondition(where);
    QueryCommand query = null;
    Result result = null;
    try
    {
      ExecutionParams spec = new ExecutionParams(SqlParser.parse(generator.write(statement).getSql()), 1, null, null);
      query = executor.prepare(spec);
      result = executor.execute(query, parameters, 0);
    }
    finally
    {
      if (result != null) {
        try
        {
          result.close();
        }
        catch (Exception e) {}
      }
      if (query != null) {
        try
        {
          query.close();
        }
        catch (Exception e) {}
      }
    }
  }
  
  @Override
  public Object getValue(String field, StatusRecord record)
    throws Exception
  {
    // Field names are matched with exact case, unlike the case-insensitive keyColumn check, and
    // any unknown name throws.
    if (field.equals("_id")) {
      return record.values[0];
    }
    if (field.equals("ReplicateId")) {
      return record.values[1];
    }
    if (field.equals("Source")) {
      return record.values[2];
    }
    if (field.equals("Destination")) {
      return record.values[3];
    }
    if (field.equals("Query")) {
      return record.values[4];
    }
    if (field.equals("LastModTime")) {
      return record.values[5];
    }
    if (field.equals("LastRunTime")) {
      return record.values[6];
    }
    if (field.equals("Status")) {
      return record.values[7];
    }
    if (field.equals("Info")) {
      return record.values[8];
    }
    if (field.equals("AffectedRows")) {
      return record.values[9];
    }
    if (field.equals("Other")) {
      return record.values[10];
    }
    throw new Exception("Unknown status table field.");
  }
}
