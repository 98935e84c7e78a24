/*
 * Splits a command into statements and runs each against the session's catalogs, collecting one
 * result per statement into a MultiResult. For each statement, executeStatement logs the SQL,
 * reports parse errors, resolves the target database, checks the user's privilege, and then
 * dispatches on statement type. Queries go through buildQueryResult and data changes through
 * runUpdate. SET, USE, SHOW and variable lookups are answered from session and server state, and
 * schema changes are reported to the server's change listener. Each statement's elapsed time and
 * outcome go to the query monitor when one exists.
 */
package EldaVan;

/**
 * Parses SQL statements and executes them.
 */
final class StatementExecutor extends AbstractAction {

  public StatementExecutor(final Session context, final Logger logger) {
    super(context, logger);
  }

  @Override
  public StatementResult execute(final Command command) throws Exception {
    final SqlParser parsers[] = SqlParser.parseAll(command.getSql(), SqlDialect.getDefault());
    final StatementResult[] results = new StatementResult[parsers.length];
    for (int i = 0; i < parsers.length; i++) {
      final SqlParser getSQL = parsers[i];
      // The flag is true for every statement but the last, so each result can signal that more
      // follow. A statement that throws ends the loop, and no MultiResult is returned.
      results[i] = executeStatement(getSQL, i + 1 < parsers.length);
    } // end for
    return new MultiResult(results);
  }

