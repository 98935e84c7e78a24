/*
 * Remoting provider for MySQL, built on RemotingProvider. Configuration enters through
 * applySetting, which routes known keys to setters and mirrors some of them into a
 * ConnectionSettings store. createSession later reads that store for each new MySqlSession.
 * registerSystemDatabases registers the system modules and adds the INFORMATION_SCHEMA and mysql
 * databases to the catalog. shutdown closes pooled sessions and stops listening, acting only once.
 */
package EldaVan;

public class MySqlProvider extends RemotingProvider implements LicensedProvider
{
  /**
   * Holds the session-level options that createSession reads; its listener ignores change events.
   */
  private ConnectionSettings settings = new ConnectionSettings(new NoopListener());
  
  class NoopListener implements SettingsListener
  {
    private NoopListener() {}
    
    @Override
    public void onEvent(String key, String value) {}
  }
  
  public MySqlProvider()
  {
    super("MySQL");
  }
  
  @Override
  public void shutdown()
    throws Exception
  {
    // Calls after the first successful shutdown do nothing.
    if (stopped) {
      return;
    }
    if (sessionPool != null) {
      sessionPool.closeAll();
    }
    stopListening();
    
    // Set only after closing and stopping succeed, so a throw above leaves a later shutdown call
    // free to run again.
    stopped = true;
  }
  
  @Override
  public void applySetting(String key, Object value)
    throws Exception
  {
    // Each branch casts the value to the type its setter needs, so a value of another type throws
    // ClassCastException.
    if (TextUtil.namesMatch("ListeningPort", key)) {
      setListeningPort(((Integer)value).intValue());
    } else if (TextUtil.namesMatch("SSLAuthenticateClients", key)) {
      setAuthenticateClients(((Boolean)value).booleanValue());
    } else if (TextUtil.namesMatch("KeepAlive", key)) {
      setKeepAlive(((Boolean)value).booleanValue());
    } else if (TextUtil.namesMatch("KeepAliveTime", key)) {
      setKeepAliveTime(((Integer)value).intValue());
      // Setting a keep-alive time also turns keep-alive on.
      setKeepAlive(true);
    } else if (TextUtil.namesMatch("KeepAliveInterval", key)) {
      setKeepAliveInterval(((Integer)value).intValue());
    } else if (TextUtil.namesMatch("MaxConnections", key)) {
      setMaxConnections(((Integer)value).intValue());
      // The value is stored in two places: through the setter and, as text, in the settings that
      // sessions read.
      settings.set(ConnectionSettings.MAX_CONNECTIONS, value + "");
    } else if (TextUtil.namesMatch("MaxThreads", key)) {
      setMaxThreads(((Integer)value).intValue());
    } else if (TextUtil.namesMatch("SessionTimeout", key)) {
      // The value goes through toString here, so this key accepts a value of any type.
      setSessionTimeout(CoreUtil.toLong(value.toString(), 7200000L));
    } else if (TextUtil.namesMatch("IdleTcpTimeout", key)) {
      setIdleTcpTimeout(CoreUtil.toLong(value.toString(), 10000L));
    } else if (TextUtil.namesMatch(key, "max_sessions")) {
      setMaxSessions(((Integer)value).intValue());
      settings.set(ConnectionSettings.MAX_SESSIONS, value + "");
    } else if (TextUtil.namesMatch(key, "max_users")) {
      setMaxUsers(((Integer)value).intValue());
    } else if (TextUtil.namesMatch(key, "max_databases")) {
      setMaxDatabases(((Integer)value).intValue());
    } else if (TextUtil.namesMatch(key, "allowed_ipaddresses")) {
      setAllowedIpAddresses((String)value);
    } else if (TextUtil.namesMatch(key, "OutBufferSize")) {
      setOutBufferSize(((Integer)value).intValue());
    } else if (TextUtil.namesMatch(key, "SslCipherSuites")) {
      setSslCipherSuites((String)value);
    } else if (TextUtil.namesMatch(key, "SslProtocols")) {
      setSslProtocols(((Integer)value).intValue());
    } else if (TextUtil.namesMatch(key, "DynamicIPBlocking")) {
      setDynamicIpBlocking(((Boolean)value).booleanValue());
    } else if ((settings.contains(key)) && (value != null)) {
      settings.set(key, value + "");
    } else {
      // Any other key is passed on as one "key=value" string, so a null value becomes "key=null".
      super.setRawOption(key + "=" + value);
    }
  }
  
  @Override
  public void checkLicense(String licenseUid, String module)
    throws Exception
  {
    // Only these five license identifiers pass. Any other identifier, including null, throws with
    // the module name in the message.
    if ((!"PRO".equals(licenseUid)) && (!"ENT".equals(licenseUid)) && (!"SRRF".equals(licenseUid)) && (!"1SRV".equals(licenseUid)) && (!"NXRF".equals(licenseUid))) {
      throw ErrorFactory.create(new ErrorRecord(MessageTranslator.format("The MySQL Remoting feature is only available with a server license of the {0}.", new Object[] { module })));
    }
  }
  
  @Override
  protected RemotingSession createSession(String serverName)
  {
    RemotingSession sess = new MySqlSession(this, serverName, typeRegistry, registry);
    SessionOptions config = new SessionOptions();
    // The security context is used only when the setting allows it (default true) and a context
    // actually exists.
    config.useSecurityContext = (settings.getBoolean(ConnectionSettings.USE_SECURITY_CONTEXT, true) && (getSecurityContext() != null));
    config.optionalFlag = settings.getBoolean(ConnectionSettings.OPTIONAL_FLAG, false);
    config.properties = settings.getProperties();
    // Every session shares the provider's session pool and catalog.
    config.sessionPool = sessionPool;
    config.catalog = catalog;
    sess.configure(config);
    return sess;
  }
  
  public void registerSystemDatabases()
  {
    registry.register("ProviderBase", new ProviderBaseModule(catalog, typeRegistry));
    
    registry.register(new MySqlSystemTables(this));
    registry.register(new MySqlSystemViews(this));
    registry.register(new MySqlSystemFunctions(this));
    registry.register(new MySqlSystemProcedures(this));
    registry.register(new MySqlSystemVariables(this));
    // INFORMATION_SCHEMA must be in place first, because the mysql database below reads its
    // tables. Each database is created only if absent, so repeated calls keep the existing ones.
    if (catalog.getDatabase("INFORMATION_SCHEMA") == null)
    {
      Database db = new Database("INFORMATION_SCHEMA");
      try
      {
        db.setTables(registry.createTables(db));
      }
      catch (Exception ex)
      {
        // Table creation failures surface unchecked, with the original exception attached.
        throw new RuntimeException(StringUtils.exceptionMessage(ex), ex);
      }
      catalog.addDatabase(db);
    }
    if (catalog.getDatabase("mysql") == null)
    {
      // the mysql database shares the INFORMATION_SCHEMA tables
      Database db = new Database("mysql");
      db.setTables(catalog.getDatabase("INFORMATION_SCHEMA").getTables());
      catalog.addDatabase(db);
    }
  }
}
