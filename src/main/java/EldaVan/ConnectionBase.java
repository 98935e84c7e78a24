/*
 * Abstract JDBC Connection over a provider connection. Its constructor builds the engine settings
 * and one ConnectionHolder that every statement created here shares. The shorter statement
 * overloads fill in forward-only, read-only and close-at-commit defaults and fall through to the
 * full forms, each of which first calls open, which refuses a closed connection and closes one
 * whose provider connection has expired. Transactions, savepoints, catalog and schema changes,
 * client info and most optional features either report fixed values or throw
 * SQLFeatureNotSupportedException. close releases the provider connection to ProviderFactory once
 * and closes the settings.
 */
package EldaVan;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The JDBC connection of the driver, over the provider connection the factory created for it.
 * Metadata comes from the provider; statements (DirectStatement) run on the query engine.
 * Transactions are not supported: the data source does not have them.
 */
public abstract class ConnectionBase
  implements Connection
{
  private final ProviderConnection providerConnection;
  /**
   * Null until initialize runs; getDriver returns it as stored.
   */
  private Driver driver;
  /**
   * Starts as an empty Properties, so getUser returns null rather than failing before initialize
   * replaces it.
   */
  private Properties properties = new Properties();
  private String url;
  /**
   * Only stored and reported back by isReadOnly; nothing else in this class reads it.
   */
  private boolean readOnly;
  /**
   * Set by close, which expire also calls when the provider connection has expired; nothing here
   * resets it to false.
   */
  private boolean closed;
  /**
   * Built from the provider connection in the constructor, closed in close, and shared with
   * statements through the holder.
   */
  private final ConnectionSettings settings;
  /**
   * One holder per connection, shared by every statement it creates, so the pending error and the
   * result set factory are per connection.
   */
  private final ConnectionHolder holder;
  
  protected ConnectionBase(ProviderConnection providerConnection)
  {
    this.providerConnection = providerConnection;
    // The settings must exist before the holder is built, because the holder keeps this reference.
    this.settings = new ConnectionSettings(providerConnection);
    this.holder = new ConnectionHolder(this, settings);
  }
  
  /**
   * Keeps the driver that opened the connection and the caller's own Properties, under
   * normalized names.
   */
  public void initialize(Driver driver, Properties properties)
  {
    this.driver = driver;
    // The caller's object is stored itself, so later changes the caller makes to it show up in
    // getUser.
    this.properties = properties;
  }
  
  /**
   * Keeps the URL the connection was opened with, as the caller wrote it.
   */
  public void setUrl(String url)
  {
    this.url = url;
  }
  
  public ProviderConnection getProviderConnection()
  {
    return providerConnection;
  }
  
  Driver getDriver()
  {
    return driver;
  }
  
  String getUrl()
  {
    return url;
  }
  
  /**
   * The user the caller named in its Properties, or null.
   */
  String getUser()
  {
    // A Properties object without a user key gives null.
    return properties.getProperty("user");
  }
  
  /**
   * The short overloads fall through to the three-argument forms, so all statement creation ends
   * in the same few methods.
   */
  @Override
  public Statement createStatement() throws SQLException { return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); }
  
  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException { return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); }
  
  @Override
  public CallableStatement prepareCall(String sql) throws SQLException { return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); }
  
  @Override
  public String nativeSQL(String sql) throws SQLException { throw notSupported("nativeSQL"); }
  
  @Override
  public void setAutoCommit(boolean autoCommit)
    throws SQLException
  {
    // Every statement commits on its own; the data source has no transactions.
    if (!autoCommit) {
      // Only false is refused; setAutoCommit(true) does nothing, since getAutoCommit already
      // always reports true.
      throw notSupported("setAutoCommit(false)");
    }
  }
  
  @Override
  public boolean getAutoCommit()
    throws SQLException
  {
    // Fixed to match setAutoCommit, which accepts only true.
    return true;
  }
  
  /**
   * Always throws, since the connection is always in auto-commit and there is no transaction to
   * end.
   */
  @Override
  public void commit() throws SQLException { throw notSupported("commit"); }
  
  @Override
  public void rollback() throws SQLException { throw notSupported("rollback"); }
  
  @Override
  public void close()
    throws SQLException
  {
    // With UseConnectionPooling the provider connection returns to its pool.
    if (!closed) {
      // Guarded by closed, so a second close does not release the same provider connection again.
      ProviderFactory.getInstance().release(providerConnection);
    }
    closed = true;
    // Runs on every call, so closing twice closes the settings twice.
    settings.close();
  }
  
  @Override
  public boolean isClosed()
    throws SQLException
  {
    // Checking can change state: an expired provider connection is closed here, so isClosed may
    // release it to ProviderFactory.
    return expire();
  }
  
  /**
   * Closes the connection once it is older than its ConnectionLifeTime; true when it is closed.
   */
  private boolean expire()
    throws SQLException
  {
    // Expiry is asked only while still open; after close marks the connection closed, later checks
    // return true without asking the provider connection again.
    if (!closed && providerConnection.isExpired()) {
      close();
    }
    return closed;
  }
  
  @Override
  public DatabaseMetaData getMetaData()
    throws SQLException
  {
    // Uses the same test as open, so metadata is refused once the connection is closed or has
    // expired.
    if (expire()) {
      throw new SQLException("The connection is closed.");
    }
    // Each call builds a new metadata object that reads through this connection.
    return new ConnectionMetaData(this);
  }
  
  @Override
  public void setReadOnly(boolean readOnly)
    throws SQLException
  {
    // Read-only mode is a hint; the connection keeps it for isReadOnly.
    this.readOnly = readOnly;
  }
  
  @Override
  public boolean isReadOnly()
    throws SQLException
  {
    return readOnly;
  }
  
  @Override
  public void setCatalog(String catalog) throws SQLException { throw notSupported("setCatalog"); }
  
  @Override
  public String getCatalog()
    throws SQLException
  {
    // Fixed values from ProviderConnection; setCatalog and setSchema always throw, so these never
    // change.
    return ProviderConnection.CATALOG;
  }
  
  @Override
  public void setTransactionIsolation(int level) throws SQLException { throw notSupported("setTransactionIsolation"); }
  
  @Override
  public int getTransactionIsolation()
    throws SQLException
  {
    // TRANSACTION_NONE matches the refusal of setTransactionIsolation, commit and rollback.
    return Connection.TRANSACTION_NONE;
  }
  
  @Override
  public SQLWarning getWarnings()
    throws SQLException
  {
    // No warnings are ever collected, so this is always null and clearWarnings has nothing to
    // clear.
    return null;
  }
  
  @Override
  public void clearWarnings()
    throws SQLException
  {
  }
  
  /**
   * Adds CLOSE_CURSORS_AT_COMMIT as the holdability before passing on to the full overload.
   */
  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT); }
  
  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return prepareStatement(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT); }
  
  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { return prepareCall(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT); }
  
  @Override
  public Map<String,Class<?>> getTypeMap() throws SQLException { throw notSupported("getTypeMap"); }
  
  @Override
  public void setTypeMap(Map<String,Class<?>> map) throws SQLException { throw notSupported("setTypeMap"); }
  
  @Override
  public void setHoldability(int holdability) throws SQLException { throw notSupported("setHoldability"); }
  
  @Override
  public int getHoldability() throws SQLException { throw notSupported("getHoldability"); }
  
  @Override
  public Savepoint setSavepoint() throws SQLException { throw notSupported("setSavepoint"); }
  
  @Override
  public Savepoint setSavepoint(String name) throws SQLException { throw notSupported("setSavepoint"); }
  
  @Override
  public void rollback(Savepoint savepoint) throws SQLException { throw notSupported("rollback"); }
  
  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw notSupported("releaseSavepoint"); }
  
  /**
   * Every statement is a DirectStatement on the shared holder, and open runs first, so creating
   * one on a closed or expired connection throws. A plain statement has no SQL (null) and uses
   * NO_GENERATED_KEYS.
   */
  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return new DirectStatement(open(), null, Statement.NO_GENERATED_KEYS, resultSetType, resultSetConcurrency, resultSetHoldability); }
  
  /**
   * A prepared statement gets its SQL at creation; the type, concurrency and holdability are
   * passed through unchanged.
   */
  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return new DirectStatement(open(), sql, Statement.NO_GENERATED_KEYS, resultSetType, resultSetConcurrency, resultSetHoldability); }
  
  /**
   * Callable statements come from DirectStatement.prepareCall instead of the constructor, with the
   * same open check first.
   */
  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { return DirectStatement.prepareCall(open(), sql, resultSetType, resultSetConcurrency, resultSetHoldability); }
  
  @Override
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { return new DirectStatement(open(), sql, autoGeneratedKeys, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT); }
  
  /**
   * The indexes are not passed on: any array, even an empty one, becomes RETURN_GENERATED_KEYS.
   */
  @Override
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS); }
  
  /**
   * Like the index form, the names are not passed on and only RETURN_GENERATED_KEYS reaches the
   * statement.
   */
  @Override
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS); }
  
  @Override
  public Clob createClob() throws SQLException { throw notSupported("createClob"); }
  
  @Override
  public Blob createBlob() throws SQLException { throw notSupported("createBlob"); }
  
  @Override
  public NClob createNClob() throws SQLException { throw notSupported("createNClob"); }
  
  @Override
  public SQLXML createSQLXML() throws SQLException { throw notSupported("createSQLXML"); }
  
  @Override
  public boolean isValid(int timeout)
    throws SQLException
  {
    // The timeout is ignored; a connection is valid while it is neither closed nor expired, and
    // the check may close an expired one.
    return !expire();
  }
  
  /**
   * The interface declares SQLClientInfoException here, so refusal uses it instead of
   * notSupported, with a null map of failed properties.
   */
  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException("Client info is not supported.", null); }
  
  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException("Client info is not supported.", null); }
  
  @Override
  public String getClientInfo(String name) throws SQLException { throw notSupported("getClientInfo"); }
  
  @Override
  public Properties getClientInfo() throws SQLException { throw notSupported("getClientInfo"); }
  
  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw notSupported("createArrayOf"); }
  
  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw notSupported("createStruct"); }
  
  @Override
  public void setSchema(String schema) throws SQLException { throw notSupported("setSchema"); }
  
  @Override
  public String getSchema()
    throws SQLException
  {
    return ProviderConnection.SCHEMA;
  }
  
  @Override
  public void abort(Executor executor) throws SQLException { throw notSupported("abort"); }
  
  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw notSupported("setNetworkTimeout"); }
  
  @Override
  public int getNetworkTimeout() throws SQLException { throw notSupported("getNetworkTimeout"); }
  
  @Override
  public <T> T unwrap(Class<T> iface)
    throws SQLException
  {
    // Only this object itself can be handed out; for an interface this class does not implement,
    // an SQLException names the interface.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new SQLException("The connection is not a wrapper for " + iface.getName() + ".");
  }
  
  @Override
  public boolean isWrapperFor(Class<?> iface)
  {
    // Same test as unwrap, so it is true exactly when unwrap would succeed.
    return iface.isInstance(this);
  }
  
  /**
   * The holder the statements share; the connection must be open.
   */
  private ConnectionHolder open()
    throws SQLException
  {
    // Every statement factory passes through here, so no statement is created on a closed or
    // expired connection.
    if (expire()) {
      throw new SQLException("The connection is closed.");
    }
    return holder;
  }
  
  private static SQLFeatureNotSupportedException notSupported(String name)
  {
    // Returned, not thrown, so callers write throw notSupported(...) and the compiler sees that
    // the method ends there.
    return new SQLFeatureNotSupportedException(name + " is not supported.");
  }

  /**
   * The engine settings of the connection, which its statements run with.
   */
  public ConnectionSettings getSettings()
  {
    // The same object the holder gives to statements, built once in the constructor.
    return settings;
  }
}