  private StatementResult executeStatement(final SqlParser parsedSQL, final boolean moreResults) throws Exception {
    final long start = System.currentTimeMillis();
    boolean error = false;
    // These start empty or null so the finally block can report them even when the failure comes
    // before resolution.
    String database = "";
    Database dbAdapter = null;
    try {
      QueryInfo info = QueryInfo.create(parsedSQL.getSql(), parsedSQL.getStatement());
      // CREATE, COMMIT and LOAD DATA use SQL regenerated from the parsed statement in the default
      // dialect, not the original text, for logging and change records.
      if (parsedSQL.getStatement() instanceof CreateStatement || parsedSQL.getStatement() instanceof CommitStatement || parsedSQL.getStatement() instanceof LoadDataStatement) {
        info = QueryInfo.create(SqlDialect.getDefault().toSql(parsedSQL.getStatement()), parsedSQL.getStatement());
      }
      // Line breaks are flattened so the statement stays on one log line.
      logger.log(2, context.getConnectionId(), Command.typeName(3)+": "+flattenLineBreaks(info.getSql()));
      // On a parse error the statement is still passed to prepare: on the current database's
      // engine, or on the __Default4Logging catalog when there is no current database. Then a
      // syntax error is returned.
      if (parsedSQL.getError() != null) {
        logger.log(0, context.getConnectionId(), StringUtils.exceptionMessage(parsedSQL.getError()));
        if (context.hasCurrentDatabase()) {
          context.getCatalogs().get(context.getCurrentDatabase()).getEngine().prepare(parsedSQL, null);
        } else if (context.getCatalogs().get("__Default4Logging") != null) {
          context.getCatalogs().get("__Default4Logging").getEngine().prepare(parsedSQL, null);
        }
        error = true;
        final String plainMessage = StringUtils.exceptionMessage(parsedSQL.getError());
        return new ErrorResult(context, SqlErrorCode.SYNTAX_ERROR.withMessage(plainMessage));
      }
      database = databaseResolver.resolve(info).getName();
      dbAdapter = context.getServer().catalog.getDatabase(database);
      if(null == dbAdapter) {
        final String msg = MessageTranslator.format("Unknown database '{0}'.", new Object[]{database});
        logger.log(0, context.getConnectionId(), msg);
        error = true;
        return new ErrorResult(context, SqlErrorCode.UNKNOWN_DATABASE.withMessage(msg));
      }
      // Permission is checked by user name and access type. The denial message names user@host and
      // the statement text.
      if(!PrivilegeChecker.of(context.getServer().catalog, dbAdapter).isAllowed(context.getState().user.getName(), info.getAccessType())) {
        final String errorString = MessageTranslator.format("Access denied for user '{0}'@'{1}'. {2}", new Object[] {context.getState().user.getName(), context.getState().user.getHost(), MessageTranslator.format("The user {0} does not have the permission for {1}", new Object[]{context.getState().user.getName(), info.getSql()}) });
        logger.log(0, context.getConnectionId(), errorString);
        error = true;
        return new ErrorResult(context, SqlErrorCode.ACCESS_DENIED.withMessage(errorString));
      }
      final SqlVisitor sqlGetVisitor = info.getStatement();
      if (sqlGetVisitor != null) {
        new QueryLogger(context.getConnectionId()).log(parsedSQL);
      }
      // The instanceof checks run top to bottom, so a statement matching several types takes the
      // first branch it matches.
      if ( sqlGetVisitor instanceof RowSource ) {
        final StatementResult result = buildQueryResult(parsedSQL, dbAdapter);
        return new ResultHandler(logger, context, result, moreResults);
      } else if ( sqlGetVisitor instanceof InsertStatement ) {
        // INSERT, UPDATE and DELETE all answer with the affected row count.
        final int count = runUpdate(parsedSQL, database);
        return new OkResult(context, new OkPacket(count), moreResults);
      } else if ( sqlGetVisitor instanceof UpdateStatement ) {
        final int count = runUpdate(parsedSQL, database);
        return new OkResult(context, new OkPacket(count), moreResults);
      } else if ( sqlGetVisitor instanceof DeleteStatement ) {
        final int count = runUpdate(parsedSQL, database);
        return new OkResult(context, new OkPacket(count), moreResults);
      } else if ( sqlGetVisitor instanceof ExecClause ) {
        // EXEC and CALL run the stored procedure on its database's engine and answer with its rows.
        final Result queryResult = engineFor(database).executeQuery(parsedSQL, null);
        return new ResultHandler(logger, context, new StatementResult(database, ColumnDescriptors.fromResult(queryResult, context.getMaxRows()), queryResult), moreResults);
      } else if ( sqlGetVisitor instanceof NoOpStatement ) {
      } else if ( sqlGetVisitor instanceof SelectStatement ) {
        final StatementResult result = describeColumns(parsedSQL, database);
        return new ResultHandler(logger, context, result, moreResults);
      } else if( sqlGetVisitor instanceof CreateTableStatement ) {
        final ExecutionPlanFactory planFactory = new ExecutionPlanFactory();
        planFactory.setDatabase(database);
        planFactory.setTable(sqlGetVisitor.getTableName());
        planFactory.setEngine(engineFor(database));
        // CREATE TABLE answers with the plan built for this database, table and engine.
        return new ResultHandler(logger, context, (StatementResult) planFactory.build(), moreResults);
      } else if( sqlGetVisitor instanceof ShowClause) {
        if(context.getServer().changeListener != null) {
          // A SHOW of kind 10 first calls flush on the change listener for this connection.
          if(((ShowClause)sqlGetVisitor).getKind() == 10) {
            context.getServer().changeListener.flush(context.getConnectionId());
          }
        }
        final InfoSchemaPlanBuilder infoPlanner = new InfoSchemaPlanBuilder(context.getServer(), engineFor("INFORMATION_SCHEMA"), context.getMaxRows());
        infoPlanner.setDatabase(database);
        infoPlanner.setEngine(engineFor(database));
        infoPlanner.setParser(parsedSQL);
        return new ResultHandler(logger, context, (StatementResult) infoPlanner.build(), moreResults);
      } else if( sqlGetVisitor instanceof SetStatement) {
        // SET applies its variables and then falls through to the final OK result.
        applySetVariables((SetStatement)sqlGetVisitor);
      } else if( sqlGetVisitor instanceof DescribeStatement) {
        final DescribeStatement st = (DescribeStatement) sqlGetVisitor;
        final StatementResult result=  variableResult(st.getScope(), st.getName());
        return new ResultHandler(logger, context, result, moreResults);
      } else if (sqlGetVisitor instanceof EmptyStatement) {
        final StatementResult statementResult = emptyResult((EmptyStatement) sqlGetVisitor);
        return new ResultHandler(logger, context, statementResult, moreResults);
      } else if (sqlGetVisitor instanceof UseStatement) {
        final String dbName = ((UseStatement)sqlGetVisitor).getDatabaseName();
        // A known database becomes the session's current one. The name NULL is accepted without
        // any change, and any other unknown name returns error 1049 with state 42000.
        if(context.hasDatabase(dbName)) {
          context.getState().currentDatabase = context.getServer().catalog.getDatabase(dbName);
        } else {
          if(!StringUtil.equalsNullSafe(dbName, "NULL")) {
            final String msg = MessageTranslator.format("Unknown database '{0}'.", new Object[]{dbName});
            logger.log(0, context.getConnectionId(), msg);
            return new ErrorResult(context, new SqlErrorCode(1049, "42000", msg));
          }
        }
        return new OkResult(context, new OkPacket(0, 0, 0,
            MessageTranslator.format("Database Changed.")), moreResults);
      } else if (sqlGetVisitor instanceof CommitStatement) {
        // COMMIT, ALTER, DROP, LOAD DATA and TRUNCATE record the change under the current database
        // name (null when none) and then flush. All of this is skipped when the server has no
        // change listener.
        if(context.getServer().changeListener != null) {
          context.getServer().changeListener.recordChange(context.getConnectionId(),context.getState().currentDatabase != null ?
              context.getState().currentDatabase.getName() : null, info);
          context.getServer().changeListener.flush(context.getConnectionId());
        }
      } else if (sqlGetVisitor instanceof CreateStatement) {
        // CREATE only records the change; it does not flush.
        if(context.getServer().changeListener != null) {
          context.getServer().changeListener.recordChange(context.getConnectionId(),context.getState().currentDatabase != null ?
              context.getState().currentDatabase.getName() : null, info);
        }
      } else if (sqlGetVisitor instanceof AlterStatement) {
        if(context.getServer().changeListener != null) {
          context.getServer().changeListener.recordChange(context.getConnectionId(), context.getState().currentDatabase != null ?
              context.getState().currentDatabase.getName() : null, info);
          context.getServer().changeListener.flush(context.getConnectionId());
        }
      } else if (sqlGetVisitor instanceof DropStatement) {
        if(context.getServer().changeListener != null) {
          context.getServer().changeListener.recordChange(context.getConnectionId(), context.getState().currentDatabase != null ?
              context.getState().currentDatabase.getName() : null, info);
          context.getServer().changeListener.flush(context.getConnectionId());
        }
      } else if (sqlGetVisitor instanceof LoadDataStatement) {
        if(context.getServer().changeListener != null) {
          context.getServer().changeListener.recordChange(context.getConnectionId(), context.getState().currentDatabase != null ?
              context.getState().currentDatabase.getName() : null, info);
          context.getServer().changeListener.flush(context.getConnectionId());
        }
      } else if(sqlGetVisitor instanceof TruncateClause) {
        if(context.getServer().changeListener != null) {
          context.getServer().changeListener.recordChange(context.getConnectionId(),context.getState().currentDatabase != null?
              context.getState().currentDatabase.getName() : null, info);
          context.getServer().changeListener.flush(context.getConnectionId());
        }
      } else if(sqlGetVisitor instanceof ExplainClause) {
        // EXPLAIN runs through runUpdate and its count is discarded.
        runUpdate(parsedSQL, database);
      }
      // Branches that do not return, such as NoOp, SET and the change-recording ones, end here
      // with an OK result.
      return new OkResult(context, okPacket, moreResults);
    } catch(final Exception ex) {
      // The flag is set before rethrowing so the monitor records a failure.
      error = true;
      throw ex;
    } finally {
      // Runs on every return and throw. It records the elapsed milliseconds, the database, its
      // provider (empty when no adapter was found), the user and the success flag.
      final long executionTime = System.currentTimeMillis() - start;
      final QueryMonitor statMonitor = context.getQueryMonitor();
      if ( statMonitor != null ) statMonitor.record("MySQL", database, dbAdapter != null?
          dbAdapter.getProvider(): "", context.getState().user.getName(), executionTime, !error);
    }
  }


