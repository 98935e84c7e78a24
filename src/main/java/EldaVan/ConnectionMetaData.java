/*
 * Answers JDBC metadata queries for a ConnectionBase by building in-memory result sets instead of
 * asking a server. Each catalog query first checks its catalog and schema arguments with inSchema.
 * It then gathers views from getTableLinks or stored procedures from getProcedureMetadata, filters
 * their names with matches, and turns each hit into an Object[] row. Every list of rows goes
 * through rows, which copies it into a CachedRowSet, and then through closable, which wraps that
 * row set in a ResultSet proxy. Connection settings read through list and exposed narrow what is
 * reported, and most capability questions throw the exception built by notSupported.
 */
package EldaVan;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PseudoColumnUsage;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * The metadata of a connection. The tables, views and stored procedures are those of the
 * provider's SchemaCatalog: the views of its link list, each with the columns of its script, and
 * the stored procedures that are not hidden, with their inputs as parameters and their outputs as
 * result columns; a script of the Location folder in place of the embedded one of its name, or
 * beside them, and the views of UserDefinedViews too. All lie in one catalog and schema; system
 * tables are not listed. Name patterns are matched ignoring case.
 */
public class ConnectionMetaData
  implements DatabaseMetaData
{
  /**
   * Column names of the getTables result in JDBC order. Every row getTables builds must line up
   * with them value for value, because rows writes value i into column i + 1 and declares only
   * this many columns.
   */
  private static final String[] TABLE_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
  /**
   * Paired by index with TABLE_COLUMNS. rows reads types[i] for each name, so both arrays must
   * keep the same length and order.
   */
  private static final int[] TABLE_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
  /**
   * Column names of the getColumns result. The rows built there fill them in this order and leave
   * BUFFER_LENGTH, SQL_DATA_TYPE, SQL_DATETIME_SUB and the four SCOPE_/SOURCE_ entries null.
   */
  private static final String[] COLUMN_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN" };
  /**
   * Paired by index with COLUMN_COLUMNS. getColumns puts Integer values in the INTEGER slots, but
   * SOURCE_DATA_TYPE, the one SMALLINT here, is always left null.
   */
  private static final int[] COLUMN_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR };
  /**
   * Column names of the getPseudoColumns result. Unlike getColumns, it has no TYPE_NAME and
   * carries COLUMN_USAGE instead.
   */
  private static final String[] PSEUDO_COLUMN_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE" };
  /**
   * Paired by index with PSEUDO_COLUMN_COLUMNS, so its length must stay equal to theirs.
   */
  private static final int[] PSEUDO_COLUMN_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR };
  /**
   * Column names of the getProcedures result. RESERVED1 to RESERVED3 are always filled with null
   * there.
   */
  private static final String[] PROCEDURE_COLUMNS = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" };
  /**
   * Paired by index with PROCEDURE_COLUMNS. PROCEDURE_TYPE is SMALLINT, so getProcedures passes a
   * Short for it.
   */
  private static final int[] PROCEDURE_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR };
  /**
   * Column names of the getProcedureColumns result, with inputs and result columns of each
   * procedure reported side by side.
   */
  private static final String[] PROCEDURE_COLUMN_COLUMNS = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
  /**
   * Paired by index with PROCEDURE_COLUMN_COLUMNS. COLUMN_TYPE, SCALE, RADIX and NULLABLE are
   * SMALLINT, which is why getProcedureColumns casts those values to Short.
   */
  private static final int[] PROCEDURE_COLUMN_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR };
  /**
   * The name of the index a table's key columns make.
   */
  static final String PRIMARY_KEY = "PrimaryKey";
  /**
   * The connection whose URL, user, driver, provider connection and settings each query reads. It
   * is set once and never replaced, and settings are read from it on every call, so results follow
   * the settings current at query time.
   */
  private final ConnectionBase connection;
  
  /**
   * Package-private, so only code of this package builds one for a connection.
   */
  ConnectionMetaData(ConnectionBase connection)
  {
    this.connection = connection;
  }
  
  /**
   * Capability questions this class has no answer for throw the exception from notSupported
   * instead of returning a guess. Tools that probe features must be ready to catch
   * SQLFeatureNotSupportedException from any of them.
   */
  @Override
  public boolean allProceduresAreCallable() throws SQLException { throw notSupported("allProceduresAreCallable"); }
  
  @Override
  public boolean allTablesAreSelectable() throws SQLException { throw notSupported("allTablesAreSelectable"); }
  
  @Override
  public String getURL()
    throws SQLException
  {
    // Reported as the connection holds it, without rebuilding it from parts.
    return connection.getUrl();
  }
  
  @Override
  public String getUserName()
    throws SQLException
  {
    return connection.getUser();
  }
  
  @Override
  public boolean isReadOnly() throws SQLException { throw notSupported("isReadOnly"); }
  
  @Override
  public boolean nullsAreSortedHigh() throws SQLException { throw notSupported("nullsAreSortedHigh"); }
  
  @Override
  public boolean nullsAreSortedLow() throws SQLException { throw notSupported("nullsAreSortedLow"); }
  
  @Override
  public boolean nullsAreSortedAtStart() throws SQLException { throw notSupported("nullsAreSortedAtStart"); }
  
  @Override
  public boolean nullsAreSortedAtEnd() throws SQLException { throw notSupported("nullsAreSortedAtEnd"); }
  
  @Override
  public String getDatabaseProductName()
    throws SQLException
  {
    // A fixed name. There is no separate server version, so getDatabaseProductVersion reports the
    // driver's.
    return "Talkdesk";
  }
  
  @Override
  public String getDatabaseProductVersion()
    throws SQLException
  {
    return getDriverVersion();
  }
  
  @Override
  public String getDriverName()
    throws SQLException
  {
    return "Talkdesk JDBC Driver";
  }
  
  @Override
  public String getDriverVersion()
    throws SQLException
  {
    // Joins the two driver numbers with a dot. A driver with major 1 and minor 2 gives "1.2", and
    // getDatabaseProductVersion returns that same string.
    return getDriverMajorVersion() + "." + getDriverMinorVersion();
  }
  
  @Override
  public int getDriverMajorVersion()
  {
    // Both version numbers come from the Driver object of the connection, not from anything the
    // connection fetched.
    return connection.getDriver().getMajorVersion();
  }
  
  @Override
  public int getDriverMinorVersion()
  {
    return connection.getDriver().getMinorVersion();
  }
  
  @Override
  public boolean usesLocalFiles() throws SQLException { throw notSupported("usesLocalFiles"); }
  
  @Override
  public boolean usesLocalFilePerTable() throws SQLException { throw notSupported("usesLocalFilePerTable"); }
  
  @Override
  public boolean supportsMixedCaseIdentifiers() throws SQLException { throw notSupported("supportsMixedCaseIdentifiers"); }
  
  @Override
  public boolean storesUpperCaseIdentifiers()
    throws SQLException
  {
    // Names keep the case the scripts give them.
    return false;
  }
  
  @Override
  public boolean storesLowerCaseIdentifiers()
    throws SQLException
  {
    // Together with storesUpperCaseIdentifiers answering false, this tells callers not to fold
    // case. storesMixedCaseIdentifiers itself is not answered.
    return false;
  }
  
  @Override
  public boolean storesMixedCaseIdentifiers() throws SQLException { throw notSupported("storesMixedCaseIdentifiers"); }
  
  @Override
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw notSupported("supportsMixedCaseQuotedIdentifiers"); }
  
  @Override
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesUpperCaseQuotedIdentifiers"); }
  
  @Override
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesLowerCaseQuotedIdentifiers"); }
  
  @Override
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw notSupported("storesMixedCaseQuotedIdentifiers"); }
  
  @Override
  public String getIdentifierQuoteString()
    throws SQLException
  {
    // The double quote is reported as the character that delimits identifiers.
    return "\"";
  }
  
  @Override
  public String getSQLKeywords()
    throws SQLException
  {
    // No keywords beyond those of SQL:2003 are reported.
    return "";
  }
  
  @Override
  public String getNumericFunctions() throws SQLException { throw notSupported("getNumericFunctions"); }
  
  @Override
  public String getStringFunctions() throws SQLException { throw notSupported("getStringFunctions"); }
  
  @Override
  public String getSystemFunctions() throws SQLException { throw notSupported("getSystemFunctions"); }
  
  @Override
  public String getTimeDateFunctions() throws SQLException { throw notSupported("getTimeDateFunctions"); }
  
  @Override
  public String getSearchStringEscape()
    throws SQLException
  {
    // The backslash that matches accepts as escape in search patterns. For example, the pattern
    // "a\_b" matches only "a_b", not "axb".
    return "\\";
  }
  
  @Override
  public String getExtraNameCharacters()
    throws SQLException
  {
    // Only the usual identifier characters are claimed.
    return "";
  }
  
  @Override
  public boolean supportsAlterTableWithAddColumn() throws SQLException { throw notSupported("supportsAlterTableWithAddColumn"); }
  
  @Override
  public boolean supportsAlterTableWithDropColumn() throws SQLException { throw notSupported("supportsAlterTableWithDropColumn"); }
  
  @Override
  public boolean supportsColumnAliasing() throws SQLException { throw notSupported("supportsColumnAliasing"); }
  
  @Override
  public boolean nullPlusNonNullIsNull() throws SQLException { throw notSupported("nullPlusNonNullIsNull"); }
  
  @Override
  public boolean supportsConvert() throws SQLException { throw notSupported("supportsConvert"); }
  
  @Override
  public boolean supportsConvert(int fromType, int toType) throws SQLException { throw notSupported("supportsConvert"); }
  
  @Override
  public boolean supportsTableCorrelationNames() throws SQLException { throw notSupported("supportsTableCorrelationNames"); }
  
  @Override
  public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw notSupported("supportsDifferentTableCorrelationNames"); }
  
  @Override
  public boolean supportsExpressionsInOrderBy() throws SQLException { throw notSupported("supportsExpressionsInOrderBy"); }
  
  @Override
  public boolean supportsOrderByUnrelated() throws SQLException { throw notSupported("supportsOrderByUnrelated"); }
  
  @Override
  public boolean supportsGroupBy() throws SQLException { throw notSupported("supportsGroupBy"); }
  
  @Override
  public boolean supportsGroupByUnrelated() throws SQLException { throw notSupported("supportsGroupByUnrelated"); }
  
  @Override
  public boolean supportsGroupByBeyondSelect() throws SQLException { throw notSupported("supportsGroupByBeyondSelect"); }
  
  @Override
  public boolean supportsLikeEscapeClause() throws SQLException { throw notSupported("supportsLikeEscapeClause"); }
  
  @Override
  public boolean supportsMultipleResultSets() throws SQLException { throw notSupported("supportsMultipleResultSets"); }
  
  @Override
  public boolean supportsMultipleTransactions() throws SQLException { throw notSupported("supportsMultipleTransactions"); }
  
  @Override
  public boolean supportsNonNullableColumns() throws SQLException { throw notSupported("supportsNonNullableColumns"); }
  
  @Override
  public boolean supportsMinimumSQLGrammar() throws SQLException { throw notSupported("supportsMinimumSQLGrammar"); }
  
  @Override
  public boolean supportsCoreSQLGrammar() throws SQLException { throw notSupported("supportsCoreSQLGrammar"); }
  
  @Override
  public boolean supportsExtendedSQLGrammar() throws SQLException { throw notSupported("supportsExtendedSQLGrammar"); }
  
  @Override
  public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw notSupported("supportsANSI92EntryLevelSQL"); }
  
  @Override
  public boolean supportsANSI92IntermediateSQL() throws SQLException { throw notSupported("supportsANSI92IntermediateSQL"); }
  
  @Override
  public boolean supportsANSI92FullSQL() throws SQLException { throw notSupported("supportsANSI92FullSQL"); }
  
  @Override
  public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw notSupported("supportsIntegrityEnhancementFacility"); }
  
  @Override
  public boolean supportsOuterJoins() throws SQLException { throw notSupported("supportsOuterJoins"); }
  
  @Override
  public boolean supportsFullOuterJoins() throws SQLException { throw notSupported("supportsFullOuterJoins"); }
  
  @Override
  public boolean supportsLimitedOuterJoins() throws SQLException { throw notSupported("supportsLimitedOuterJoins"); }
  
  @Override
  public String getSchemaTerm() throws SQLException { throw notSupported("getSchemaTerm"); }
  
  @Override
  public String getProcedureTerm() throws SQLException { throw notSupported("getProcedureTerm"); }
  
  @Override
  public String getCatalogTerm() throws SQLException { throw notSupported("getCatalogTerm"); }
  
  @Override
  public boolean isCatalogAtStart() throws SQLException { throw notSupported("isCatalogAtStart"); }
  
  @Override
  public String getCatalogSeparator() throws SQLException { throw notSupported("getCatalogSeparator"); }
  
  @Override
  public boolean supportsSchemasInDataManipulation() throws SQLException { throw notSupported("supportsSchemasInDataManipulation"); }
  
  @Override
  public boolean supportsSchemasInProcedureCalls() throws SQLException { throw notSupported("supportsSchemasInProcedureCalls"); }
  
  @Override
  public boolean supportsSchemasInTableDefinitions() throws SQLException { throw notSupported("supportsSchemasInTableDefinitions"); }
  
  @Override
  public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw notSupported("supportsSchemasInIndexDefinitions"); }
  
  @Override
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw notSupported("supportsSchemasInPrivilegeDefinitions"); }
  
  @Override
  public boolean supportsCatalogsInDataManipulation() throws SQLException { throw notSupported("supportsCatalogsInDataManipulation"); }
  
  @Override
  public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw notSupported("supportsCatalogsInProcedureCalls"); }
  
  @Override
  public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw notSupported("supportsCatalogsInTableDefinitions"); }
  
  @Override
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw notSupported("supportsCatalogsInIndexDefinitions"); }
  
  @Override
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw notSupported("supportsCatalogsInPrivilegeDefinitions"); }
  
  @Override
  public boolean supportsPositionedDelete() throws SQLException { throw notSupported("supportsPositionedDelete"); }
  
  @Override
  public boolean supportsPositionedUpdate() throws SQLException { throw notSupported("supportsPositionedUpdate"); }
  
  @Override
  public boolean supportsSelectForUpdate() throws SQLException { throw notSupported("supportsSelectForUpdate"); }
  
  @Override
  public boolean supportsStoredProcedures() throws SQLException { throw notSupported("supportsStoredProcedures"); }
  
  @Override
  public boolean supportsSubqueriesInComparisons() throws SQLException { throw notSupported("supportsSubqueriesInComparisons"); }
  
  @Override
  public boolean supportsSubqueriesInExists() throws SQLException { throw notSupported("supportsSubqueriesInExists"); }
  
  @Override
  public boolean supportsSubqueriesInIns() throws SQLException { throw notSupported("supportsSubqueriesInIns"); }
  
  @Override
  public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw notSupported("supportsSubqueriesInQuantifieds"); }
  
  @Override
  public boolean supportsCorrelatedSubqueries() throws SQLException { throw notSupported("supportsCorrelatedSubqueries"); }
  
  @Override
  public boolean supportsUnion() throws SQLException { throw notSupported("supportsUnion"); }
  
  @Override
  public boolean supportsUnionAll() throws SQLException { throw notSupported("supportsUnionAll"); }
  
  @Override
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw notSupported("supportsOpenCursorsAcrossCommit"); }
  
  @Override
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw notSupported("supportsOpenCursorsAcrossRollback"); }
  
  @Override
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw notSupported("supportsOpenStatementsAcrossCommit"); }
  
  @Override
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw notSupported("supportsOpenStatementsAcrossRollback"); }
  
  @Override
  public int getMaxBinaryLiteralLength() throws SQLException { throw notSupported("getMaxBinaryLiteralLength"); }
  
  @Override
  public int getMaxCharLiteralLength() throws SQLException { throw notSupported("getMaxCharLiteralLength"); }
  
  @Override
  public int getMaxColumnNameLength() throws SQLException { throw notSupported("getMaxColumnNameLength"); }
  
  @Override
  public int getMaxColumnsInGroupBy() throws SQLException { throw notSupported("getMaxColumnsInGroupBy"); }
  
  @Override
  public int getMaxColumnsInIndex() throws SQLException { throw notSupported("getMaxColumnsInIndex"); }
  
  @Override
  public int getMaxColumnsInOrderBy() throws SQLException { throw notSupported("getMaxColumnsInOrderBy"); }
  
  @Override
  public int getMaxColumnsInSelect() throws SQLException { throw notSupported("getMaxColumnsInSelect"); }
  
  @Override
  public int getMaxColumnsInTable() throws SQLException { throw notSupported("getMaxColumnsInTable"); }
  
  @Override
  public int getMaxConnections() throws SQLException { throw notSupported("getMaxConnections"); }
  
  @Override
  public int getMaxCursorNameLength() throws SQLException { throw notSupported("getMaxCursorNameLength"); }
  
  @Override
  public int getMaxIndexLength() throws SQLException { throw notSupported("getMaxIndexLength"); }
  
  @Override
  public int getMaxSchemaNameLength() throws SQLException { throw notSupported("getMaxSchemaNameLength"); }
  
  @Override
  public int getMaxProcedureNameLength() throws SQLException { throw notSupported("getMaxProcedureNameLength"); }
  
  @Override
  public int getMaxCatalogNameLength() throws SQLException { throw notSupported("getMaxCatalogNameLength"); }
  
  @Override
  public int getMaxRowSize() throws SQLException { throw notSupported("getMaxRowSize"); }
  
  @Override
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw notSupported("doesMaxRowSizeIncludeBlobs"); }
  
  @Override
  public int getMaxStatementLength() throws SQLException { throw notSupported("getMaxStatementLength"); }
  
  @Override
  public int getMaxStatements() throws SQLException { throw notSupported("getMaxStatements"); }
  
  @Override
  public int getMaxTableNameLength() throws SQLException { throw notSupported("getMaxTableNameLength"); }
  
  @Override
  public int getMaxTablesInSelect() throws SQLException { throw notSupported("getMaxTablesInSelect"); }
  
  @Override
  public int getMaxUserNameLength() throws SQLException { throw notSupported("getMaxUserNameLength"); }
  
  @Override
  public int getDefaultTransactionIsolation()
    throws SQLException
  {
    // Consistent with supportsTransactions answering false, the only isolation level reported is
    // TRANSACTION_NONE.
    return Connection.TRANSACTION_NONE;
  }
  
  @Override
  public boolean supportsTransactions()
    throws SQLException
  {
    return false;
  }
  
  @Override
  public boolean supportsTransactionIsolationLevel(int level)
    throws SQLException
  {
    // Only TRANSACTION_NONE is accepted. Any other level, such as TRANSACTION_READ_COMMITTED,
    // gives false rather than an exception.
    return level == Connection.TRANSACTION_NONE;
  }
  
  @Override
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw notSupported("supportsDataDefinitionAndDataManipulationTransactions"); }
  
  @Override
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw notSupported("supportsDataManipulationTransactionsOnly"); }
  
  @Override
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw notSupported("dataDefinitionCausesTransactionCommit"); }
  
  @Override
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw notSupported("dataDefinitionIgnoredInTransactions"); }
  
  @Override
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
    throws SQLException
  {
    // When inSchema rejects the catalog or schema, this list stays empty and the result still has
    // all nine columns but no rows.
    List<Object[]> rows = new ArrayList<Object[]>();
    if (inSchema(catalog, schemaPattern)) {
      for (TableMetadata procedure : getProcedureMetadata(procedureNamePattern)) {
        // Each procedure becomes one row. Its name fills both PROCEDURE_NAME and SPECIFIC_NAME,
        // REMARKS comes from the script's description property, and every procedure is reported as
        // returning a result.
        rows.add(new Object[] { ProviderConnection.CATALOG, ProviderConnection.SCHEMA, procedure.getTableName(), null, null, null, procedure.getProperty("description"), Short.valueOf((short)DatabaseMetaData.procedureReturnsResult), procedure.getTableName() });
      }
    }
    // Rows keep the name order getProcedureMetadata produced.
    return rows(PROCEDURE_COLUMNS, PROCEDURE_TYPES, rows);
  }
  
  @Override
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)
    throws SQLException
  {
    // Empty unless inSchema accepts the catalog and schema.
    List<Object[]> rows = new ArrayList<Object[]>();
    if (inSchema(catalog, schemaPattern)) {
      for (TableMetadata procedure : getProcedureMetadata(procedureNamePattern))
      {
        // The inputs are the parameters, in call order, and the other columns those of the result.
        List<ColumnMeta> parameters = new ArrayList<ColumnMeta>();
        List<ColumnMeta> results = new ArrayList<ColumnMeta>();
        // A pseudo column of a procedure's script is one of its inputs; every other column belongs
        // to the result it returns.
        for (ColumnMeta column : procedure.getTypeMap().getColumns()) {
          if (isPseudoColumn(column)) {
            parameters.add(column);
          } else {
            results.add(column);
          }
        }
        // Parameters come first in the combined list, so an index below parameters.size() marks an
        // input. With 2 parameters and 3 results, indexes 0 and 1 are inputs and 2 to 4 are result
        // columns.
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>(parameters);
        columns.addAll(results);
        for (int i = 0; i < columns.size(); i++)
        {
          ColumnMeta column = columns.get(i);
          // The column pattern is applied after the list is ordered, so skipping a column leaves
          // the reported positions of the others unchanged.
          if (matches(columnNamePattern, column.getName()))
          {
            // Decides both COLUMN_TYPE and how ORDINAL_POSITION is counted.
            boolean parameter = i < parameters.size();
            // ORDINAL_POSITION counts inputs and results separately from 1: with 2 parameters,
            // index 1 gives 2 and index 3 gives 3 - 2 + 1 = 2. A negative scale becomes NULL and
            // the radix is always 10. IS_NULLABLE is "NO" only for nullability 0.
            rows.add(new Object[] { ProviderConnection.CATALOG, ProviderConnection.SCHEMA, procedure.getTableName(), column.getName(), Short.valueOf((short)(parameter ? DatabaseMetaData.procedureColumnIn : DatabaseMetaData.procedureColumnResult)), Integer.valueOf(column.getType()), column.getTypeName(), Integer.valueOf(columnSize(column)), Integer.valueOf(column.getLength()), column.getScale() < 0 ? null : Short.valueOf((short)column.getScale()), Short.valueOf((short)10), Short.valueOf((short)column.getNullability()), column.getDescription(), column.getDefaultValue(), null, null, octetLength(column), Integer.valueOf(parameter ? i + 1 : i - parameters.size() + 1), column.getNullability() == 0 ? "NO" : "YES", procedure.getTableName() });
          }
        }
      }
    }
    // Procedures stay in name order, and each one's inputs are listed before its result columns.
    return rows(PROCEDURE_COLUMN_COLUMNS, PROCEDURE_COLUMN_TYPES, rows);
  }
  
  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
    throws SQLException
  {
    // Empty unless inSchema accepts the catalog and schema.
    List<Object[]> rows = new ArrayList<Object[]>();
    if (inSchema(catalog, schemaPattern)) {
      for (String[] view : getTableLinks(tableNamePattern))
      {
        // A null types array lists every view. Otherwise the entry's type, its first element, must
        // equal one of the requested types ignoring case: {"view"} keeps entries typed "VIEW",
        // {"TABLE"} drops them, and an empty array lists nothing.
        boolean listed = types == null;
        for (int i = 0; (types != null) && (i < types.length); i++) {
          listed = listed || view[0].equalsIgnoreCase(types[i]);
        }
        if (listed) {
          // TABLE_NAME is the link's title and REMARKS its description. A view of UserDefinedViews
          // carries only a title, so its REMARKS is NULL.
          rows.add(new Object[] { ProviderConnection.CATALOG, ProviderConnection.SCHEMA, linkValue(view, "title"), view[0], linkValue(view, "description"), null, null, null, null, null });
        }
      }
    }
    // Rows keep the order getTableLinks gives: link list views first, then user views.
    return rows(TABLE_COLUMNS, TABLE_TYPES, rows);
  }
  
  @Override
  public ResultSet getSchemas()
    throws SQLException
  {
    // Passes null for both arguments, which inSchema treats as "any", so the single schema is
    // listed unless BrowsableSchemas leaves it out.
    return getSchemas(null, null);
  }
  
  @Override
  public ResultSet getCatalogs()
    throws SQLException
  {
    // Exactly one catalog row, whatever BrowsableSchemas holds.
    List<Object[]> rows = new ArrayList<Object[]>();
    rows.add(new Object[] { ProviderConnection.CATALOG });
    return rows(new String[] { "TABLE_CAT" }, new int[] { Types.VARCHAR }, rows);
  }
  
  @Override
  public ResultSet getTableTypes()
    throws SQLException
  {
    List<Object[]> rows = new ArrayList<Object[]>();
    // Every table this class reports is typed "VIEW", so that is the only type listed.
    rows.add(new Object[] { "VIEW" });
    return rows(new String[] { "TABLE_TYPE" }, new int[] { Types.VARCHAR }, rows);
  }
  
  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
    throws SQLException
  {
    // Empty unless inSchema accepts the catalog and schema.
    List<Object[]> rows = new ArrayList<Object[]>();
    if (inSchema(catalog, schemaPattern)) {
      for (String[] view : getTableLinks(tableNamePattern)) {
        // Columns are looked up by the view's title, so the same call serves link list views and
        // user views.
        for (ColumnMeta column : columns(view)) {
          // A pseudo column is reported here only when the PseudoColumns setting names it.
          // Otherwise it appears only in getPseudoColumns.
          if ((!isPseudoColumn(column) || exposed(column)) && (matches(columnNamePattern, column.getName()))) {
            // NUM_PREC_RADIX is 10 for a precision of zero or more and NULL for a negative one.
            // ORDINAL_POSITION is the column's own index, not a row count, so it keeps its value
            // when the pattern skips others. Both IS_ flags at the end are always "NO".
            rows.add(new Object[] { ProviderConnection.CATALOG, ProviderConnection.SCHEMA, linkValue(view, "title"), column.getName(), Integer.valueOf(column.getType()), column.getTypeName(), Integer.valueOf(columnSize(column)), null, column.getScale() < 0 ? null : Integer.valueOf(column.getScale()), column.getPrecision() < 0 ? null : Integer.valueOf(10), Integer.valueOf(column.getNullability()), column.getDescription(), column.getDefaultValue(), null, null, octetLength(column), Integer.valueOf(column.getIndex()), column.getNullability() == 0 ? "NO" : "YES", null, null, null, null, "NO", "NO" });
          }
        }
      }
    }
    // Rows come view by view, each view's columns in the order columns returns them.
    return rows(COLUMN_COLUMNS, COLUMN_TYPES, rows);
  }
  
  @Override
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw notSupported("getColumnPrivileges"); }
  
  @Override
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notSupported("getTablePrivileges"); }
  
  @Override
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw notSupported("getBestRowIdentifier"); }
  
  @Override
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw notSupported("getVersionColumns"); }
  
  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table)
    throws SQLException
  {
    // The key columns of the table's script (key="true"), in script order.
    List<Object[]> rows = new ArrayList<Object[]>();
    // KEY_SEQ counts from 1 by the rows already added, so key columns A and B get 1 and 2. Every
    // row names the same index, PRIMARY_KEY.
    for (ColumnMeta column : getKeyColumns(catalog, schema, table)) {
      rows.add(new Object[] { ProviderConnection.CATALOG, ProviderConnection.SCHEMA, column.getTableName(), column.getName(), Short.valueOf((short)(rows.size() + 1)), PRIMARY_KEY });
    }
    // Built inline instead of from a constant pair, with KEY_SEQ as the single SMALLINT column.
    return rows(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME" }, new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR }, rows);
  }
  
  @Override
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw notSupported("getImportedKeys"); }
  
  @Override
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw notSupported("getExportedKeys"); }
  
  @Override
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw notSupported("getCrossReference"); }
  
  @Override
  public ResultSet getTypeInfo() throws SQLException { throw notSupported("getTypeInfo"); }
  
  @Override
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
    throws SQLException
  {
    // The one index of a table is its primary key, which is unique.
    List<Object[]> rows = new ArrayList<Object[]>();
    // The same key columns as getPrimaryKeys, in the same order. The unique and approximate
    // arguments are not consulted.
    for (ColumnMeta column : getKeyColumns(catalog, schema, table)) {
      // NON_UNIQUE is always false and the type is tableIndexOther. ORDINAL_POSITION counts 1, 2,
      // ... like KEY_SEQ, every column is ascending ("A"), and cardinality, pages and filter are
      // NULL.
      rows.add(new Object[] { ProviderConnection.CATALOG, ProviderConnection.SCHEMA, column.getTableName(), Boolean.FALSE, null, PRIMARY_KEY, Short.valueOf(DatabaseMetaData.tableIndexOther), Short.valueOf((short)(rows.size() + 1)), column.getName(), "A", null, null, null });
    }
    // The thirteen JDBC index columns. CARDINALITY and PAGES are declared BIGINT but only ever
    // hold NULL here.
    return rows(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION" }, new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BOOLEAN, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.BIGINT, Types.VARCHAR }, rows);
  }
  
  @Override
  public boolean supportsResultSetType(int type) throws SQLException { throw notSupported("supportsResultSetType"); }
  
  @Override
  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { throw notSupported("supportsResultSetConcurrency"); }
  
  @Override
  public boolean ownUpdatesAreVisible(int type) throws SQLException { throw notSupported("ownUpdatesAreVisible"); }
  
  @Override
  public boolean ownDeletesAreVisible(int type) throws SQLException { throw notSupported("ownDeletesAreVisible"); }
  
  @Override
  public boolean ownInsertsAreVisible(int type) throws SQLException { throw notSupported("ownInsertsAreVisible"); }
  
  @Override
  public boolean othersUpdatesAreVisible(int type) throws SQLException { throw notSupported("othersUpdatesAreVisible"); }
  
  @Override
  public boolean othersDeletesAreVisible(int type) throws SQLException { throw notSupported("othersDeletesAreVisible"); }
  
  @Override
  public boolean othersInsertsAreVisible(int type) throws SQLException { throw notSupported("othersInsertsAreVisible"); }
  
  @Override
  public boolean updatesAreDetected(int type) throws SQLException { throw notSupported("updatesAreDetected"); }
  
  @Override
  public boolean deletesAreDetected(int type) throws SQLException { throw notSupported("deletesAreDetected"); }
  
  @Override
  public boolean insertsAreDetected(int type) throws SQLException { throw notSupported("insertsAreDetected"); }
  
  @Override
  public boolean supportsBatchUpdates() throws SQLException { throw notSupported("supportsBatchUpdates"); }
  
  @Override
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw notSupported("getUDTs"); }
  
  @Override
  public Connection getConnection()
    throws SQLException
  {
    // The ConnectionBase given at construction, which is a java.sql.Connection.
    return connection;
  }
  
  @Override
  public boolean supportsSavepoints() throws SQLException { throw notSupported("supportsSavepoints"); }
  
  @Override
  public boolean supportsNamedParameters() throws SQLException { throw notSupported("supportsNamedParameters"); }
  
  @Override
  public boolean supportsMultipleOpenResults() throws SQLException { throw notSupported("supportsMultipleOpenResults"); }
  
  @Override
  public boolean supportsGetGeneratedKeys() throws SQLException { throw notSupported("supportsGetGeneratedKeys"); }
  
  @Override
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw notSupported("getSuperTypes"); }
  
  @Override
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notSupported("getSuperTables"); }
  
  @Override
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw notSupported("getAttributes"); }
  
  @Override
  public boolean supportsResultSetHoldability(int holdability) throws SQLException { throw notSupported("supportsResultSetHoldability"); }
  
  @Override
  public int getResultSetHoldability() throws SQLException { throw notSupported("getResultSetHoldability"); }
  
  @Override
  public int getDatabaseMajorVersion() throws SQLException { throw notSupported("getDatabaseMajorVersion"); }
  
  @Override
  public int getDatabaseMinorVersion() throws SQLException { throw notSupported("getDatabaseMinorVersion"); }
  
  @Override
  public int getJDBCMajorVersion()
    throws SQLException
  {
    // Reports JDBC 4.2 together with getJDBCMinorVersion.
    return 4;
  }
  
  @Override
  public int getJDBCMinorVersion()
    throws SQLException
  {
    return 2;
  }
  
  @Override
  public int getSQLStateType() throws SQLException { throw notSupported("getSQLStateType"); }
  
  @Override
  public boolean locatorsUpdateCopy() throws SQLException { throw notSupported("locatorsUpdateCopy"); }
  
  @Override
  public boolean supportsStatementPooling() throws SQLException { throw notSupported("supportsStatementPooling"); }
  
  @Override
  public RowIdLifetime getRowIdLifetime() throws SQLException { throw notSupported("getRowIdLifetime"); }
  
  @Override
  public ResultSet getSchemas(String catalog, String schemaPattern)
    throws SQLException
  {
    // Empty unless inSchema accepts the catalog and the schema pattern.
    List<Object[]> rows = new ArrayList<Object[]>();
    if (inSchema(catalog, schemaPattern)) {
      // Values follow the declared column order, TABLE_SCHEM and then TABLE_CATALOG, so the schema
      // comes before the catalog here.
      rows.add(new Object[] { ProviderConnection.SCHEMA, ProviderConnection.CATALOG });
    }
    return rows(new String[] { "TABLE_SCHEM", "TABLE_CATALOG" }, new int[] { Types.VARCHAR, Types.VARCHAR }, rows);
  }
  
  @Override
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw notSupported("supportsStoredFunctionsUsingCallSyntax"); }
  
  @Override
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw notSupported("autoCommitFailureClosesAllResultSets"); }
  
  @Override
  public ResultSet getClientInfoProperties() throws SQLException { throw notSupported("getClientInfoProperties"); }
  
  @Override
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw notSupported("getFunctions"); }
  
  @Override
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw notSupported("getFunctionColumns"); }
  
  @Override
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
    throws SQLException
  {
    // Empty unless inSchema accepts the catalog and schema.
    List<Object[]> rows = new ArrayList<Object[]>();
    if (inSchema(catalog, schemaPattern)) {
      for (String[] view : getTableLinks(tableNamePattern)) {
        for (ColumnMeta column : columns(view)) {
          // Only pseudo columns are reported here, whether or not PseudoColumns also exposes them
          // in getColumns.
          if ((isPseudoColumn(column)) && (matches(columnNamePattern, column.getName()))) {
            // TABLE_NAME here comes from the column's own table name, not the link title as in
            // getColumns. Every pseudo column is usable only in a WHERE clause, and NUM_PREC_RADIX
            // follows the same rule as in getColumns.
            rows.add(new Object[] { ProviderConnection.CATALOG, ProviderConnection.SCHEMA, column.getTableName(), column.getName(), Integer.valueOf(column.getType()), Integer.valueOf(columnSize(column)), column.getScale() < 0 ? null : Integer.valueOf(column.getScale()), column.getPrecision() < 0 ? null : Integer.valueOf(10), PseudoColumnUsage.WHERE_CLAUSE_ONLY.name(), column.getDescription(), octetLength(column), column.getNullability() == 0 ? "NO" : "YES" });
          }
        }
      }
    }
    return rows(PSEUDO_COLUMN_COLUMNS, PSEUDO_COLUMN_TYPES, rows);
  }
  
  @Override
  public boolean generatedKeyAlwaysReturned() throws SQLException { throw notSupported("generatedKeyAlwaysReturned"); }
  
  @Override
  public <T> T unwrap(Class<T> iface)
    throws SQLException
  {
    // Only interfaces or classes this object already is can be unwrapped, and it returns itself
    // cast to that type.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    // Any other type, such as a vendor metadata class, is refused with an SQLException rather than
    // null.
    throw new SQLException("The metadata is not a wrapper for " + iface.getName() + ".");
  }
  
  @Override
  public boolean isWrapperFor(Class<?> iface)
  {
    // Agrees with unwrap: true exactly when unwrap would succeed.
    return iface.isInstance(this);
  }
  
  /**
   * A null catalog or schema pattern takes every one; the empty catalog means "without a
   * catalog", which no table is. BrowsableSchemas, when set, lists the schemas reported.
   */
  private boolean inSchema(String catalog, String schemaPattern)
  {
    // Read on every call, so a changed setting takes effect on the next query.
    List<String> schemas = list("BrowsableSchemas");
    // Example: with BrowsableSchemas "Foo, Bar", list returns ["foo","bar"], and the schema is
    // accepted only if SCHEMA in lowercase is one of those. A schema pattern of "%" or null always
    // passes the middle test.
    return ((catalog == null) || (catalog.equalsIgnoreCase(ProviderConnection.CATALOG))) && (matches(schemaPattern, ProviderConnection.SCHEMA)) && ((schemas == null) || (schemas.contains(ProviderConnection.SCHEMA.toLowerCase())));
  }
  
  /**
   * The names of a comma-separated list setting, lowercase, or null when it is not set.
   */
  private List<String> list(String setting)
  {
    // Read through the provider connection each time. A setting that is not there gives null and
    // is treated as unset.
    String list = connection.getProviderConnection().getString(setting);
    // Splits on commas, trimming the spaces around them. " Accounts , Calls " gives
    // ["accounts","calls"]. A blank value counts as unset, which callers read as "no restriction".
    return (list == null) || (list.trim().isEmpty()) ? null : Arrays.asList(list.trim().toLowerCase().split("\\s*,\\s*"));
  }
  
  /**
   * Matches a JDBC search pattern ('%' any text, '_' any one character, '\' escaping the next
   * character) ignoring case. A null pattern matches everything.
   */
  private static boolean matches(String pattern, String value)
  {
    // JDBC uses a null pattern for "do not filter".
    if (pattern == null) {
      return true;
    }
    // Builds a regular expression one pattern character at a time, so every character is
    // translated before anything is compiled.
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++)
    {
      char c = pattern.charAt(i);
      // A backslash escapes only when a character follows. A trailing backslash falls to the last
      // branch and matches a literal backslash.
      if ((c == '\\') && (i + 1 < pattern.length())) {
        // The pre-increment consumes the escaped character, so "\%" matches a literal '%' and the
        // loop resumes after it.
        regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
      } else if (c == '%') {
        // '%' matches any run of characters, including none.
        regex.append(".*");
      } else if (c == '_') {
        // '_' matches exactly one character.
        regex.append(".");
      } else {
        // Each plain character is quoted on its own, so regex metacharacters such as '.', '(' or
        // '$' in names match only themselves.
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    // "Acc%" matches "ACCOUNTS" because case is ignored. DOTALL lets '%' and '_' match line breaks
    // too, and matches() requires the whole value to fit, so "Acc" does not match "MyAccounts".
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
  }
  
  /**
   * The entries of the SchemaCatalog link list whose title matches the pattern, in list order.
   * Each entry is the table type followed by name/value pairs. With Tables or Views set, only the
   * views they list are reported (every table here is a view).
   */
  private List<String[]> getTableLinks(String tableNamePattern)
    throws SQLException
  {
    // Collects the entries to report, in list order, with user views last.
    List<String[]> views = new ArrayList<String[]>();
    // Both settings come back lowercased, so titles are lowercased before they are looked up in
    // them.
    List<String> tables = list("Tables");
    List<String> viewNames = list("Views");
    try
    {
      // A copy, so replacing or appending entries below leaves the catalog's own list unchanged.
      List<String[]> links = new ArrayList<String[]>(SchemaCatalog.forTalkdesk().getLinks());
      // Only scripts with the .RSD ending are considered here; the others, such as .RSB
      // procedures, are left to getProcedureMetadata.
      for (String scriptName : connection.getProviderConnection().getScriptNames()) {
        // A table script of the Location folder is a view, in place of the embedded one of its name.
        String script = scriptName.endsWith(".RSD") ? connection.getProviderConnection().getScript(scriptName) : null;
        // A Location script whose text equals the embedded schema of the same name changes
        // nothing, so it keeps its catalog entry.
        if ((script != null) && (!script.equals(SchemaCatalog.forTalkdesk().getSchema(scriptName)))) {
          // Strips the four characters of ".RSD" to get the name getMetadata expects.
          TableMetadata table = getMetadata(scriptName.substring(0, scriptName.length() - 4));
          // The same layout as a catalog entry: the type, then name/value pairs that linkValue
          // reads.
          String[] link = { "VIEW", "title", table.getTableName(), "description", table.getProperty("description") };
          boolean replaced = false;
          // No break, so every entry with that title, compared ignoring case, is replaced.
          for (int i = 0; i < links.size(); i++) {
            if (linkValue(links.get(i), "title").equalsIgnoreCase(table.getTableName())) {
              links.set(i, link);
              replaced = true;
            }
          }
          // A script with no catalog entry of its title is appended, after the catalog views.
          if (!replaced) {
            links.add(link);
          }
        }
      }
      for (String[] view : links) {
        String title = linkValue(view, "title");
        // With neither Tables nor Views set, every view is reported. Otherwise its title must be
        // in one of them. For example, Tables "Calls" with Views unset reports only Calls.
        boolean reported = (tables == null) && (viewNames == null) || (tables != null) && (tables.contains(title.toLowerCase())) || (viewNames != null) && (viewNames.contains(title.toLowerCase()));
        if ((matches(tableNamePattern, title)) && (reported)) {
          views.add(view);
        }
      }
      // User views come after all link list views. Only the Views setting can select them, so with
      // Tables set and Views unset none of them are listed.
      for (String name : connection.getSettings().getUserViews().getNames()) {
        if ((matches(tableNamePattern, name)) && ((tables == null) && (viewNames == null) || (viewNames != null) && (viewNames.contains(name.toLowerCase())))) {
          // A user view entry has only a title, so linkValue gives null for its description.
          views.add(new String[] { "VIEW", "title", name });
        }
      }
    }
    catch (Exception e)
    {
      // Any failure, from the catalog, the scripts or the settings, reaches the caller as an
      // SQLException built by JdbcUtil.
      throw JdbcUtil.toSqlException(e);
    }
    return views;
  }
  
  /**
   * The columns of a table or view of the link list, or of a view of UserDefinedViews.
   */
  private ColumnMeta[] columns(String[] view)
    throws SQLException
  {
    try
    {
      // Columns are found by title alone, with null catalog and schema, through the connection's
      // settings.
      return connection.getSettings().getColumns(null, null, linkValue(view, "title"));
    }
    catch (Exception e)
    {
      throw JdbcUtil.toSqlException(e);
    }
  }
  
  private static String linkValue(String[] view, String name)
  {
    // Starts at 1 to skip the type at index 0 and steps over name/value pairs. In
    // {"VIEW","title","Calls","description","d"}, i = 1 finds "title" and returns "Calls". A name
    // with no value after it is never read.
    for (int i = 1; i + 1 < view.length; i += 2) {
      // Names are compared exactly, with case, unlike the titles compared elsewhere.
      if (view[i].equals(name)) {
        return view[i + 1];
      }
    }
    return null;
  }
  
  private TableMetadata getMetadata(String name)
    throws SQLException
  {
    try
    {
      // Reads the parsed script of that name from the provider connection. Any ConfigException is
      // rethrown as an SQLException.
      return connection.getProviderConnection().getMetadata(name);
    }
    catch (ConfigException e)
    {
      throw JdbcUtil.toSqlException(e);
    }
  }
  
  /**
   * The stored procedures whose name matches the pattern, by name, leaving out the hidden ones.
   */
  private List<TableMetadata> getProcedureMetadata(String procedureNamePattern)
    throws SQLException
  {
    // Declared outside the try so the sorted names can be used after the failure branch has
    // thrown.
    String[] scriptNames;
    try
    {
      scriptNames = connection.getProviderConnection().getScriptNames();
    }
    catch (ConfigException e)
    {
      throw JdbcUtil.toSqlException(e);
    }
    // Sorting the names gives getProcedures and getProcedureColumns their name order.
    Arrays.sort(scriptNames);
    List<TableMetadata> procedures = new ArrayList<TableMetadata>();
    for (String scriptName : scriptNames)
    {
      // Scripts with the .RSB ending are the stored procedures.
      if (scriptName.endsWith(".RSB"))
      {
        // Strips the four characters of ".RSB" to get the procedure name for getMetadata.
        TableMetadata procedure = getMetadata(scriptName.substring(0, scriptName.length() - 4));
        // A procedure is hidden when its other:ishidden property is "true" in any case; otherwise
        // it is kept if its name matches the pattern.
        if ((!"true".equalsIgnoreCase(procedure.getProperty("other:ishidden"))) && (matches(procedureNamePattern, procedure.getTableName()))) {
          procedures.add(procedure);
        }
      }
    }
    return procedures;
  }
  
  /**
   * The key columns of the table of that name (not a pattern), none for an unknown one.
   */
  private List<ColumnMeta> getKeyColumns(String catalog, String schema, String table)
    throws SQLException
  {
    // Empty when inSchema refuses, or when no view has that title.
    List<ColumnMeta> keys = new ArrayList<ColumnMeta>();
    if (inSchema(catalog, schema)) {
      // A null pattern takes every reported view. The table is then compared as a plain name
      // ignoring case, so "calls" finds Calls, but "Cal%" finds nothing because it is not read as
      // a pattern.
      for (String[] view : getTableLinks(null)) {
        // Metadata is fetched only for a view whose title equals the table name.
        TableMetadata metadata = linkValue(view, "title").equalsIgnoreCase(table) ? getMetadata(table) : null;
        if (metadata != null) {
          for (ColumnMeta column : metadata.getTypeMap().getColumns()) {
            // Keeps script order, so KEY_SEQ and ORDINAL_POSITION follow the order of the script's
            // key columns.
            if (column.isKey()) {
              keys.add(column);
            }
          }
        }
      }
    }
    return keys;
  }
  
  /**
   * Whether PseudoColumns ("Table=Column;...", '*' for any text) names the pseudo column, which
   * getColumns then reports as a column of its table.
   */
  private boolean exposed(ColumnMeta column)
  {
    // Read on each call. Unset means no pseudo column is exposed.
    String setting = connection.getProviderConnection().getString("PseudoColumns");
    // Each ';'-separated entry is one Table=Column pair, and the first pair that matches wins.
    for (String pair : setting == null ? new String[0] : setting.split(";"))
    {
      // eq > 0 needs a table part before '=', so an entry without '=' or starting with '=' is
      // skipped.
      int eq = pair.indexOf('=');
      // Both parts are trimmed and matched as wildcards. "Calls=Agent*" exposes every pseudo
      // column of Calls whose name starts with Agent, and "*=*" exposes them all.
      if ((eq > 0) && (Wildcards.parse(pair.substring(0, eq).trim()).matches(column.getTableName())) && (Wildcards.parse(pair.substring(eq + 1).trim()).matches(column.getName()))) {
        return true;
      }
    }
    return false;
  }
  
  private static boolean isPseudoColumn(ColumnMeta column)
  {
    // The ispseudocolumn property decides it, "true" in any case. A column without that property
    // is an ordinary one.
    return "true".equalsIgnoreCase(column.getProperty("ispseudocolumn"));
  }
  
  /**
   * The precision of a numeric column, the length of any other.
   */
  private static int columnSize(ColumnMeta column)
  {
    // Precision 10 with length 0 gives 10. A string column with precision 0 and length 255 gives
    // 255.
    return column.getPrecision() > 0 ? column.getPrecision() : column.getLength();
  }
  
  /**
   * The maximum length in bytes of a string column, three per character, null for any other.
   */
  private static Integer octetLength(ColumnMeta column)
  {
    // A VARCHAR of length 100 gives 300. Every other type gives NULL.
    return column.getType() == Types.VARCHAR ? Integer.valueOf(column.getLength() * 3) : null;
  }
  
  /**
   * Builds a scrollable result set of the rows, a null value standing for SQL NULL.
   */
  private static ResultSet rows(String[] names, int[] types, List<Object[]> rows)
    throws SQLException
  {
    // The metadata is built by hand because the row set has no source to learn its columns from.
    RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
    // The names array fixes the column count, so a longer row would fail in updateObject.
    metaData.setColumnCount(names.length);
    for (int i = 0; i < names.length; i++)
    {
      metaData.setColumnName(i + 1, names[i]);
      metaData.setColumnLabel(i + 1, names[i]);
      metaData.setColumnType(i + 1, types[i]);
      // Every column is declared nullable so updateNull is accepted for any value.
      metaData.setNullable(i + 1, ResultSetMetaData.columnNullable);
    }
    // A fresh, disconnected row set holds the rows in memory.
    CachedRowSet result = RowSetProvider.newFactory().createCachedRowSet();
    // The metadata must be set before moveToInsertRow, or the row set has no columns to insert
    // into.
    result.setMetaData(metaData);
    for (Object[] row : rows)
    {
      // Each row is built in the insert row, which is separate from the stored rows.
      result.moveToInsertRow();
      for (int i = 0; i < row.length; i++) {
        // A Java null is written as SQL NULL explicitly, since updateObject is not given nulls.
        if (row[i] == null) {
          result.updateNull(i + 1);
        } else {
          result.updateObject(i + 1, row[i]);
        }
      }
      // Stores the row built in the insert row into the row set.
      result.insertRow();
      // Each row is inserted after the current one, so the cursor follows the last row.
      result.moveToCurrentRow();
      result.last();
    }
    // Rewinds the cursor so the caller's first next() lands on the first row.
    result.beforeFirst();
    // The caller receives the wrapping proxy, never the CachedRowSet itself.
    return closable(result);
  }
  
  /**
   * A CachedRowSet cannot tell whether it is closed, and fails a call of next once past its last
   * row, where JDBC callers expect false again. So the result set is a view of the rows that
   * answers those itself and hands every other call to them.
   */
  private static ResultSet closable(final CachedRowSet rows)
  {
    // A one-element array, so the anonymous handler can change the flag. Each result set has its
    // own.
    final boolean[] closed = new boolean[1];
    // The proxy implements only ResultSet, so callers see exactly the JDBC interface.
    return (ResultSet)Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, new InvocationHandler()
    {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
      {
        // args is null only for a call without arguments, so this selects the no-argument
        // isClosed.
        if (method.getName().equals("isClosed") && (args == null)) {
          return Boolean.valueOf(closed[0]);
        }
        // Records the close and then falls through, so the row set is closed too.
        if (method.getName().equals("close") && (args == null)) {
          closed[0] = true;
        }
        // next on an empty row set, or one already past its last row, answers false without
        // calling the row set again.
        if (method.getName().equals("next") && ((rows.size() == 0) || (rows.isAfterLast()))) {
          return Boolean.FALSE;
        }
        try
        {
          // Every other call, including next while rows remain, goes straight to the row set.
          return method.invoke(rows, args);
        }
        catch (InvocationTargetException e)
        {
          // Unwraps the reflection wrapper so callers see the SQLException or other exception the
          // row set threw.
          throw e.getCause();
        }
      }
    });
  }
  
  private static SQLFeatureNotSupportedException notSupported(String name)
  {
    // The message names the method that was called, such as "getTypeInfo is not supported.".
    return new SQLFeatureNotSupportedException(name + " is not supported.");
  }
}