  public static String flattenLineBreaks(final String sql) {
    // \r\n is replaced first so it becomes one space, not two, e.g. "a\r\nb" gives "a b". Lone \n
    // and \r follow.
    return StringUtil.replace(StringUtil.replace(StringUtil.replace(sql, "\r\n", " "), "\n", " "), "\r", " ");
  }

  private StatementResult describeColumns(final SqlParser parseSQL, final String database) throws Exception {
    final QueryEngine qe = engineFor(database);
    final int lookahead = context.getMaxRows();
    final SelectStatement selectStatement = parseSQL.getSelect();
    final SyntaxItemList combinedItemList = selectStatement.items();
    final PropertyList propertyList = new PropertyList();
    for (int i = 0; i < combinedItemList.size(); i++) {
      final NamedExpression item = (NamedExpression) combinedItemList.get(i);

      // Each item becomes an entry with the fixed type code 12. Its flag is 0 when the item is
      // unnamed, 2 when it has a value, else 1.
      propertyList.add(new PropertyEntry(item.getName(), 12,
          item.getName() == null ? 0
              : item.getValue() != null ? 2
                  : 1, item.getValue(), true));
    } // end for
    final Result queryResult = qe.executeQuery(selectStatement.getQuery(), propertyList);
    // Column metadata is read from the result, looking ahead up to the session's row limit.
    final ColumnMeta[] columns = ColumnDescriptors.fromResult(queryResult, lookahead);

    return new StatementResult(database, columns, queryResult);
  } // end describeColumns(..)

  private StatementResult buildQueryResult(SqlParser parsedSQL,
                                           final Database dbAdapter) throws Exception {
    // A single system function other than last-insert-id is answered from session state without
    // running a query.
    final String ifsystemVariable = SystemFunctions.functionOf(parsedSQL.getStatement());
    if(ifsystemVariable != null && !isLastInsertIdCall(parsedSQL.getStatement().items())) {
      return systemVariableResult(ifsystemVariable);
    }
    // A lone variable-reference item is answered from the GLOBAL variables.
    if(isSingleCustomCall(parsedSQL.getStatement().items())) {
      return variableResult("GLOBAL", ((NamedExpression) parsedSQL.getStatement().items()
          .get(0).getExpression()).getName());
    }
    // Tables of system databases are renamed into INFORMATION_SCHEMA before the engine is chosen.
    parsedSQL = inInformationSchema(parsedSQL);
    PropertyList propertyList = null;
    // In a SELECT without FROM, system functions become parameters and named parameters are looked
    // up among global variables, except those the function list already supplies. propertyList is
    // set only when named parameters exist, and the loop adds to it only then, so it stays null
    // when there are none.
    if(parsedSQL.getStatement().from() == null && parsedSQL.getStatement().items().size() > 0) {
      final PropertyList functions = new PropertyList();
      parsedSQL = withSystemFunctions(parsedSQL, functions);
      final SyntaxItemList selectItemList = namedItems(parsedSQL);
      final SessionVariables vars =  context.getServer().getVariables("GLOBAL");
      if(selectItemList.size() > 0) {
        propertyList = functions;
      }
      for(final NamedExpression expr : (SyntaxItemList<NamedExpression>) selectItemList) {
        final String name = expr.getName();
        if (ParameterBinder.named(functions, name) == null) {
          propertyList.add(new PropertyEntry(name, vars.get(name)));
        }
      }
    }
    QueryEngine qe = null;
    // Last-insert-id queries run on the current database's engine, and a last-insert-id call is
    // rewritten to SELECT SCOPE_IDENTITY(), named as the item was (its alias, else its text). With
    // no current database, qe stays null and the resolver picks the engine.
    if(isLastInsertIdCall(parsedSQL.getStatement().items())) {
      final SelectItem item = parsedSQL.getStatement().items().get(0);
      if(item.getText().equalsIgnoreCase(SystemFunctions.LAST_INSERT_ID)) {
        final SqlVisitor identity = SqlParser.parse("SELECT SCOPE_IDENTITY()").getStatement();
        identity.items().set(0, identity.items().get(0).withAlias(item.hasAlias() ? item.getAlias() : item.getText()));
        parsedSQL = new SqlParser(identity);
      }
      if (context.getCurrentDatabase() != null) {
        qe = engineFor(context.getCurrentDatabase());
      }
    } else {
      // Other FROM-less queries run on the INFORMATION_SCHEMA catalog's engine.
      if(parsedSQL.getStatement().from() == null ) {
        qe = context.getCatalogs().get("INFORMATION_SCHEMA").getEngine();
      }
    }
    final int lookahead = context.getMaxRows();
    final TableResolver resolver = new TableResolver(parsedSQL);
    // When no engine has been chosen yet, one engine covering every database the statement
    // references is picked, and those databases are checked.
    if(qe == null) {
      qe = engineForAll(resolver.getDatabases());
      checkDatabases(parsedSQL, resolver.getDatabases());
    }
    Result queryResult = qe.execute(qe.prepare(parsedSQL, propertyList), propertyList, 0);
    try{
      final ColumnMeta[] columns = ColumnDescriptors.fromResult(queryResult, lookahead);
      // A result spanning more than one database uses the multi-database form; otherwise it is
      // labelled with the resolved database's name.
      if(resolver.getDatabases().length > 1) {
        return new StatementResult(true, columns, queryResult);
      } else {
        return new StatementResult(dbAdapter.getName(), columns, queryResult);
      }
    } catch(final Exception e) {
      // If reading the column metadata fails, the result is closed (close errors ignored) before
      // the exception is rethrown.
      if(queryResult != null) {
        try{ queryResult.close(); } catch(final Exception e1) { }
      }
      throw e;
    }
  }

  private StatementResult systemVariableResult(final String functionName) throws ConfigException {
    if(functionName == null) {
      throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format("The function name cannot be null.")));
    }
    final ColumnMeta[] columns;
    // CONNECTION_ID has its own fixed column set; every other function gets columns built for its
    // name.
    if(StringUtils.equalsIgnoreCase(SystemFunctions.CONNECTION_ID, functionName)) {
      columns = ColumnDescriptors.CONNECTION_ID_COLUMNS;
    } else {
      columns = ColumnDescriptors.forFunction(functionName);
    }
    final String result = systemValue(functionName);
    // A null value yields the columns with no row.
    if(result != null) {
      final RecordStore metaData = new BasicRecordStore();
      metaData.setValue(functionName, result);
      return new StatementResult("", columns, metaData);
    } else {
      return new StatementResult("", columns);
    }
  }

  /**
   * The value of a system function from session or server state; null for an unmatched name.
   */
  private String systemValue(final String functionName) {
    String result = null;
    if(functionName.equalsIgnoreCase(SystemFunctions.CONNECTION_ID)) {
      result = context.getConnectionId();
    } else if(functionName.equalsIgnoreCase(SystemFunctions.CURRENT_USER)) {
      result = context.getState().user == null ? "" : context.getState().user.getName();
    } else if(functionName.equalsIgnoreCase(SystemFunctions.DATABASE)) {
      // With no current database, the text NULL is returned.
      result = context.getState().currentDatabase == null ? "NULL" : context.getState().currentDatabase.getName();
    } else if(functionName.equalsIgnoreCase(SystemFunctions.VERSION)) {
      result = context.getServer().configVariables.get(SessionVariables.VERSION);
    } else if(functionName.equalsIgnoreCase(SystemFunctions.LAST_INSERT_ID) ||
        functionName.equalsIgnoreCase(SystemFunctions.SCOPE_IDENTITY)) {
      // Read from the server's status variables, not from this session's state.
      result = context.getServer().statusVariables.get(
          "last_insert_id");
    } else if( functionName.equalsIgnoreCase(SystemFunctions.USER)) {
      // USER answers with name@host.
      result = context.getState().user.getName()+"@"+context.getState().user.getHost();
    }
    return result;
  }

  /**
   * The statement with each system function item of its select list standing as a parameter named
   * after the function (named as before), whose value from the session is added to the list; a
   * variable item without an alias keeps its name (@@version) as its column name.
   */
  private SqlParser withSystemFunctions(final SqlParser parsedSQL, final PropertyList values) {
    final SyntaxItemList<SelectItem> items = parsedSQL.getStatement().items();
    boolean changed = false;
    // The loop does not run when the whole list is a lone last-insert-id call, which
    // buildQueryResult rewrites separately.
    for (int i = 0; i < items.size() && !isLastInsertIdCall(items); i++) {
      final SelectItem item = items.get(i);
      final String function = SystemFunctions.functionOf(item.getText());
      if (function != null) {
        // The parameter name is the function text before '(', e.g. abc() gives abc. The column
        // keeps the alias, or else the function text.
        final String name = function.substring(0, function.indexOf('('));
        items.set(i, new NegatedExpr(new LiteralExpr("@" + name), item.hasAlias() ? item.getAlias() : function));
        values.add(new PropertyEntry(name, systemValue(function)));
      } else if (!item.hasAlias() && ExpressionUtils.isVariableReference(item.getExpression())) {
        // The alias makes the variable's own text the column name.
        items.set(i, item.withAlias(item.getText()));
      } else {
        continue;
      }
      changed = true;
    }
    // Items are replaced in the existing statement object. A new parser is built only when
    // something changed; otherwise the same parser is returned.
    return changed ? new SqlParser(parsedSQL.getStatement()) : parsedSQL;
  }

  /**
   * The statement with each table of a system database (mysql.PARAMETERS, or PARAMETERS while
   * such a database is the current one) named as the INFORMATION_SCHEMA table it shares.
   */
  private SqlParser inInformationSchema(final SqlParser parsedSQL) {
    boolean changed = false;
    // Walks the FROM table and then each joined table in order.
    for (ColumnRef table = parsedSQL.getStatement().from(); table != null; table = table.getJoin() == null ? null : table.getJoin().getTable()) {
      // An unqualified table is looked up in the current database.
      final String name = table.getSchema() != null ? table.getSchema() : context.getCurrentDatabase();
      final Database db = table.isTable() && name != null ? context.getServer().catalog.getDatabase(name) : null;
      // Only databases without a provider are rewritten, and only for tables in their table list;
      // tables already in INFORMATION_SCHEMA are skipped.
      if (db != null && db.getProvider() == null && !InformationSchemaTables.SCHEMA.equalsIgnoreCase(table.getSchema())
          && StringUtils.contains(db.getTables().toArray(new String[0]), table.getName(), true)) {
        // The schema is changed on the statement object in place, which the incoming parser
        // shares.
        table.setSchema(InformationSchemaTables.SCHEMA);
        changed = true;
      }
    }
    return changed ? new SqlParser(parsedSQL.getStatement()) : parsedSQL;
  }

  /**
   * The named parameters (@name, @@name) of a statement, as the engine finds them in its text.
   */
  private static SyntaxItemList<NamedExpression> namedItems(final SqlParser parsedSQL) throws Exception {
    final SyntaxItemList<NamedExpression> named = new SyntaxItemList<NamedExpression>();
    final SqlTokenizer tokens = new SqlTokenizer(parsedSQL.getSql());
    for (Token t = tokens.next(); !t.isEnd(); t = tokens.next()) {
      // Bare '?' placeholders are skipped, so only named parameters become items.
      if (t.getKind() == Token.Kind.PARAMETER && !"?".equals(t.getText())) {
        named.add(new LiteralExpr(t.getText()));
      }
    }
    return named;
  }

  private StatementResult variableResult(final String vartype, final String variableName)
      throws ConfigException {
    // The value comes from the variables of the given scope. The result is one row whose column is
    // named after the variable.
    final String value = context.getServer().getVariables(vartype).get(variableName);
    final ColumnMeta[] columns = ColumnDescriptors.forVariable(variableName, context.getMaxRows());
    final RecordStore metaData = new BasicRecordStore();
    metaData.setValue(variableName, value);
    return new StatementResult("", columns, metaData);
  }

  private StatementResult emptyResult(final EmptyStatement emptyType) throws ConfigException {
    return new StatementResult("", ColumnDescriptors.EMPTY_COLUMNS);

  }

  private int runUpdate(final SqlParser parsedSQL,
                        final String database) throws Exception {
    // A missing statement is rejected before any engine is chosen.
    if ( parsedSQL.getStatement() == null ) {
      throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format("The SQL text cannot be null.")));
    }
    // Only the one resolved database is used and checked; the engine reports the affected row
    // count.
    final QueryEngine qe = engineForAll(new String[] {database});
    checkDatabases(parsedSQL, new String[]{database});
    final int count = qe.executeUpdate(parsedSQL, null);
    return count;
  }

  private void applySetVariables(final SetStatement set) throws ConfigException {
    for(int i = 0 ; i < set.size(); i++) {
      final String vartype = set.getScope(i);
      final String variable = set.getName(i);
      // Only string values are applied; any other value is skipped with no error.
      if(set.getValue(i) instanceof String) {
        final String value = (String) set.getValue(i);
        final SessionVariables session = context.getServer().getVariables(vartype);
        // The @ scope sets a user variable without any settability check.
        if(vartype != null && vartype.equals("@")) {
          session.set(variable, value);
        } else {
          if(variable.equalsIgnoreCase("NAMES")) {
            // NAMES splits on '.', e.g. a.b gives character set a. The client, results and
            // connection character sets all get that value, and a value with more than two parts
            // leaves them empty.
            final String[] vals = StringUtils.split(value, false, '.');
            String charSet = "";
            String collation = "";
            if(vals.length == 1) {
              charSet = vals[0];
            } else if(vals.length == 2) {
              charSet = vals[0];
              collation = vals[1];
            }
            session.set(SessionVariables.CHARACTER_SET_CLIENT, charSet);
            session.set(SessionVariables.CHARACTER_SET_RESULTS,charSet);
            session.set(SessionVariables.CHARACTER_SET_CONNECTION, charSet);
          } else if( variable.equalsIgnoreCase("CHARACTER SET")) {
            // CHARACTER SET sets client and results to the value, but the connection character set
            // to utf8.
            session.set(SessionVariables.CHARACTER_SET_CLIENT, value);
            session.set(SessionVariables.CHARACTER_SET_RESULTS, value);
            session.set(SessionVariables.CHARACTER_SET_CONNECTION, "utf8");
          } else if(variable.equalsIgnoreCase("TRANSACTION")) {
            // SET TRANSACTION is ignored.
            continue;
          } else {
            // Any other variable must be settable, or the whole SET fails with an error. Variables
            // applied earlier in the same statement stay set.
            if (session.isSettable(variable)) {
              // character_set_results set to NULL (any case) is left unchanged.
              if(!variable.equalsIgnoreCase(SessionVariables.CHARACTER_SET_RESULTS) ||
                  !value.equalsIgnoreCase("NULL")) {
                session.set(variable, value);
              }
            } else {
              throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format("The variable '{0}' cannot be set.", new Object[]{variable})));
            }
          }
        }
      }
    }
  }

  private static boolean isLastInsertIdCall(final SyntaxItemList<SelectItem> selectItems) {
    // True only for exactly one item whose whole text equals either name, ignoring case.
    if(selectItems.size() == 1) {
      final String expr = selectItems.get(0).getText();
      if(expr != null &&(expr.equalsIgnoreCase(SystemFunctions.LAST_INSERT_ID) ||
          expr.equalsIgnoreCase(SystemFunctions.SCOPE_IDENTITY))) {
        return true;
      }
    }
    return false;
  }

  private static boolean isSingleCustomCall(final SyntaxItemList<SelectItem> selectItems ) {
    // True only for exactly one item that is a NegatedExpr wrapping a variable reference.
    if(selectItems.size() == 1) {
      return (selectItems.get(0) instanceof NegatedExpr) &&
          ExpressionUtils.isVariableReference(selectItems.get(0).getExpression());
    }
    return false;
  }
}
