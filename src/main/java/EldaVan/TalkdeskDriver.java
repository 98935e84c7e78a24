/*
 * Acts as a JDBC driver for Talkdesk: acceptsURL decides which URLs it handles, connect turns a
 * URL plus caller Properties into a provider connection, and getPropertyInfo lists the settings a
 * tool can show or prompt for. Three URL forms are recognized: the short prefix jdbc:talkdesk:, a
 * long prefix that puts one more segment before talkdesk:, and either of these behind a
 * productNames entry and a colon, which makes ProductRegistry supply the property definitions.
 * connect lowercases setting names and strips their spaces and, outside names starting with
 * _persist_, their underscores, checking those names against a fixed set unless the text after the
 * prefix starts with novalidation:. It then merges caller Properties with settings parsed from the
 * URL, and the URL wins on a clash in the map handed to the provider. The static runtimeKey is the
 * only state kept between calls, and connect falls back to it when no rtk setting is given.
 */
package EldaVan;

import cdata.jdbc.talkdesk.TalkdeskConnection;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * An instance holds no per-connection state: connect builds every map it uses as locals, so one
 * driver object is enough for any number of connect and getPropertyInfo calls.
 */
public class TalkdeskDriver extends DriverBase implements Driver {
  
  /**
   * This is the same array object as ProductRegistry.productNames, not a copy. Every loop over it
   * in this class starts at index 1, so the entry at index 0 never matches a product-prefixed URL
   * here.
   */
  private static final String[] productNames = ProductRegistry.productNames;
  
  /**
   * Mutable and shared by all driver instances. connect reads it on each call and stores it under
   * rtk only when the merged settings have no rtk entry or an empty one, so a value set here only
   * fills a gap and never replaces an rtk given in Properties or the URL.
   */
  public static String runtimeKey;
  
  /**
   * No setup is done here; each connect call reads the registry, the static fields and the system
   * property afresh.
   */
  public TalkdeskDriver()
    throws SQLException {}
  
  /**
   * Returns true for the long prefix in any case, for the short jdbc:talkdesk: prefix unless the
   * system property read below is "true", and for either prefix behind a productNames entry from
   * index 1 on. connect calls this first and returns null when it is false, so the prefix forms
   * accepted here bound what connect will ever try to parse.
   */
  @Override
  public boolean acceptsURL(String url)
    throws SQLException
  {
    // Boolean.parseBoolean treats only "true", in any letter case, as true, and the fallback is
    // "false". An unset property, or text such as "yes" or "1", therefore leaves the short prefix
    // allowed.
    boolean enforceExactURLPrefix = Boolean.parseBoolean(StringUtil.getSystemProperty("cdata.jdbc.useCDataPrefixOnly", "false"));
    // A null or empty URL skips every test and returns false, which is why connect can use url
    // without a null check after its own acceptsURL call.
    if (url != null && !url.isEmpty())
    {
      // Lowercasing makes the prefix tests case-insensitive: "JDBC:TalkDesk:AccountName=x" lowers
      // to "jdbc:talkdesk:accountname=x" and matches the short prefix. The product names
      // themselves are not lowercased, so they are compared as stored.
      url = url.toLowerCase();
      if ((url.startsWith("jdbc:cdata:talkdesk:")) || ((!enforceExactURLPrefix) && (url.startsWith("jdbc:talkdesk:")))) {
        return true;
      }
      // Example: with "app" at index 1, "app:jdbc:talkdesk:Region=EU" is accepted even when the
      // exact-prefix property is "true", because this loop accepts both prefix forms and does not
      // consult that flag.
      for (int j = 1; j < productNames.length; j++) {
        if ((url.startsWith(productNames[j] + ":" + "jdbc:cdata:talkdesk:")) || (url.startsWith(productNames[j] + ":" + "jdbc:talkdesk:"))) {
          return true;
        }
      }
    }
    // Reached for a null or empty URL and for any text that matched none of the prefixes above.
    return false;
  }
  
  /**
   * Builds a fresh list on each call, so connect can hold and iterate it without affecting later
   * calls. connect uses it twice: once to widen the set of names that pass validation, and once as
   * a copy pass that moves any of these names found in the caller's Properties into the provider
   * map. Entries must already be in normalized form, lowercase with no spaces or underscores,
   * because the keys they are compared with have been normalized that way.
   */
  private static ArrayList<String> getKnownPropertyNames()
  {
    ArrayList<String> knownPropertyNames = new ArrayList();
    knownPropertyNames.add("allownormalizebitasbool");
    knownPropertyNames.add("allowreadonlycolumnsinupdate");
    knownPropertyNames.add("appendzerosuffixtodecimal");
    knownPropertyNames.add("booleanasbit");
    knownPropertyNames.add("booleancolumnsize");
    knownPropertyNames.add("cachecommandtimeout");
    knownPropertyNames.add("cachedbhaspoolingenabled");
    knownPropertyNames.add("cacheoptions");
    knownPropertyNames.add("cacheschema");
    knownPropertyNames.add("cachestatusconnection");
    knownPropertyNames.add("cachestatusprovider");
    knownPropertyNames.add("cachetransactionsize");
    knownPropertyNames.add("charset");
    knownPropertyNames.add("checkpromptmode");
    knownPropertyNames.add("class");
    knownPropertyNames.add("clientculture");
    knownPropertyNames.add("connecttimeout");
    knownPropertyNames.add("contentbidiformatstr");
    knownPropertyNames.add("convertdatetimetogmt");
    knownPropertyNames.add("culture");
    knownPropertyNames.add("customizeddefaultcatalogname");
    knownPropertyNames.add("customizeddefaultschemaname");
    knownPropertyNames.add("customizedlog");
    knownPropertyNames.add("database");
    knownPropertyNames.add("datestringformat");
    knownPropertyNames.add("datetimestringformat");
    knownPropertyNames.add("dbtable");
    knownPropertyNames.add("decimalroundingmode");
    knownPropertyNames.add("defaultbinarysize");
    knownPropertyNames.add("defaultcolumnsize");
    knownPropertyNames.add("defaultdecimalprecision");
    knownPropertyNames.add("defaultdecimalscale");
    knownPropertyNames.add("defaultlongvarcharcolumnsize");
    knownPropertyNames.add("defaulttimestampscale");
    knownPropertyNames.add("disabletelemetry");
    knownPropertyNames.add("driver");
    knownPropertyNames.add("driverconfigonly");
    knownPropertyNames.add("emptydatevalue");
    knownPropertyNames.add("enabledscripttypes");
    knownPropertyNames.add("enableexecspschemaonlyquery");
    knownPropertyNames.add("enableloosecriteriaevaluation");
    knownPropertyNames.add("enablemultipesyncs");
    knownPropertyNames.add("enablepowerbicriteriamodifier");
    knownPropertyNames.add("encalgo");
    knownPropertyNames.add("enciv");
    knownPropertyNames.add("enckey");
    knownPropertyNames.add("enckeylen");
    knownPropertyNames.add("excludeembeddedschemas");
    knownPropertyNames.add("executestoredprocforschema");
    knownPropertyNames.add("fetchsize");
    knownPropertyNames.add("hideconnectionstringinlog");
    knownPropertyNames.add("hidecustomerdatainexceptions");
    knownPropertyNames.add("hideproperties");
    knownPropertyNames.add("httpversion");
    knownPropertyNames.add("identifierquotestring");
    knownPropertyNames.add("ignoretypeerrors");
    knownPropertyNames.add("ignoretypes");
    knownPropertyNames.add("includespresultcolumns");
    knownPropertyNames.add("includesynonyms");
    knownPropertyNames.add("invariantdecimalstring");
    knownPropertyNames.add("jar");
    knownPropertyNames.add("javatruststorepassword");
    knownPropertyNames.add("javatruststorepath");
    knownPropertyNames.add("javatruststoreprovider");
    knownPropertyNames.add("javatruststoretype");
    knownPropertyNames.add("jdbcdriverclassname");
    knownPropertyNames.add("jdbcurl");
    knownPropertyNames.add("logprefix");
    knownPropertyNames.add("maxbinarysize");
    knownPropertyNames.add("maxkeycolumnsize");
    knownPropertyNames.add("maxprecision");
    knownPropertyNames.add("maxthreads");
    knownPropertyNames.add("metadatabidiformatstr");
    knownPropertyNames.add("metadatasources");
    knownPropertyNames.add("minimumdatetime");
    knownPropertyNames.add("oauthencryptkey");
    knownPropertyNames.add("oauthgranttype");
    knownPropertyNames.add("oauthrefreshcontext");
    knownPropertyNames.add("odadriverclass");
    knownPropertyNames.add("odajndiname");
    knownPropertyNames.add("odapassword");
    knownPropertyNames.add("odapropertyconfigid");
    knownPropertyNames.add("odaurl");
    knownPropertyNames.add("odauser");
    knownPropertyNames.add("oemkey");
    knownPropertyNames.add("password");
    knownPropertyNames.add("platformsslvalidatormode");
    knownPropertyNames.add("pli");
    knownPropertyNames.add("preferreddateformats");
    knownPropertyNames.add("preferredtimeformats");
    knownPropertyNames.add("preloaddatalocation");
    knownPropertyNames.add("prompt");
    knownPropertyNames.add("providerpermissions");
    knownPropertyNames.add("pwd");
    knownPropertyNames.add("query");
    knownPropertyNames.add("querycache");
    knownPropertyNames.add("queryenginemode");
    knownPropertyNames.add("readonly");
    knownPropertyNames.add("refreshmetadataonschemadiscovery");
    knownPropertyNames.add("remarksreporting");
    knownPropertyNames.add("replaceinvaliddateswithnull");
    knownPropertyNames.add("replaceinvalidvalueswithnull");
    knownPropertyNames.add("replicateignoredeletederrors");
    knownPropertyNames.add("replicateinterval");
    knownPropertyNames.add("replicatestartdate");
    knownPropertyNames.add("reportmetadataexceptions");
    knownPropertyNames.add("requiresecurehttptransport");
    knownPropertyNames.add("returncatalog");
    knownPropertyNames.add("returnschema");
    knownPropertyNames.add("returnviewsastables");
    knownPropertyNames.add("rowsetbuffer");
    knownPropertyNames.add("rowsetbuffertempdir");
    knownPropertyNames.add("schemacacheduration");
    knownPropertyNames.add("selectmethod");
    // Normalization removes only spaces and underscores, so the dot stays in this name and a
    // caller must write it with the dot for it to match.
    knownPropertyNames.add("serialization.format");
    knownPropertyNames.add("setbigstringtryclob");
    knownPropertyNames.add("sqldbmsname");
    knownPropertyNames.add("sslcert");
    knownPropertyNames.add("supportaccesslinkedmode");
    knownPropertyNames.add("supportenhancedsql");
    knownPropertyNames.add("supportnativedatatype");
    knownPropertyNames.add("supportscatalogsintabledefinitions");
    knownPropertyNames.add("supportsschemasintabledefinitions");
    knownPropertyNames.add("testpooledconnection");
    knownPropertyNames.add("throwskeynotfound");
    knownPropertyNames.add("timestringformat");
    knownPropertyNames.add("tokenstorecontext");
    knownPropertyNames.add("transactionasbatch");
    knownPropertyNames.add("uid");
    knownPropertyNames.add("url");
    knownPropertyNames.add("usecacheinaccesslinkedmode");
    knownPropertyNames.add("usecolumnlabelascolumnname");
    knownPropertyNames.add("useinternalsecurityapi");
    knownPropertyNames.add("useplatformsslvalidator");
    knownPropertyNames.add("user");
    knownPropertyNames.add("useragent");
    knownPropertyNames.add("userid");
    knownPropertyNames.add("username");
    knownPropertyNames.add("userviewsschemaname");
    knownPropertyNames.add("validatestoredprocedureparameters");
    knownPropertyNames.add("webservertimeout");
    return knownPropertyNames;
  }
  
  /**
   * Steps run in a fixed order: reject foreign URLs, build the name set, pick the prefix and the
   * property definitions, honour novalidation:, merge caller Properties, parse and merge URL
   * settings, add the rtk and config-only entries, then create and wrap the provider connection.
   * URL settings are merged after caller Properties, so a setting given both ways ends up with the
   * URL's value in the map sent to the provider.
   */
  @Override
  public Connection connect(String url, Properties properties)
    throws SQLException
  {
    // Returning null for a URL this driver does not handle is what the JDBC Driver contract asks
    // for, so DriverManager can offer the URL to the next driver. Passing this check also
    // guarantees url is non-null and non-empty below.
    if (!acceptsURL(url)) {
      return null;
    }
    // Holds every normalized name that validation lets through: the names added here and then
    // every entry of getKnownPropertyNames. Because it is a set, a name listed in both places is
    // stored once.
    HashSet validPropertyNames = new HashSet();
    validPropertyNames.add("accountname");
    validPropertyNames.add("autocache");
    validPropertyNames.add("browsableschemas");
    validPropertyNames.add("cacheconnection");
    validPropertyNames.add("cachedriver");
    validPropertyNames.add("cachelocation");
    validPropertyNames.add("cachemetadata");
    validPropertyNames.add("cachetolerance");
    validPropertyNames.add("connectionlifetime");
    validPropertyNames.add("connectonopen");
    validPropertyNames.add("firewallautodetect");
    validPropertyNames.add("firewallpassword");
    validPropertyNames.add("firewallport");
    validPropertyNames.add("firewallserver");
    validPropertyNames.add("firewalltype");
    validPropertyNames.add("firewalluser");
    validPropertyNames.add("initiateoauth");
    validPropertyNames.add("location");
    validPropertyNames.add("logfile");
    validPropertyNames.add("logmodules");
    validPropertyNames.add("maxbatchreportjobs");
    validPropertyNames.add("maxlogfilecount");
    validPropertyNames.add("maxlogfilesize");
    validPropertyNames.add("maxrows");
    validPropertyNames.add("oauthaccesstoken");
    validPropertyNames.add("oauthclientid");
    validPropertyNames.add("oauthclientsecret");
    validPropertyNames.add("oauthexpiresin");
    validPropertyNames.add("oauthsettingslocation");
    validPropertyNames.add("oauthtokentimestamp");
    validPropertyNames.add("offline");
    validPropertyNames.add("other");
    validPropertyNames.add("poolidletimeout");
    validPropertyNames.add("poolmaxsize");
    validPropertyNames.add("poolminsize");
    validPropertyNames.add("poolwaittime");
    validPropertyNames.add("proxyauthscheme");
    validPropertyNames.add("proxyautodetect");
    validPropertyNames.add("proxyexceptions");
    validPropertyNames.add("proxypassword");
    validPropertyNames.add("proxyport");
    validPropertyNames.add("proxyserver");
    validPropertyNames.add("proxyssltype");
    validPropertyNames.add("proxyuser");
    validPropertyNames.add("pseudocolumns");
    validPropertyNames.add("region");
    validPropertyNames.add("reportpollinginterval");
    validPropertyNames.add("reportquerytimeout");
    validPropertyNames.add("rtk");
    validPropertyNames.add("scope");
    validPropertyNames.add("sslservercert");
    validPropertyNames.add("tables");
    validPropertyNames.add("timeout");
    validPropertyNames.add("useconnectionpooling");
    validPropertyNames.add("userdefinedviews");
    validPropertyNames.add("verbosity");
    validPropertyNames.add("views");
    // The same list object is reused in the copy pass after the definitions loop, so the names
    // that pass validation and the names copied without a default come from one source.
    ArrayList<String> knownPropertyNames = getKnownPropertyNames();
    for (String knownName : knownPropertyNames) {
      validPropertyNames.add(knownName);
    }
    // Stays null unless a product-prefixed URL is matched below; null later means the generic
    // "jdbc" definitions are loaded instead.
    PropertyDefinitions definitions = null;
    // Stays empty when the URL is exactly a prefix. Example: "jdbc:talkdesk:" has length equal to
    // the prefix, fails the length guard below, matches no product prefix, and is parsed as an
    // empty connection string.
    String connectionString = "";
    boolean configOnly = false;
    // The config: form has to be tested before the plain long prefix, because it begins with that
    // prefix; tested the other way round, "config:" would stay at the start of the connection
    // string and configOnly would never be set.
    if (url.toLowerCase().startsWith("jdbc:cdata:talkdesk:config:"))
    {
      // The prefix test is done on a lowercased copy, but the substring is taken from the original
      // url, so the settings keep the case the caller wrote.
      connectionString = url.substring("jdbc:cdata:talkdesk:config:".length());
      configOnly = true;
    }
    else if ((url.toLowerCase().startsWith("jdbc:cdata:talkdesk:")) && (url.length() > "jdbc:cdata:talkdesk:".length()))
    {
      // The length guard means a URL that is only the long prefix falls through to the product
      // loop and then leaves connectionString empty.
      connectionString = url.substring("jdbc:cdata:talkdesk:".length());
    }
    else if ((url.toLowerCase().startsWith("jdbc:talkdesk:")) && (url.length() > "jdbc:talkdesk:".length()))
    {
      connectionString = url.substring("jdbc:talkdesk:".length());
    }
    else
    {
      // Product-prefixed URLs reach this loop because the plain prefixes above only match at the
      // very start of the URL.
      String lowerUrl = url.toLowerCase();
      for (int k = 1; k < productNames.length; k++)
      {
        // Both strings are built per product because the product name comes first: "app" gives
        // "app:jdbc:talkdesk:" and the matching long form.
        String productPrefix = productNames[k] + ":" + "jdbc:talkdesk:";
        String productCDataPrefix = productNames[k] + ":" + "jdbc:cdata:talkdesk:";
        if (lowerUrl.startsWith(productPrefix))
        {
          connectionString = url.substring(productPrefix.length());
          // Only this product path sets definitions before the Properties loop, which in turn
          // makes that loop copy every caller setting straight into the provider map.
          definitions = ProductRegistry.getPropertyDefinitions(productNames[k]);
          // The first matching index wins and the loop stops; a product URL with nothing after its
          // prefix still sets definitions and leaves connectionString empty.
          break;
        }
        if (lowerUrl.startsWith(productCDataPrefix))
        {
          connectionString = url.substring(productCDataPrefix.length());
          definitions = ProductRegistry.getPropertyDefinitions(productNames[k]);
          break;
        }
      }
    }
    // Validation is on by default; only the exact lowercase marker below turns it off.
    boolean validate = true;
    // The check is case-sensitive and the marker must come directly after the prefix. Example:
    // "jdbc:talkdesk:novalidation:Region=EU" gives validate false and connectionString
    // "Region=EU", while "NoValidation:" is left in place and handed on to the parser.
    if (connectionString.startsWith("novalidation:"))
    {
      validate = false;
      connectionString = connectionString.substring("novalidation:".length());
    }
    // Caller settings under normalized keys with their values unchanged; later used for the
    // default-filling passes and handed to ConnectionBase.initialize.
    Properties normalizedProperties = new Properties();
    // The map passed to the provider: filled from caller settings by the passes below, then
    // overwritten by URL settings, then given the rtk fallback and the config-only flag.
    Hashtable connectionProperties = new Hashtable();
    // Receives every normalized caller key and every URL key with no filtering, and is passed to
    // createConnection alongside the filtered map.
    Hashtable rawProperties = new Hashtable();
    // Caller Properties are merged only when this lookup returns null. Otherwise the URL settings
    // are the only source, connectionProperties starts empty, and normalizedProperties stays empty
    // when it reaches initialize.
    if (ProviderFactory.getInstance().lookup(connectionString) == null)
    {
      // Each key is cast to String, so the caller's Properties must use String keys for this loop
      // to run.
      Iterator keyIterator = properties.keySet().iterator();
      while (keyIterator.hasNext())
      {
        String propertyKey = (String)keyIterator.next();
        // Example: "Account Name" becomes "accountname". Spaces are removed before lowercasing,
        // and only spaces, not tabs, are removed.
        String normalizedKey = propertyKey.replace(" ", "").toLowerCase();
        // A key such as "_Persist_Token" lowercases to "_persist_token", keeps its underscores and
        // is never validated, so names of that form are stored whatever follows the prefix.
        if (!normalizedKey.startsWith("_persist_"))
        {
          // Example: "O_Auth_Client_Id" becomes "oauthclientid", which is in the valid set.
          normalizedKey = normalizedKey.replace("_", "");
          if (validate) {
            // This runs outside the try below, so a failure raised here reaches the caller as
            // thrown and is not passed through toSqlException.
            validatePropertyName(validPropertyNames, normalizedKey.toLowerCase());
          }
        }
        // Stored whether or not the name passed through validation; values are kept exactly as
        // given, neither trimmed nor converted, unlike the trimmed URL values below.
        normalizedProperties.put(normalizedKey, properties.get(propertyKey));
        rawProperties.put(normalizedKey, properties.get(propertyKey));
        // For product URLs every caller setting goes into the provider map as given; otherwise
        // only names matched by the definitions or the known-name list get copied. A Properties
        // object is a Hashtable, which rejects null values, so putProperty always receives a
        // value.
        if (definitions != null) {
          putProperty(connectionProperties, normalizedKey, normalizedProperties.get(normalizedKey));
        }
      }
      // Records whether the definitions came from a product, which decides below whether rows that
      // are not applicable are still copied.
      boolean productSpecific = true;
      if (definitions == null)
      {
        // Generic URLs, and product lookups that returned null, fall back to the "jdbc"
        // definitions.
        definitions = ProductRegistry.getPropertyDefinitions("jdbc");
        productSpecific = false;
      }
      if (definitions == null) {
        // This is thrown outside the try block, so the caller receives this SQLException itself
        // rather than one built by toSqlException.
        throw new SQLException("No property definitions found for product: jdbc");
      }
      // Rows are read with next() as a forward cursor. Column 0 holds the setting name and column
      // 3 the text that buildPropertyInfo reports as its value; here column 3 is the default
      // copied when the caller gave no value.
      while (definitions.next())
      {
        // the generic jdbc definitions only contribute the entries that apply to them
        if (!productSpecific && !definitions.isApplicable()) {
          continue;
        }
        // Example: a row "Region" with column 3 "US" and no caller Region writes region="US"; a
        // caller "Region"="EU" writes region="EU" instead. The name is lowercased so it matches
        // the normalized keys of normalizedProperties.
        copyProperty(connectionProperties, definitions.get(0), normalizedProperties, definitions.get(0).toLowerCase(), definitions.get(3));
      }
      // Passing a null default means only known names the caller actually set are copied. A name
      // present in both the definitions and this list is written twice with the same value, so the
      // order of the two passes does not change the result.
      for (String knownName : knownPropertyNames) {
        copyProperty(connectionProperties, knownName, normalizedProperties, knownName.toLowerCase(), null);
      }
    }
    try
    {
      // Resolution and parsing sit inside the try, so any failure here, including one from
      // validatePropertyName below, reaches the caller through toSqlException.
      String resolvedConnectionString = JdbcUtil.resolveConnectionString(connectionString);
      Hashtable parsedProperties = ValueEncoder.parseConnectionString(resolvedConnectionString);
      Iterator parsedIterator = parsedProperties.keySet().iterator();
      while (parsedIterator.hasNext())
      {
        String parsedKey = (String)parsedIterator.next();
        // Each parsed value is cast to String and trimmed, so "Region= EU " is stored as "EU".
        String parsedValue = ((String)parsedProperties.get(parsedKey)).trim();
        String normalizedKey = parsedKey.replace(" ", "").toLowerCase();
        // URL keys get the same normalization as caller keys, so "Account_Name" in the URL and
        // "Account Name" in Properties land on the same key "accountname".
        if (!normalizedKey.startsWith("_persist_"))
        {
          normalizedKey = normalizedKey.replace("_", "");
          if (validate) {
            validatePropertyName(validPropertyNames, normalizedKey.toLowerCase());
          }
        }
        // put replaces any value the Properties passes left under this key. Example: Properties
        // Region=US with URL "Region=EU" leaves region="EU" here, while normalizedProperties still
        // holds the caller's "US".
        connectionProperties.put(normalizedKey, parsedValue);
        rawProperties.put(normalizedKey, parsedValue);
      }
      // Example: runtimeKey set, and the URL and Properties give no rtk or only rtk="" → rtk
      // becomes runtimeKey. With runtimeKey null nothing is added, so an empty rtk is passed on as
      // is.
      if ((runtimeKey != null) && ((connectionProperties.get("rtk") == null) || (connectionProperties.get("rtk").toString().isEmpty()))) {
        connectionProperties.put("rtk", runtimeKey);
      }
      if (configOnly) {
        // Written after the URL settings, so a config: URL forces driverconfigonly to "true" even
        // if the URL also sets DriverConfigOnly=false.
        connectionProperties.put("DriverConfigOnly".toLowerCase(), "true");
      }
      // Receives both maps: the filtered, default-filled connectionProperties and the unfiltered
      // rawProperties, plus the connection string after resolution rather than the raw URL text.
      ProviderConnection providerConnection = ProviderFactory.getInstance().createConnection("JDBC Driver", resolvedConnectionString, connectionProperties, rawProperties);
      // The wrapper is the object returned to the caller; the unwrapped ConnectionBase below is
      // the object being configured.
      TalkdeskConnection talkdeskConnection = new TalkdeskConnection(providerConnection);
      ConnectionBase connectionBase = (ConnectionBase)JdbcUtil.unwrap(talkdeskConnection);
      // The driver instance and the caller's normalized Properties are handed over here; URL
      // settings are not part of normalizedProperties, they reach the connection only through the
      // provider maps.
      connectionBase.initialize(this, normalizedProperties);
      // The stored URL is the original text, with its prefix, any product name and any
      // novalidation: marker still in it.
      connectionBase.setUrl(url);
      // ConnectOnOpen checks the connection now, as Sys_Connect does; a config: URL
      // (DriverConfigOnly) opens without contacting the API.
      if (connectionBase.getSettings().getBoolean("ConnectOnOpen", false) && !connectionBase.getSettings().getBoolean("DriverConfigOnly", false))
      {
        try
        {
          // A failure here closes the wrapper and rethrows to the outer catch, which turns it into
          // a SQLException, so the caller never receives a connection whose test failed.
          ProviderOperationCaller.testConnection(connectionBase.getSettings());
        }
        catch (Exception e)
        {
          // The wrapper has not escaped yet, so closing it here is the only chance to release what
          // createConnection set up for it.
          talkdeskConnection.close();
          throw e;
        }
      }
      // Reached only when ConnectOnOpen is off, the connection is config-only, or the test passed.
      return talkdeskConnection;
    }
    catch (Exception exception)
    {
      // Every exception from the try block, checked or unchecked, is funnelled through this one
      // conversion so connect fails only with SQLException from this point on.
      throw JdbcUtil.toSqlException(exception);
    }
  }
  
  @Override
  public int getMajorVersion()
  {
    // The major version this driver reports is 26, a fixed value.
    return 26;
  }
  
  @Override
  public int getMinorVersion()
  {
    // Together with getMajorVersion this reports version 26.0.
    return 0;
  }
  
  /**
   * Product-prefixed URLs return early with the rows of that product's definitions. Other URLs
   * yield a fixed list of settings, each built from a URL setting when present, else from the
   * caller's Properties under the lowercase name, else from a built-in default. URL keys outside
   * that list are parsed but do not appear in the result.
   */
  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties properties)
    throws SQLException
  {
    // A null Properties is allowed and treated as empty, so every entry then takes its value from
    // the URL or from its default.
    if (properties == null) {
      properties = new Properties();
    }
    String connectionString = "";
    // The extraction here ignores case, but the parse step below tests the prefix with its case
    // intact.
    if ((url.toLowerCase().startsWith("jdbc:cdata:talkdesk:")) && (url.length() > "jdbc:cdata:talkdesk:".length()))
    {
      connectionString = url.substring("jdbc:cdata:talkdesk:".length());
    }
    else if ((url.toLowerCase().startsWith("jdbc:talkdesk:")) && (url.length() > "jdbc:talkdesk:".length()))
    {
      connectionString = url.substring("jdbc:talkdesk:".length());
    }
    else
    {
      // Reached when the URL is exactly a prefix or starts with neither prefix; in the first case
      // connectionString stays empty.
      String lowerUrl = url.toLowerCase();
      for (int j = 1; j < productNames.length; j++) {
        if ((lowerUrl.startsWith(productNames[j] + ":" + "jdbc:talkdesk:")) || (lowerUrl.startsWith(productNames[j] + ":" + "jdbc:cdata:talkdesk:"))) {
          // This path uses only the product's definitions, so neither the caller's Properties nor
          // the settings after the prefix affect the reported values.
          return buildPropertyInfo(ProductRegistry.getPropertyDefinitions(productNames[j]));
        }
      }
    }
    // Stays empty, so that every entry below falls back to Properties or defaults, unless the
    // case-sensitive prefix check passes.
    Hashtable parsedProperties = new Hashtable();
    // The check is case-sensitive: "JDBC:TALKDESK:Region=EU" passes the extraction above but is
    // not parsed here, so Region then shows the Properties value or "US".
    if ((url != null) && ((url.startsWith("jdbc:talkdesk:")) || (url.startsWith("jdbc:cdata:talkdesk:"))))
    {
      try
      {
        // A URL that is exactly the short prefix parses an empty string here.
        parsedProperties = ValueEncoder.parseConnectionString(JdbcUtil.resolveConnectionString(connectionString));
      }
      catch (Exception exception)
      {
        // Parse and resolution failures leave as SQLException, the only checked exception this
        // method declares.
        throw JdbcUtil.toSqlException(exception);
      }
    }
    // Holds one ConnectionProperty per URL setting. Those objects are created with required false
    // and no description or choices; the blocks below fill those fields in when they reuse an
    // entry.
    Hashtable existingProperties = new Hashtable();
    for (Iterator keyIterator = parsedProperties.keySet().iterator(); keyIterator.hasNext();)
    {
      String parsedKey = (String)keyIterator.next();
      // Values are trimmed the same way connect trims them, so the reported value matches what
      // connect would store.
      String parsedValue = ((String)parsedProperties.get(parsedKey)).trim();
      // Keys are stored with spaces removed and lowercased, matching the all-lowercase names every
      // lookup below uses, so a URL setting replaces the entry whatever the case of its key.
      existingProperties.put(parsedKey.replace(" ", "").toLowerCase(), new ConnectionProperty(parsedKey, parsedValue, false, null, null));
    }
    // The order of add calls below is the order of the returned array.
    List propertyList = new ArrayList();
    String propertyName = "";
    String propertyValue = "";
    String propertyDescription = "";
    Object propertyObject = null;
    int propertyIndex = 0;
    String propertyChoices = "";
    // Each block follows one pattern: a display name, a fallback value from Properties under the
    // lowercase key, a fixed description, a comma list of choices and a required flag. A URL
    // setting under the lowercased display name is then reused, otherwise a new entry is made.
    String accountNameName = "AccountName";
    // Properties keys are matched exactly as written here, with no space or underscore removal, so
    // a caller entry "AccountName" is not found and this reports "" unless the URL sets it.
    String accountNameValue = properties.getProperty("accountname", "").toString();
    String accountNameDescription = "Set this to the Talkdesk Account name.";
    // Splitting "" on a comma gives one empty string, and a length of 1 is the test for "no choice
    // list", so this entry reports choices as null.
    String[] accountNameChoices = "".split(",");
    // This and OAuthAccessToken are the two entries reported as required; every other block sets
    // the flag to false.
    boolean accountNameRequired = true;
    String accountNameKey = accountNameName.toLowerCase();
    ConnectionProperty accountNameProperty;
    // Reusing the URL entry keeps its value but replaces its name with the canonical casing, so a
    // URL key "accountName" is reported as "AccountName".
    if (existingProperties.containsKey(accountNameKey))
    {
      accountNameProperty = (ConnectionProperty)existingProperties.get(accountNameKey);
      accountNameProperty.description = accountNameDescription;
      accountNameProperty.name = accountNameName;
      accountNameProperty.required = accountNameRequired;
      accountNameProperty.choices = (accountNameChoices.length == 1 ? null : accountNameChoices);
    }
    else
    {
      // Taken when the URL does not set the name; the value then comes from Properties or the
      // default.
      accountNameProperty = new ConnectionProperty(accountNameName, accountNameValue, accountNameRequired, accountNameDescription, accountNameChoices.length == 1 ? null : accountNameChoices);
    }
    propertyList.add(accountNameProperty);
    String regionName = "Region";
    // Falls back to "US" when neither the URL nor Properties give a region.
    String regionValue = properties.getProperty("region", "US").toString();
    String regionDescription = "Set this to the Region where your service is located.";
    // Six values, so the array is kept as the choice list. Nothing here checks the value against
    // it, so URL "Region=eu" is reported as "eu".
    String[] regionChoices = "US,EU,CA,AU,UK,FedRamp".split(",");
    boolean regionRequired = false;
    String regionKey = regionName.toLowerCase();
    ConnectionProperty regionProperty;
    if (existingProperties.containsKey(regionKey))
    {
      regionProperty = (ConnectionProperty)existingProperties.get(regionKey);
      regionProperty.description = regionDescription;
      regionProperty.name = regionName;
      regionProperty.required = regionRequired;
      regionProperty.choices = (regionChoices.length == 1 ? null : regionChoices);
    }
    else
    {
      regionProperty = new ConnectionProperty(regionName, regionValue, regionRequired, regionDescription, regionChoices.length == 1 ? null : regionChoices);
    }
    propertyList.add(regionProperty);
    String initiateOAuthName = "InitiateOAuth";
    // Defaults to "GETANDREFRESH", one of the three choices listed next.
    String initiateOAuthValue = properties.getProperty("initiateoauth", "GETANDREFRESH").toString();
    String initiateOAuthDescription = "Specifies the process for obtaining or refreshing the OAuth access token, which maintains user access while an authenticated, authorized user is working.";
    String[] initiateOAuthChoices = "OFF,REFRESH,GETANDREFRESH".split(",");
    boolean initiateOAuthRequired = false;
    String initiateOAuthKey = initiateOAuthName.toLowerCase();
    ConnectionProperty initiateOAuthProperty;
    if (existingProperties.containsKey(initiateOAuthKey))
    {
      initiateOAuthProperty = (ConnectionProperty)existingProperties.get(initiateOAuthKey);
      initiateOAuthProperty.description = initiateOAuthDescription;
      initiateOAuthProperty.name = initiateOAuthName;
      initiateOAuthProperty.required = initiateOAuthRequired;
      initiateOAuthProperty.choices = (initiateOAuthChoices.length == 1 ? null : initiateOAuthChoices);
    }
    else
    {
      initiateOAuthProperty = new ConnectionProperty(initiateOAuthName, initiateOAuthValue, initiateOAuthRequired, initiateOAuthDescription, initiateOAuthChoices.length == 1 ? null : initiateOAuthChoices);
    }
    propertyList.add(initiateOAuthProperty);
    String oauthClientIdName = "OAuthClientId";
    // Empty by default and not required, so a tool sees "" when nothing was set.
    String oauthClientIdValue = properties.getProperty("oauthclientid", "").toString();
    String oauthClientIdDescription = "Specifies the client ID (also known as the consumer key) assigned to your custom OAuth application. This ID is required to identify the application to the OAuth authorization server during authentication.";
    String[] oauthClientIdChoices = "".split(",");
    boolean oauthClientIdRequired = false;
    String oauthClientIdKey = oauthClientIdName.toLowerCase();
    ConnectionProperty oauthClientIdProperty;
    if (existingProperties.containsKey(oauthClientIdKey))
    {
      oauthClientIdProperty = (ConnectionProperty)existingProperties.get(oauthClientIdKey);
      oauthClientIdProperty.description = oauthClientIdDescription;
      oauthClientIdProperty.name = oauthClientIdName;
      oauthClientIdProperty.required = oauthClientIdRequired;
      oauthClientIdProperty.choices = (oauthClientIdChoices.length == 1 ? null : oauthClientIdChoices);
    }
    else
    {
      oauthClientIdProperty = new ConnectionProperty(oauthClientIdName, oauthClientIdValue, oauthClientIdRequired, oauthClientIdDescription, oauthClientIdChoices.length == 1 ? null : oauthClientIdChoices);
    }
    propertyList.add(oauthClientIdProperty);
    String oauthClientSecretName = "OAuthClientSecret";
    // Reported back as plain text in the DriverPropertyInfo value, exactly as given in the URL or
    // Properties.
    String oauthClientSecretValue = properties.getProperty("oauthclientsecret", "").toString();
    String oauthClientSecretDescription = "Specifies the client secret assigned to your custom OAuth application. This confidential value is used to authenticate the application to the OAuth authorization server. (Custom OAuth applications only.).";
    String[] oauthClientSecretChoices = "".split(",");
    boolean oauthClientSecretRequired = false;
    String oauthClientSecretKey = oauthClientSecretName.toLowerCase();
    ConnectionProperty oauthClientSecretProperty;
    if (existingProperties.containsKey(oauthClientSecretKey))
    {
      oauthClientSecretProperty = (ConnectionProperty)existingProperties.get(oauthClientSecretKey);
      oauthClientSecretProperty.description = oauthClientSecretDescription;
      oauthClientSecretProperty.name = oauthClientSecretName;
      oauthClientSecretProperty.required = oauthClientSecretRequired;
      oauthClientSecretProperty.choices = (oauthClientSecretChoices.length == 1 ? null : oauthClientSecretChoices);
    }
    else
    {
      oauthClientSecretProperty = new ConnectionProperty(oauthClientSecretName, oauthClientSecretValue, oauthClientSecretRequired, oauthClientSecretDescription, oauthClientSecretChoices.length == 1 ? null : oauthClientSecretChoices);
    }
    propertyList.add(oauthClientSecretProperty);
    String oauthAccessTokenName = "OAuthAccessToken";
    // Reported as required even when the URL supplies it, because the reused entry's required flag
    // is overwritten with true.
    String oauthAccessTokenValue = properties.getProperty("oauthaccesstoken", "").toString();
    String oauthAccessTokenDescription = "Specifies the OAuth access token used to authenticate requests to the data source. This token is issued by the authorization server after a successful OAuth exchange.";
    String[] oauthAccessTokenChoices = "".split(",");
    boolean oauthAccessTokenRequired = true;
    String oauthAccessTokenKey = oauthAccessTokenName.toLowerCase();
    ConnectionProperty oauthAccessTokenProperty;
    if (existingProperties.containsKey(oauthAccessTokenKey))
    {
      oauthAccessTokenProperty = (ConnectionProperty)existingProperties.get(oauthAccessTokenKey);
      oauthAccessTokenProperty.description = oauthAccessTokenDescription;
      oauthAccessTokenProperty.name = oauthAccessTokenName;
      oauthAccessTokenProperty.required = oauthAccessTokenRequired;
      oauthAccessTokenProperty.choices = (oauthAccessTokenChoices.length == 1 ? null : oauthAccessTokenChoices);
    }
    else
    {
      oauthAccessTokenProperty = new ConnectionProperty(oauthAccessTokenName, oauthAccessTokenValue, oauthAccessTokenRequired, oauthAccessTokenDescription, oauthAccessTokenChoices.length == 1 ? null : oauthAccessTokenChoices);
    }
    propertyList.add(oauthAccessTokenProperty);
    String oauthSettingsLocationName = "OAuthSettingsLocation";
    // The %APPDATA% placeholder is passed through as literal text here; the doubled backslashes
    // are Java escapes, so the reported value holds single backslashes.
    String oauthSettingsLocationValue = properties.getProperty("oauthsettingslocation", "%APPDATA%\\ExampleVendor\\Talkdesk Data Provider\\OAuthSettings.txt").toString();
    String oauthSettingsLocationDescription = "Specifies the location of the settings file where OAuth values are saved.";
    String[] oauthSettingsLocationChoices = "".split(",");
    boolean oauthSettingsLocationRequired = false;
    String oauthSettingsLocationKey = oauthSettingsLocationName.toLowerCase();
    ConnectionProperty oauthSettingsLocationProperty;
    if (existingProperties.containsKey(oauthSettingsLocationKey))
    {
      oauthSettingsLocationProperty = (ConnectionProperty)existingProperties.get(oauthSettingsLocationKey);
      oauthSettingsLocationProperty.description = oauthSettingsLocationDescription;
      oauthSettingsLocationProperty.name = oauthSettingsLocationName;
      oauthSettingsLocationProperty.required = oauthSettingsLocationRequired;
      oauthSettingsLocationProperty.choices = (oauthSettingsLocationChoices.length == 1 ? null : oauthSettingsLocationChoices);
    }
    else
    {
      oauthSettingsLocationProperty = new ConnectionProperty(oauthSettingsLocationName, oauthSettingsLocationValue, oauthSettingsLocationRequired, oauthSettingsLocationDescription, oauthSettingsLocationChoices.length == 1 ? null : oauthSettingsLocationChoices);
    }
    propertyList.add(oauthSettingsLocationProperty);
    String scopeName = "Scope";
    // Empty unless given; no choice list is offered.
    String scopeValue = properties.getProperty("scope", "").toString();
    String scopeDescription = "Specifies the scope of the authenticating user's access to the application, to ensure they get appropriate access to data.";
    String[] scopeChoices = "".split(",");
    boolean scopeRequired = false;
    String scopeKey = scopeName.toLowerCase();
    ConnectionProperty scopeProperty;
    if (existingProperties.containsKey(scopeKey))
    {
      scopeProperty = (ConnectionProperty)existingProperties.get(scopeKey);
      scopeProperty.description = scopeDescription;
      scopeProperty.name = scopeName;
      scopeProperty.required = scopeRequired;
      scopeProperty.choices = (scopeChoices.length == 1 ? null : scopeChoices);
    }
    else
    {
      scopeProperty = new ConnectionProperty(scopeName, scopeValue, scopeRequired, scopeDescription, scopeChoices.length == 1 ? null : scopeChoices);
    }
    propertyList.add(scopeProperty);
    String oauthExpiresInName = "OAuthExpiresIn";
    // Defaults to an empty string rather than a number, so a tool sees "" until a value is set.
    String oauthExpiresInValue = properties.getProperty("oauthexpiresin", "").toString();
    String oauthExpiresInDescription = "Specifies the duration in seconds, of an OAuth Access Token's lifetime. The token can be reissued to keep access alive as long as the user keeps working.";
    String[] oauthExpiresInChoices = "".split(",");
    boolean oauthExpiresInRequired = false;
    String oauthExpiresInKey = oauthExpiresInName.toLowerCase();
    ConnectionProperty oauthExpiresInProperty;
    if (existingProperties.containsKey(oauthExpiresInKey))
    {
      oauthExpiresInProperty = (ConnectionProperty)existingProperties.get(oauthExpiresInKey);
      oauthExpiresInProperty.description = oauthExpiresInDescription;
      oauthExpiresInProperty.name = oauthExpiresInName;
      oauthExpiresInProperty.required = oauthExpiresInRequired;
      oauthExpiresInProperty.choices = (oauthExpiresInChoices.length == 1 ? null : oauthExpiresInChoices);
    }
    else
    {
      oauthExpiresInProperty = new ConnectionProperty(oauthExpiresInName, oauthExpiresInValue, oauthExpiresInRequired, oauthExpiresInDescription, oauthExpiresInChoices.length == 1 ? null : oauthExpiresInChoices);
    }
    propertyList.add(oauthExpiresInProperty);
    String oauthTokenTimestampName = "OAuthTokenTimestamp";
    // Reported as the raw text given, with no conversion of the timestamp.
    String oauthTokenTimestampValue = properties.getProperty("oauthtokentimestamp", "").toString();
    String oauthTokenTimestampDescription = "Displays a Unix epoch timestamp in milliseconds that shows how long ago the current access token was created.";
    String[] oauthTokenTimestampChoices = "".split(",");
    boolean oauthTokenTimestampRequired = false;
    String oauthTokenTimestampKey = oauthTokenTimestampName.toLowerCase();
    ConnectionProperty oauthTokenTimestampProperty;
    if (existingProperties.containsKey(oauthTokenTimestampKey))
    {
      oauthTokenTimestampProperty = (ConnectionProperty)existingProperties.get(oauthTokenTimestampKey);
      oauthTokenTimestampProperty.description = oauthTokenTimestampDescription;
      oauthTokenTimestampProperty.name = oauthTokenTimestampName;
      oauthTokenTimestampProperty.required = oauthTokenTimestampRequired;
      oauthTokenTimestampProperty.choices = (oauthTokenTimestampChoices.length == 1 ? null : oauthTokenTimestampChoices);
    }
    else
    {
      oauthTokenTimestampProperty = new ConnectionProperty(oauthTokenTimestampName, oauthTokenTimestampValue, oauthTokenTimestampRequired, oauthTokenTimestampDescription, oauthTokenTimestampChoices.length == 1 ? null : oauthTokenTimestampChoices);
    }
    propertyList.add(oauthTokenTimestampProperty);
    String sslServerCertName = "SSLServerCert";
    // Empty by default; the certificate text is reported as given.
    String sslServerCertValue = properties.getProperty("sslservercert", "").toString();
    String sslServerCertDescription = "Specifies the certificate to be accepted from the server when connecting using TLS/SSL.";
    String[] sslServerCertChoices = "".split(",");
    boolean sslServerCertRequired = false;
    String sslServerCertKey = sslServerCertName.toLowerCase();
    ConnectionProperty sslServerCertProperty;
    if (existingProperties.containsKey(sslServerCertKey))
    {
      sslServerCertProperty = (ConnectionProperty)existingProperties.get(sslServerCertKey);
      sslServerCertProperty.description = sslServerCertDescription;
      sslServerCertProperty.name = sslServerCertName;
      sslServerCertProperty.required = sslServerCertRequired;
      sslServerCertProperty.choices = (sslServerCertChoices.length == 1 ? null : sslServerCertChoices);
    }
    else
    {
      sslServerCertProperty = new ConnectionProperty(sslServerCertName, sslServerCertValue, sslServerCertRequired, sslServerCertDescription, sslServerCertChoices.length == 1 ? null : sslServerCertChoices);
    }
    propertyList.add(sslServerCertProperty);
    String firewallAutoDetectName = "FirewallAutoDetect";
    // The default is the text "False", not a Boolean, and with no choice list a tool gets free
    // text even for this yes/no setting.
    String firewallAutoDetectValue = properties.getProperty("firewallautodetect", "False").toString();
    String firewallAutoDetectDescription = "Specifies whether the provider detects proxy settings from the environment, rather than using the firewall connection properties you specify manually.";
    String[] firewallAutoDetectChoices = "".split(",");
    boolean firewallAutoDetectRequired = false;
    String firewallAutoDetectKey = firewallAutoDetectName.toLowerCase();
    ConnectionProperty firewallAutoDetectProperty;
    if (existingProperties.containsKey(firewallAutoDetectKey))
    {
      firewallAutoDetectProperty = (ConnectionProperty)existingProperties.get(firewallAutoDetectKey);
      firewallAutoDetectProperty.description = firewallAutoDetectDescription;
      firewallAutoDetectProperty.name = firewallAutoDetectName;
      firewallAutoDetectProperty.required = firewallAutoDetectRequired;
      firewallAutoDetectProperty.choices = (firewallAutoDetectChoices.length == 1 ? null : firewallAutoDetectChoices);
    }
    else
    {
      firewallAutoDetectProperty = new ConnectionProperty(firewallAutoDetectName, firewallAutoDetectValue, firewallAutoDetectRequired, firewallAutoDetectDescription, firewallAutoDetectChoices.length == 1 ? null : firewallAutoDetectChoices);
    }
    propertyList.add(firewallAutoDetectProperty);
    String firewallTypeName = "FirewallType";
    String firewallTypeValue = properties.getProperty("firewalltype", "NONE").toString();
    String firewallTypeDescription = "Specifies the protocol the provider uses to tunnel traffic through a proxy-based firewall.";
    // Four choices; the default "NONE" is the first of them.
    String[] firewallTypeChoices = "NONE,TUNNEL,SOCKS4,SOCKS5".split(",");
    boolean firewallTypeRequired = false;
    String firewallTypeKey = firewallTypeName.toLowerCase();
    ConnectionProperty firewallTypeProperty;
    if (existingProperties.containsKey(firewallTypeKey))
    {
      firewallTypeProperty = (ConnectionProperty)existingProperties.get(firewallTypeKey);
      firewallTypeProperty.description = firewallTypeDescription;
      firewallTypeProperty.name = firewallTypeName;
      firewallTypeProperty.required = firewallTypeRequired;
      firewallTypeProperty.choices = (firewallTypeChoices.length == 1 ? null : firewallTypeChoices);
    }
    else
    {
      firewallTypeProperty = new ConnectionProperty(firewallTypeName, firewallTypeValue, firewallTypeRequired, firewallTypeDescription, firewallTypeChoices.length == 1 ? null : firewallTypeChoices);
    }
    propertyList.add(firewallTypeProperty);
    String firewallServerName = "FirewallServer";
    // Empty by default; the host text is reported unchanged.
    String firewallServerValue = properties.getProperty("firewallserver", "").toString();
    String firewallServerDescription = "Identifies the IP address, DNS name, or host name of a proxy used to traverse a firewall and relay user queries to network resources.";
    String[] firewallServerChoices = "".split(",");
    boolean firewallServerRequired = false;
    String firewallServerKey = firewallServerName.toLowerCase();
    ConnectionProperty firewallServerProperty;
    if (existingProperties.containsKey(firewallServerKey))
    {
      firewallServerProperty = (ConnectionProperty)existingProperties.get(firewallServerKey);
      firewallServerProperty.description = firewallServerDescription;
      firewallServerProperty.name = firewallServerName;
      firewallServerProperty.required = firewallServerRequired;
      firewallServerProperty.choices = (firewallServerChoices.length == 1 ? null : firewallServerChoices);
    }
    else
    {
      firewallServerProperty = new ConnectionProperty(firewallServerName, firewallServerValue, firewallServerRequired, firewallServerDescription, firewallServerChoices.length == 1 ? null : firewallServerChoices);
    }
    propertyList.add(firewallServerProperty);
    String firewallPortName = "FirewallPort";
    // Defaults to the text "0"; no number parsing happens here, so any text in the URL is reported
    // as is.
    String firewallPortValue = properties.getProperty("firewallport", "0").toString();
    String firewallPortDescription = "Specifies the TCP port to be used for a proxy-based firewall.";
    String[] firewallPortChoices = "".split(",");
    boolean firewallPortRequired = false;
    String firewallPortKey = firewallPortName.toLowerCase();
    ConnectionProperty firewallPortProperty;
    if (existingProperties.containsKey(firewallPortKey))
    {
      firewallPortProperty = (ConnectionProperty)existingProperties.get(firewallPortKey);
      firewallPortProperty.description = firewallPortDescription;
      firewallPortProperty.name = firewallPortName;
      firewallPortProperty.required = firewallPortRequired;
      firewallPortProperty.choices = (firewallPortChoices.length == 1 ? null : firewallPortChoices);
    }
    else
    {
      firewallPortProperty = new ConnectionProperty(firewallPortName, firewallPortValue, firewallPortRequired, firewallPortDescription, firewallPortChoices.length == 1 ? null : firewallPortChoices);
    }
    propertyList.add(firewallPortProperty);
    String firewallUserName = "FirewallUser";
    // Empty by default, not required.
    String firewallUserValue = properties.getProperty("firewalluser", "").toString();
    String firewallUserDescription = "Identifies the user ID of the account authenticating to a proxy-based firewall.";
    String[] firewallUserChoices = "".split(",");
    boolean firewallUserRequired = false;
    String firewallUserKey = firewallUserName.toLowerCase();
    ConnectionProperty firewallUserProperty;
    if (existingProperties.containsKey(firewallUserKey))
    {
      firewallUserProperty = (ConnectionProperty)existingProperties.get(firewallUserKey);
      firewallUserProperty.description = firewallUserDescription;
      firewallUserProperty.name = firewallUserName;
      firewallUserProperty.required = firewallUserRequired;
      firewallUserProperty.choices = (firewallUserChoices.length == 1 ? null : firewallUserChoices);
    }
    else
    {
      firewallUserProperty = new ConnectionProperty(firewallUserName, firewallUserValue, firewallUserRequired, firewallUserDescription, firewallUserChoices.length == 1 ? null : firewallUserChoices);
    }
    propertyList.add(firewallUserProperty);
    String firewallPasswordName = "FirewallPassword";
    // Reported back as plain text, exactly like the proxy password further down.
    String firewallPasswordValue = properties.getProperty("firewallpassword", "").toString();
    String firewallPasswordDescription = "Specifies the password of the user account authenticating to a proxy-based firewall.";
    String[] firewallPasswordChoices = "".split(",");
    boolean firewallPasswordRequired = false;
    String firewallPasswordKey = firewallPasswordName.toLowerCase();
    ConnectionProperty firewallPasswordProperty;
    if (existingProperties.containsKey(firewallPasswordKey))
    {
      firewallPasswordProperty = (ConnectionProperty)existingProperties.get(firewallPasswordKey);
      firewallPasswordProperty.description = firewallPasswordDescription;
      firewallPasswordProperty.name = firewallPasswordName;
      firewallPasswordProperty.required = firewallPasswordRequired;
      firewallPasswordProperty.choices = (firewallPasswordChoices.length == 1 ? null : firewallPasswordChoices);
    }
    else
    {
      firewallPasswordProperty = new ConnectionProperty(firewallPasswordName, firewallPasswordValue, firewallPasswordRequired, firewallPasswordDescription, firewallPasswordChoices.length == 1 ? null : firewallPasswordChoices);
    }
    propertyList.add(firewallPasswordProperty);
    String proxyAutoDetectName = "ProxyAutoDetect";
    // Defaults to "False" as text, the same form as FirewallAutoDetect.
    String proxyAutoDetectValue = properties.getProperty("proxyautodetect", "False").toString();
    String proxyAutoDetectDescription = "Specifies whether the provider checks your system proxy settings for existing proxy server configurations, rather than using a manually specified proxy server.";
    String[] proxyAutoDetectChoices = "".split(",");
    boolean proxyAutoDetectRequired = false;
    String proxyAutoDetectKey = proxyAutoDetectName.toLowerCase();
    ConnectionProperty proxyAutoDetectProperty;
    if (existingProperties.containsKey(proxyAutoDetectKey))
    {
      proxyAutoDetectProperty = (ConnectionProperty)existingProperties.get(proxyAutoDetectKey);
      proxyAutoDetectProperty.description = proxyAutoDetectDescription;
      proxyAutoDetectProperty.name = proxyAutoDetectName;
      proxyAutoDetectProperty.required = proxyAutoDetectRequired;
      proxyAutoDetectProperty.choices = (proxyAutoDetectChoices.length == 1 ? null : proxyAutoDetectChoices);
    }
    else
    {
      proxyAutoDetectProperty = new ConnectionProperty(proxyAutoDetectName, proxyAutoDetectValue, proxyAutoDetectRequired, proxyAutoDetectDescription, proxyAutoDetectChoices.length == 1 ? null : proxyAutoDetectChoices);
    }
    propertyList.add(proxyAutoDetectProperty);
    String proxyServerName = "ProxyServer";
    // Empty by default; a value set only under the key "ProxyServer" in Properties is not found,
    // because Properties is read with the lowercase key.
    String proxyServerValue = properties.getProperty("proxyserver", "").toString();
    String proxyServerDescription = "Identifies the hostname or IP address of the proxy server through which you want to route HTTP traffic.";
    String[] proxyServerChoices = "".split(",");
    boolean proxyServerRequired = false;
    String proxyServerKey = proxyServerName.toLowerCase();
    ConnectionProperty proxyServerProperty;
    if (existingProperties.containsKey(proxyServerKey))
    {
      proxyServerProperty = (ConnectionProperty)existingProperties.get(proxyServerKey);
      proxyServerProperty.description = proxyServerDescription;
      proxyServerProperty.name = proxyServerName;
      proxyServerProperty.required = proxyServerRequired;
      proxyServerProperty.choices = (proxyServerChoices.length == 1 ? null : proxyServerChoices);
    }
    else
    {
      proxyServerProperty = new ConnectionProperty(proxyServerName, proxyServerValue, proxyServerRequired, proxyServerDescription, proxyServerChoices.length == 1 ? null : proxyServerChoices);
    }
    propertyList.add(proxyServerProperty);
    String proxyPortName = "ProxyPort";
    // Defaults to the text "80".
    String proxyPortValue = properties.getProperty("proxyport", "80").toString();
    String proxyPortDescription = "Identifies the TCP port on your specified proxy server that has been reserved for routing HTTP traffic to and from the client.";
    String[] proxyPortChoices = "".split(",");
    boolean proxyPortRequired = false;
    String proxyPortKey = proxyPortName.toLowerCase();
    ConnectionProperty proxyPortProperty;
    if (existingProperties.containsKey(proxyPortKey))
    {
      proxyPortProperty = (ConnectionProperty)existingProperties.get(proxyPortKey);
      proxyPortProperty.description = proxyPortDescription;
      proxyPortProperty.name = proxyPortName;
      proxyPortProperty.required = proxyPortRequired;
      proxyPortProperty.choices = (proxyPortChoices.length == 1 ? null : proxyPortChoices);
    }
    else
    {
      proxyPortProperty = new ConnectionProperty(proxyPortName, proxyPortValue, proxyPortRequired, proxyPortDescription, proxyPortChoices.length == 1 ? null : proxyPortChoices);
    }
    propertyList.add(proxyPortProperty);
    String proxyAuthSchemeName = "ProxyAuthScheme";
    String proxyAuthSchemeValue = properties.getProperty("proxyauthscheme", "BASIC").toString();
    String proxyAuthSchemeDescription = "Specifies the authentication method the provider uses when authenticating to the proxy server specified in the ProxyServer connection property.";
    // Five choices, with the default "BASIC" first in the list.
    String[] proxyAuthSchemeChoices = "BASIC,DIGEST,NONE,NEGOTIATE,NTLM".split(",");
    boolean proxyAuthSchemeRequired = false;
    String proxyAuthSchemeKey = proxyAuthSchemeName.toLowerCase();
    ConnectionProperty proxyAuthSchemeProperty;
    if (existingProperties.containsKey(proxyAuthSchemeKey))
    {
      proxyAuthSchemeProperty = (ConnectionProperty)existingProperties.get(proxyAuthSchemeKey);
      proxyAuthSchemeProperty.description = proxyAuthSchemeDescription;
      proxyAuthSchemeProperty.name = proxyAuthSchemeName;
      proxyAuthSchemeProperty.required = proxyAuthSchemeRequired;
      proxyAuthSchemeProperty.choices = (proxyAuthSchemeChoices.length == 1 ? null : proxyAuthSchemeChoices);
    }
    else
    {
      proxyAuthSchemeProperty = new ConnectionProperty(proxyAuthSchemeName, proxyAuthSchemeValue, proxyAuthSchemeRequired, proxyAuthSchemeDescription, proxyAuthSchemeChoices.length == 1 ? null : proxyAuthSchemeChoices);
    }
    propertyList.add(proxyAuthSchemeProperty);
    String proxyUserName = "ProxyUser";
    // Empty by default.
    String proxyUserValue = properties.getProperty("proxyuser", "").toString();
    String proxyUserDescription = "Provides the username of a user account registered with the proxy server specified in the ProxyServer connection property.";
    String[] proxyUserChoices = "".split(",");
    boolean proxyUserRequired = false;
    String proxyUserKey = proxyUserName.toLowerCase();
    ConnectionProperty proxyUserProperty;
    if (existingProperties.containsKey(proxyUserKey))
    {
      proxyUserProperty = (ConnectionProperty)existingProperties.get(proxyUserKey);
      proxyUserProperty.description = proxyUserDescription;
      proxyUserProperty.name = proxyUserName;
      proxyUserProperty.required = proxyUserRequired;
      proxyUserProperty.choices = (proxyUserChoices.length == 1 ? null : proxyUserChoices);
    }
    else
    {
      proxyUserProperty = new ConnectionProperty(proxyUserName, proxyUserValue, proxyUserRequired, proxyUserDescription, proxyUserChoices.length == 1 ? null : proxyUserChoices);
    }
    propertyList.add(proxyUserProperty);
    String proxyPasswordName = "ProxyPassword";
    // Reported back as plain text when it is set.
    String proxyPasswordValue = properties.getProperty("proxypassword", "").toString();
    String proxyPasswordDescription = "Specifies the password of the user specified in the ProxyUser connection property.";
    String[] proxyPasswordChoices = "".split(",");
    boolean proxyPasswordRequired = false;
    String proxyPasswordKey = proxyPasswordName.toLowerCase();
    ConnectionProperty proxyPasswordProperty;
    if (existingProperties.containsKey(proxyPasswordKey))
    {
      proxyPasswordProperty = (ConnectionProperty)existingProperties.get(proxyPasswordKey);
      proxyPasswordProperty.description = proxyPasswordDescription;
      proxyPasswordProperty.name = proxyPasswordName;
      proxyPasswordProperty.required = proxyPasswordRequired;
      proxyPasswordProperty.choices = (proxyPasswordChoices.length == 1 ? null : proxyPasswordChoices);
    }
    else
    {
      proxyPasswordProperty = new ConnectionProperty(proxyPasswordName, proxyPasswordValue, proxyPasswordRequired, proxyPasswordDescription, proxyPasswordChoices.length == 1 ? null : proxyPasswordChoices);
    }
    propertyList.add(proxyPasswordProperty);
    String proxySslTypeName = "ProxySSLType";
    String proxySslTypeValue = properties.getProperty("proxyssltype", "AUTO").toString();
    String proxySslTypeDescription = "Specifies the SSL type to use when connecting to the proxy server specified in the ProxyServer connection property.";
    // Four choices; the default "AUTO" is the first entry.
    String[] proxySslTypeChoices = "AUTO,ALWAYS,NEVER,TUNNEL".split(",");
    boolean proxySslTypeRequired = false;
    String proxySslTypeKey = proxySslTypeName.toLowerCase();
    ConnectionProperty proxySslTypeProperty;
    if (existingProperties.containsKey(proxySslTypeKey))
    {
      proxySslTypeProperty = (ConnectionProperty)existingProperties.get(proxySslTypeKey);
      proxySslTypeProperty.description = proxySslTypeDescription;
      proxySslTypeProperty.name = proxySslTypeName;
      proxySslTypeProperty.required = proxySslTypeRequired;
      proxySslTypeProperty.choices = (proxySslTypeChoices.length == 1 ? null : proxySslTypeChoices);
    }
    else
    {
      proxySslTypeProperty = new ConnectionProperty(proxySslTypeName, proxySslTypeValue, proxySslTypeRequired, proxySslTypeDescription, proxySslTypeChoices.length == 1 ? null : proxySslTypeChoices);
    }
    propertyList.add(proxySslTypeProperty);
    String proxyExceptionsName = "ProxyExceptions";
    // The semicolon-separated value is kept as one string; the comma split below concerns only the
    // choice list.
    String proxyExceptionsValue = properties.getProperty("proxyexceptions", "").toString();
    String proxyExceptionsDescription = "Specifies a semicolon-separated list of destination hostnames or IPs that are exempt from connecting through the proxy server set in the ProxyServer connection property.";
    String[] proxyExceptionsChoices = "".split(",");
    boolean proxyExceptionsRequired = false;
    String proxyExceptionsKey = proxyExceptionsName.toLowerCase();
    ConnectionProperty proxyExceptionsProperty;
    if (existingProperties.containsKey(proxyExceptionsKey))
    {
      proxyExceptionsProperty = (ConnectionProperty)existingProperties.get(proxyExceptionsKey);
      proxyExceptionsProperty.description = proxyExceptionsDescription;
      proxyExceptionsProperty.name = proxyExceptionsName;
      proxyExceptionsProperty.required = proxyExceptionsRequired;
      proxyExceptionsProperty.choices = (proxyExceptionsChoices.length == 1 ? null : proxyExceptionsChoices);
    }
    else
    {
      proxyExceptionsProperty = new ConnectionProperty(proxyExceptionsName, proxyExceptionsValue, proxyExceptionsRequired, proxyExceptionsDescription, proxyExceptionsChoices.length == 1 ? null : proxyExceptionsChoices);
    }
    propertyList.add(proxyExceptionsProperty);
    String logfileName = "Logfile";
    // Empty by default, meaning no file path is reported.
    String logfileValue = properties.getProperty("logfile", "").toString();
    String logfileDescription = "Specifies the file path to the log file where the provider records its activities, such as authentication, query execution, and connection details.";
    String[] logfileChoices = "".split(",");
    boolean logfileRequired = false;
    String logfileKey = logfileName.toLowerCase();
    ConnectionProperty logfileProperty;
    if (existingProperties.containsKey(logfileKey))
    {
      logfileProperty = (ConnectionProperty)existingProperties.get(logfileKey);
      logfileProperty.description = logfileDescription;
      logfileProperty.name = logfileName;
      logfileProperty.required = logfileRequired;
      logfileProperty.choices = (logfileChoices.length == 1 ? null : logfileChoices);
    }
    else
    {
      logfileProperty = new ConnectionProperty(logfileName, logfileValue, logfileRequired, logfileDescription, logfileChoices.length == 1 ? null : logfileChoices);
    }
    propertyList.add(logfileProperty);
    String verbosityName = "Verbosity";
    // Defaults to "1". The 1 to 5 range in the description is not enforced here, so "9" from the
    // URL is reported unchanged.
    String verbosityValue = properties.getProperty("verbosity", "1").toString();
    String verbosityDescription = "Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.";
    String[] verbosityChoices = "".split(",");
    boolean verbosityRequired = false;
    String verbosityKey = verbosityName.toLowerCase();
    ConnectionProperty verbosityProperty;
    if (existingProperties.containsKey(verbosityKey))
    {
      verbosityProperty = (ConnectionProperty)existingProperties.get(verbosityKey);
      verbosityProperty.description = verbosityDescription;
      verbosityProperty.name = verbosityName;
      verbosityProperty.required = verbosityRequired;
      verbosityProperty.choices = (verbosityChoices.length == 1 ? null : verbosityChoices);
    }
    else
    {
      verbosityProperty = new ConnectionProperty(verbosityName, verbosityValue, verbosityRequired, verbosityDescription, verbosityChoices.length == 1 ? null : verbosityChoices);
    }
    propertyList.add(verbosityProperty);
    String logModulesName = "LogModules";
    // Empty by default; the semicolon list is kept as a single string.
    String logModulesValue = properties.getProperty("logmodules", "").toString();
    String logModulesDescription = "Specifies the core modules to include in the log file. Use a semicolon-separated list of module names. By default, all modules are logged.";
    String[] logModulesChoices = "".split(",");
    boolean logModulesRequired = false;
    String logModulesKey = logModulesName.toLowerCase();
    ConnectionProperty logModulesProperty;
    if (existingProperties.containsKey(logModulesKey))
    {
      logModulesProperty = (ConnectionProperty)existingProperties.get(logModulesKey);
      logModulesProperty.description = logModulesDescription;
      logModulesProperty.name = logModulesName;
      logModulesProperty.required = logModulesRequired;
      logModulesProperty.choices = (logModulesChoices.length == 1 ? null : logModulesChoices);
    }
    else
    {
      logModulesProperty = new ConnectionProperty(logModulesName, logModulesValue, logModulesRequired, logModulesDescription, logModulesChoices.length == 1 ? null : logModulesChoices);
    }
    propertyList.add(logModulesProperty);
    String maxLogFileSizeName = "MaxLogFileSize";
    // Defaults to the text "100MB", unit included; no size parsing happens here.
    String maxLogFileSizeValue = properties.getProperty("maxlogfilesize", "100MB").toString();
    String maxLogFileSizeDescription = "Specifies the maximum size of a single log file in bytes. For example, '10 MB'. When the file reaches the limit, the provider creates a new log file with the date and time appended to the name.";
    String[] maxLogFileSizeChoices = "".split(",");
    boolean maxLogFileSizeRequired = false;
    String maxLogFileSizeKey = maxLogFileSizeName.toLowerCase();
    ConnectionProperty maxLogFileSizeProperty;
    if (existingProperties.containsKey(maxLogFileSizeKey))
    {
      maxLogFileSizeProperty = (ConnectionProperty)existingProperties.get(maxLogFileSizeKey);
      maxLogFileSizeProperty.description = maxLogFileSizeDescription;
      maxLogFileSizeProperty.name = maxLogFileSizeName;
      maxLogFileSizeProperty.required = maxLogFileSizeRequired;
      maxLogFileSizeProperty.choices = (maxLogFileSizeChoices.length == 1 ? null : maxLogFileSizeChoices);
    }
    else
    {
      maxLogFileSizeProperty = new ConnectionProperty(maxLogFileSizeName, maxLogFileSizeValue, maxLogFileSizeRequired, maxLogFileSizeDescription, maxLogFileSizeChoices.length == 1 ? null : maxLogFileSizeChoices);
    }
    propertyList.add(maxLogFileSizeProperty);
    String maxLogFileCountName = "MaxLogFileCount";
    // Defaults to the text "-1", passed through without interpretation.
    String maxLogFileCountValue = properties.getProperty("maxlogfilecount", "-1").toString();
    String maxLogFileCountDescription = "Specifies the maximum number of log files the provider retains. When the limit is reached, the oldest log file is deleted to make space for a new one.";
    String[] maxLogFileCountChoices = "".split(",");
    boolean maxLogFileCountRequired = false;
    String maxLogFileCountKey = maxLogFileCountName.toLowerCase();
    ConnectionProperty maxLogFileCountProperty;
    if (existingProperties.containsKey(maxLogFileCountKey))
    {
      maxLogFileCountProperty = (ConnectionProperty)existingProperties.get(maxLogFileCountKey);
      maxLogFileCountProperty.description = maxLogFileCountDescription;
      maxLogFileCountProperty.name = maxLogFileCountName;
      maxLogFileCountProperty.required = maxLogFileCountRequired;
      maxLogFileCountProperty.choices = (maxLogFileCountChoices.length == 1 ? null : maxLogFileCountChoices);
    }
    else
    {
      maxLogFileCountProperty = new ConnectionProperty(maxLogFileCountName, maxLogFileCountValue, maxLogFileCountRequired, maxLogFileCountDescription, maxLogFileCountChoices.length == 1 ? null : maxLogFileCountChoices);
    }
    propertyList.add(maxLogFileCountProperty);
    String locationName = "Location";
    // Same placeholder handling as OAuthSettingsLocation: %APPDATA% and the path segments are
    // reported literally.
    String locationValue = properties.getProperty("location", "%APPDATA%\\ExampleVendor\\Talkdesk Data Provider\\Schema").toString();
    String locationDescription = "Specifies the location of a directory containing schema files that define tables, views, and stored procedures. Depending on your service's requirements, this may be expressed as either an absolute path or a relative path.";
    String[] locationChoices = "".split(",");
    boolean locationRequired = false;
    String locationKey = locationName.toLowerCase();
    ConnectionProperty locationProperty;
    if (existingProperties.containsKey(locationKey))
    {
      locationProperty = (ConnectionProperty)existingProperties.get(locationKey);
      locationProperty.description = locationDescription;
      locationProperty.name = locationName;
      locationProperty.required = locationRequired;
      locationProperty.choices = (locationChoices.length == 1 ? null : locationChoices);
    }
    else
    {
      locationProperty = new ConnectionProperty(locationName, locationValue, locationRequired, locationDescription, locationChoices.length == 1 ? null : locationChoices);
    }
    propertyList.add(locationProperty);
    String browsableSchemasName = "BrowsableSchemas";
    // The comma list in the value is not split; only the empty choices string below is, which
    // gives no choice list.
    String browsableSchemasValue = properties.getProperty("browsableschemas", "").toString();
    String browsableSchemasDescription = "Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .";
    String[] browsableSchemasChoices = "".split(",");
    boolean browsableSchemasRequired = false;
    String browsableSchemasKey = browsableSchemasName.toLowerCase();
    ConnectionProperty browsableSchemasProperty;
    if (existingProperties.containsKey(browsableSchemasKey))
    {
      browsableSchemasProperty = (ConnectionProperty)existingProperties.get(browsableSchemasKey);
      browsableSchemasProperty.description = browsableSchemasDescription;
      browsableSchemasProperty.name = browsableSchemasName;
      browsableSchemasProperty.required = browsableSchemasRequired;
      browsableSchemasProperty.choices = (browsableSchemasChoices.length == 1 ? null : browsableSchemasChoices);
    }
    else
    {
      browsableSchemasProperty = new ConnectionProperty(browsableSchemasName, browsableSchemasValue, browsableSchemasRequired, browsableSchemasDescription, browsableSchemasChoices.length == 1 ? null : browsableSchemasChoices);
    }
    propertyList.add(browsableSchemasProperty);
    String tablesName = "Tables";
    // Empty by default; a URL "Tables=A,B" is reported as the single value "A,B".
    String tablesValue = properties.getProperty("tables", "").toString();
    String tablesDescription = "Specifies the list of tables you want reported in the metadata, instead of retrieving all the available tables from the data source. For example, Tables=TableA,TableB,TableC.";
    String[] tablesChoices = "".split(",");
    boolean tablesRequired = false;
    String tablesKey = tablesName.toLowerCase();
    ConnectionProperty tablesProperty;
    if (existingProperties.containsKey(tablesKey))
    {
      tablesProperty = (ConnectionProperty)existingProperties.get(tablesKey);
      tablesProperty.description = tablesDescription;
      tablesProperty.name = tablesName;
      tablesProperty.required = tablesRequired;
      tablesProperty.choices = (tablesChoices.length == 1 ? null : tablesChoices);
    }
    else
    {
      tablesProperty = new ConnectionProperty(tablesName, tablesValue, tablesRequired, tablesDescription, tablesChoices.length == 1 ? null : tablesChoices);
    }
    propertyList.add(tablesProperty);
    String viewsName = "Views";
    // Handled exactly like Tables: the comma list stays one string value.
    String viewsValue = properties.getProperty("views", "").toString();
    String viewsDescription = "Specifies the list of views you want reported in the metadata, instead of retrieving all the available views from the data source. For example, Views=ViewA,ViewB,ViewC.";
    String[] viewsChoices = "".split(",");
    boolean viewsRequired = false;
    String viewsKey = viewsName.toLowerCase();
    ConnectionProperty viewsProperty;
    if (existingProperties.containsKey(viewsKey))
    {
      viewsProperty = (ConnectionProperty)existingProperties.get(viewsKey);
      viewsProperty.description = viewsDescription;
      viewsProperty.name = viewsName;
      viewsProperty.required = viewsRequired;
      viewsProperty.choices = (viewsChoices.length == 1 ? null : viewsChoices);
    }
    else
    {
      viewsProperty = new ConnectionProperty(viewsName, viewsValue, viewsRequired, viewsDescription, viewsChoices.length == 1 ? null : viewsChoices);
    }
    propertyList.add(viewsProperty);
    String autoCacheName = "AutoCache";
    // Defaults to "False" as text.
    String autoCacheValue = properties.getProperty("autocache", "False").toString();
    String autoCacheDescription = "Specifies whether the content of tables targeted by SELECT queries is automatically cached to the specified cache database.";
    String[] autoCacheChoices = "".split(",");
    boolean autoCacheRequired = false;
    String autoCacheKey = autoCacheName.toLowerCase();
    ConnectionProperty autoCacheProperty;
    if (existingProperties.containsKey(autoCacheKey))
    {
      autoCacheProperty = (ConnectionProperty)existingProperties.get(autoCacheKey);
      autoCacheProperty.description = autoCacheDescription;
      autoCacheProperty.name = autoCacheName;
      autoCacheProperty.required = autoCacheRequired;
      autoCacheProperty.choices = (autoCacheChoices.length == 1 ? null : autoCacheChoices);
    }
    else
    {
      autoCacheProperty = new ConnectionProperty(autoCacheName, autoCacheValue, autoCacheRequired, autoCacheDescription, autoCacheChoices.length == 1 ? null : autoCacheChoices);
    }
    propertyList.add(autoCacheProperty);
    String cacheDriverName = "CacheDriver";
    // Empty by default; the class name is reported as given.
    String cacheDriverValue = properties.getProperty("cachedriver", "").toString();
    String cacheDriverDescription = "The driver class of a JDBC driver. The specified driver is used to connect to the target database for all caching operations.";
    String[] cacheDriverChoices = "".split(",");
    boolean cacheDriverRequired = false;
    String cacheDriverKey = cacheDriverName.toLowerCase();
    ConnectionProperty cacheDriverProperty;
    if (existingProperties.containsKey(cacheDriverKey))
    {
      cacheDriverProperty = (ConnectionProperty)existingProperties.get(cacheDriverKey);
      cacheDriverProperty.description = cacheDriverDescription;
      cacheDriverProperty.name = cacheDriverName;
      cacheDriverProperty.required = cacheDriverRequired;
      cacheDriverProperty.choices = (cacheDriverChoices.length == 1 ? null : cacheDriverChoices);
    }
    else
    {
      cacheDriverProperty = new ConnectionProperty(cacheDriverName, cacheDriverValue, cacheDriverRequired, cacheDriverDescription, cacheDriverChoices.length == 1 ? null : cacheDriverChoices);
    }
    propertyList.add(cacheDriverProperty);
    String cacheConnectionName = "CacheConnection";
    // Empty by default; a nested connection string in the value is not parsed here.
    String cacheConnectionValue = properties.getProperty("cacheconnection", "").toString();
    String cacheConnectionDescription = "Specifies the connection string for the specified cache database.";
    String[] cacheConnectionChoices = "".split(",");
    boolean cacheConnectionRequired = false;
    String cacheConnectionKey = cacheConnectionName.toLowerCase();
    ConnectionProperty cacheConnectionProperty;
    if (existingProperties.containsKey(cacheConnectionKey))
    {
      cacheConnectionProperty = (ConnectionProperty)existingProperties.get(cacheConnectionKey);
      cacheConnectionProperty.description = cacheConnectionDescription;
      cacheConnectionProperty.name = cacheConnectionName;
      cacheConnectionProperty.required = cacheConnectionRequired;
      cacheConnectionProperty.choices = (cacheConnectionChoices.length == 1 ? null : cacheConnectionChoices);
    }
    else
    {
      cacheConnectionProperty = new ConnectionProperty(cacheConnectionName, cacheConnectionValue, cacheConnectionRequired, cacheConnectionDescription, cacheConnectionChoices.length == 1 ? null : cacheConnectionChoices);
    }
    propertyList.add(cacheConnectionProperty);
    String cacheLocationName = "CacheLocation";
    // The default path is reported literally, placeholder included.
    String cacheLocationValue = properties.getProperty("cachelocation", "%APPDATA%\\ExampleVendor\\Talkdesk Data Provider").toString();
    String cacheLocationDescription = "Specifies the path to the cache when caching to a file.";
    String[] cacheLocationChoices = "".split(",");
    boolean cacheLocationRequired = false;
    String cacheLocationKey = cacheLocationName.toLowerCase();
    ConnectionProperty cacheLocationProperty;
    if (existingProperties.containsKey(cacheLocationKey))
    {
      cacheLocationProperty = (ConnectionProperty)existingProperties.get(cacheLocationKey);
      cacheLocationProperty.description = cacheLocationDescription;
      cacheLocationProperty.name = cacheLocationName;
      cacheLocationProperty.required = cacheLocationRequired;
      cacheLocationProperty.choices = (cacheLocationChoices.length == 1 ? null : cacheLocationChoices);
    }
    else
    {
      cacheLocationProperty = new ConnectionProperty(cacheLocationName, cacheLocationValue, cacheLocationRequired, cacheLocationDescription, cacheLocationChoices.length == 1 ? null : cacheLocationChoices);
    }
    propertyList.add(cacheLocationProperty);
    String cacheToleranceName = "CacheTolerance";
    // Defaults to the text "600"; the description ties it to AutoCache, but no such check is made
    // here.
    String cacheToleranceValue = properties.getProperty("cachetolerance", "600").toString();
    String cacheToleranceDescription = "Notes the tolerance, in seconds, for stale data in the specified cache database. Requires AutoCache to be set to True.";
    String[] cacheToleranceChoices = "".split(",");
    boolean cacheToleranceRequired = false;
    String cacheToleranceKey = cacheToleranceName.toLowerCase();
    ConnectionProperty cacheToleranceProperty;
    if (existingProperties.containsKey(cacheToleranceKey))
    {
      cacheToleranceProperty = (ConnectionProperty)existingProperties.get(cacheToleranceKey);
      cacheToleranceProperty.description = cacheToleranceDescription;
      cacheToleranceProperty.name = cacheToleranceName;
      cacheToleranceProperty.required = cacheToleranceRequired;
      cacheToleranceProperty.choices = (cacheToleranceChoices.length == 1 ? null : cacheToleranceChoices);
    }
    else
    {
      cacheToleranceProperty = new ConnectionProperty(cacheToleranceName, cacheToleranceValue, cacheToleranceRequired, cacheToleranceDescription, cacheToleranceChoices.length == 1 ? null : cacheToleranceChoices);
    }
    propertyList.add(cacheToleranceProperty);
    String offlineName = "Offline";
    // Defaults to "False" as text.
    String offlineValue = properties.getProperty("offline", "False").toString();
    String offlineDescription = "Gets the data from the specified cache database instead of live Talkdesk data.";
    String[] offlineChoices = "".split(",");
    boolean offlineRequired = false;
    String offlineKey = offlineName.toLowerCase();
    ConnectionProperty offlineProperty;
    if (existingProperties.containsKey(offlineKey))
    {
      offlineProperty = (ConnectionProperty)existingProperties.get(offlineKey);
      offlineProperty.description = offlineDescription;
      offlineProperty.name = offlineName;
      offlineProperty.required = offlineRequired;
      offlineProperty.choices = (offlineChoices.length == 1 ? null : offlineChoices);
    }
    else
    {
      offlineProperty = new ConnectionProperty(offlineName, offlineValue, offlineRequired, offlineDescription, offlineChoices.length == 1 ? null : offlineChoices);
    }
    propertyList.add(offlineProperty);
    String cacheMetadataName = "CacheMetadata";
    // Defaults to "False" as text.
    String cacheMetadataValue = properties.getProperty("cachemetadata", "False").toString();
    String cacheMetadataDescription = "Determines whether the provider caches table metadata to a file-based cache database.";
    String[] cacheMetadataChoices = "".split(",");
    boolean cacheMetadataRequired = false;
    String cacheMetadataKey = cacheMetadataName.toLowerCase();
    ConnectionProperty cacheMetadataProperty;
    if (existingProperties.containsKey(cacheMetadataKey))
    {
      cacheMetadataProperty = (ConnectionProperty)existingProperties.get(cacheMetadataKey);
      cacheMetadataProperty.description = cacheMetadataDescription;
      cacheMetadataProperty.name = cacheMetadataName;
      cacheMetadataProperty.required = cacheMetadataRequired;
      cacheMetadataProperty.choices = (cacheMetadataChoices.length == 1 ? null : cacheMetadataChoices);
    }
    else
    {
      cacheMetadataProperty = new ConnectionProperty(cacheMetadataName, cacheMetadataValue, cacheMetadataRequired, cacheMetadataDescription, cacheMetadataChoices.length == 1 ? null : cacheMetadataChoices);
    }
    propertyList.add(cacheMetadataProperty);
    String maxBatchReportJobsName = "MaxBatchReportJobs";
    // Defaults to the text "5".
    String maxBatchReportJobsValue = properties.getProperty("maxbatchreportjobs", "5").toString();
    String maxBatchReportJobsDescription = "Specifies how many report jobs Talkdesk creates at a time when a report query spans more than 31 days.";
    String[] maxBatchReportJobsChoices = "".split(",");
    boolean maxBatchReportJobsRequired = false;
    String maxBatchReportJobsKey = maxBatchReportJobsName.toLowerCase();
    ConnectionProperty maxBatchReportJobsProperty;
    if (existingProperties.containsKey(maxBatchReportJobsKey))
    {
      maxBatchReportJobsProperty = (ConnectionProperty)existingProperties.get(maxBatchReportJobsKey);
      maxBatchReportJobsProperty.description = maxBatchReportJobsDescription;
      maxBatchReportJobsProperty.name = maxBatchReportJobsName;
      maxBatchReportJobsProperty.required = maxBatchReportJobsRequired;
      maxBatchReportJobsProperty.choices = (maxBatchReportJobsChoices.length == 1 ? null : maxBatchReportJobsChoices);
    }
    else
    {
      maxBatchReportJobsProperty = new ConnectionProperty(maxBatchReportJobsName, maxBatchReportJobsValue, maxBatchReportJobsRequired, maxBatchReportJobsDescription, maxBatchReportJobsChoices.length == 1 ? null : maxBatchReportJobsChoices);
    }
    propertyList.add(maxBatchReportJobsProperty);
    String reportPollingIntervalName = "ReportPollingInterval";
    // Defaults to the text "5".
    String reportPollingIntervalValue = properties.getProperty("reportpollinginterval", "5").toString();
    String reportPollingIntervalDescription = "Specifies the number of seconds the provider waits between status checks of a Talkdesk report job while waiting for the report to finish generating.";
    String[] reportPollingIntervalChoices = "".split(",");
    boolean reportPollingIntervalRequired = false;
    String reportPollingIntervalKey = reportPollingIntervalName.toLowerCase();
    ConnectionProperty reportPollingIntervalProperty;
    if (existingProperties.containsKey(reportPollingIntervalKey))
    {
      reportPollingIntervalProperty = (ConnectionProperty)existingProperties.get(reportPollingIntervalKey);
      reportPollingIntervalProperty.description = reportPollingIntervalDescription;
      reportPollingIntervalProperty.name = reportPollingIntervalName;
      reportPollingIntervalProperty.required = reportPollingIntervalRequired;
      reportPollingIntervalProperty.choices = (reportPollingIntervalChoices.length == 1 ? null : reportPollingIntervalChoices);
    }
    else
    {
      reportPollingIntervalProperty = new ConnectionProperty(reportPollingIntervalName, reportPollingIntervalValue, reportPollingIntervalRequired, reportPollingIntervalDescription, reportPollingIntervalChoices.length == 1 ? null : reportPollingIntervalChoices);
    }
    propertyList.add(reportPollingIntervalProperty);
    String reportQueryTimeoutName = "ReportQueryTimeout";
    // Defaults to "-1", which the description gives as the no-timeout value.
    String reportQueryTimeoutValue = properties.getProperty("reportquerytimeout", "-1").toString();
    String reportQueryTimeoutDescription = "The maximum number of seconds a report query may run before it times out, or -1 to run with no timeout.";
    String[] reportQueryTimeoutChoices = "".split(",");
    boolean reportQueryTimeoutRequired = false;
    String reportQueryTimeoutKey = reportQueryTimeoutName.toLowerCase();
    ConnectionProperty reportQueryTimeoutProperty;
    if (existingProperties.containsKey(reportQueryTimeoutKey))
    {
      reportQueryTimeoutProperty = (ConnectionProperty)existingProperties.get(reportQueryTimeoutKey);
      reportQueryTimeoutProperty.description = reportQueryTimeoutDescription;
      reportQueryTimeoutProperty.name = reportQueryTimeoutName;
      reportQueryTimeoutProperty.required = reportQueryTimeoutRequired;
      reportQueryTimeoutProperty.choices = (reportQueryTimeoutChoices.length == 1 ? null : reportQueryTimeoutChoices);
    }
    else
    {
      reportQueryTimeoutProperty = new ConnectionProperty(reportQueryTimeoutName, reportQueryTimeoutValue, reportQueryTimeoutRequired, reportQueryTimeoutDescription, reportQueryTimeoutChoices.length == 1 ? null : reportQueryTimeoutChoices);
    }
    propertyList.add(reportQueryTimeoutProperty);
    String connectionLifeTimeName = "ConnectionLifeTime";
    // The display name mixes cases, but its lowercase form "connectionlifetime" is both the key
    // read from Properties and a name in connect's valid set.
    String connectionLifeTimeValue = properties.getProperty("connectionlifetime", "0").toString();
    String connectionLifeTimeDescription = "Specifies the maximum lifetime of a connection in seconds. When the specified time elapses, the provider closes the connection.";
    String[] connectionLifeTimeChoices = "".split(",");
    boolean connectionLifeTimeRequired = false;
    String connectionLifeTimeKey = connectionLifeTimeName.toLowerCase();
    ConnectionProperty connectionLifeTimeProperty;
    if (existingProperties.containsKey(connectionLifeTimeKey))
    {
      connectionLifeTimeProperty = (ConnectionProperty)existingProperties.get(connectionLifeTimeKey);
      connectionLifeTimeProperty.description = connectionLifeTimeDescription;
      connectionLifeTimeProperty.name = connectionLifeTimeName;
      connectionLifeTimeProperty.required = connectionLifeTimeRequired;
      connectionLifeTimeProperty.choices = (connectionLifeTimeChoices.length == 1 ? null : connectionLifeTimeChoices);
    }
    else
    {
      connectionLifeTimeProperty = new ConnectionProperty(connectionLifeTimeName, connectionLifeTimeValue, connectionLifeTimeRequired, connectionLifeTimeDescription, connectionLifeTimeChoices.length == 1 ? null : connectionLifeTimeChoices);
    }
    propertyList.add(connectionLifeTimeProperty);
    String connectOnOpenName = "ConnectOnOpen";
    // Defaults to "False". connect reads the same setting through the connection's settings to
    // decide whether to test the connection before returning it.
    String connectOnOpenValue = properties.getProperty("connectonopen", "False").toString();
    String connectOnOpenDescription = "Specifies whether the provider establishes a connection to Talkdesk immediately upon opening the connection. Set ConnectOnOpen to True if immediate connectivity verification is necessary.";
    String[] connectOnOpenChoices = "".split(",");
    boolean connectOnOpenRequired = false;
    String connectOnOpenKey = connectOnOpenName.toLowerCase();
    ConnectionProperty connectOnOpenProperty;
    if (existingProperties.containsKey(connectOnOpenKey))
    {
      connectOnOpenProperty = (ConnectionProperty)existingProperties.get(connectOnOpenKey);
      connectOnOpenProperty.description = connectOnOpenDescription;
      connectOnOpenProperty.name = connectOnOpenName;
      connectOnOpenProperty.required = connectOnOpenRequired;
      connectOnOpenProperty.choices = (connectOnOpenChoices.length == 1 ? null : connectOnOpenChoices);
    }
    else
    {
      connectOnOpenProperty = new ConnectionProperty(connectOnOpenName, connectOnOpenValue, connectOnOpenRequired, connectOnOpenDescription, connectOnOpenChoices.length == 1 ? null : connectOnOpenChoices);
    }
    propertyList.add(connectOnOpenProperty);
    String maxRowsName = "MaxRows";
    // Defaults to the text "-1", passed through as is.
    String maxRowsValue = properties.getProperty("maxrows", "-1").toString();
    String maxRowsDescription = "Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.";
    String[] maxRowsChoices = "".split(",");
    boolean maxRowsRequired = false;
    String maxRowsKey = maxRowsName.toLowerCase();
    ConnectionProperty maxRowsProperty;
    if (existingProperties.containsKey(maxRowsKey))
    {
      maxRowsProperty = (ConnectionProperty)existingProperties.get(maxRowsKey);
      maxRowsProperty.description = maxRowsDescription;
      maxRowsProperty.name = maxRowsName;
      maxRowsProperty.required = maxRowsRequired;
      maxRowsProperty.choices = (maxRowsChoices.length == 1 ? null : maxRowsChoices);
    }
    else
    {
      maxRowsProperty = new ConnectionProperty(maxRowsName, maxRowsValue, maxRowsRequired, maxRowsDescription, maxRowsChoices.length == 1 ? null : maxRowsChoices);
    }
    propertyList.add(maxRowsProperty);
    String otherName = "Other";
    // Empty by default; the value is reported as one string.
    String otherValue = properties.getProperty("other", "").toString();
    String otherDescription = "Specifies advanced connection properties for specialized scenarios. Use this property only under the guidance of our Support team to address specific issues.";
    String[] otherChoices = "".split(",");
    boolean otherRequired = false;
    String otherKey = otherName.toLowerCase();
    ConnectionProperty otherProperty;
    if (existingProperties.containsKey(otherKey))
    {
      otherProperty = (ConnectionProperty)existingProperties.get(otherKey);
      otherProperty.description = otherDescription;
      otherProperty.name = otherName;
      otherProperty.required = otherRequired;
      otherProperty.choices = (otherChoices.length == 1 ? null : otherChoices);
    }
    else
    {
      otherProperty = new ConnectionProperty(otherName, otherValue, otherRequired, otherDescription, otherChoices.length == 1 ? null : otherChoices);
    }
    propertyList.add(otherProperty);
    String poolIdleTimeoutName = "PoolIdleTimeout";
    // Defaults to the text "60".
    String poolIdleTimeoutValue = properties.getProperty("poolidletimeout", "60").toString();
    String poolIdleTimeoutDescription = "Specifies the maximum idle time, in seconds, that a connection can remain in the pool before being closed.  Requires UseConnectionPooling=True.";
    String[] poolIdleTimeoutChoices = "".split(",");
    boolean poolIdleTimeoutRequired = false;
    String poolIdleTimeoutKey = poolIdleTimeoutName.toLowerCase();
    ConnectionProperty poolIdleTimeoutProperty;
    if (existingProperties.containsKey(poolIdleTimeoutKey))
    {
      poolIdleTimeoutProperty = (ConnectionProperty)existingProperties.get(poolIdleTimeoutKey);
      poolIdleTimeoutProperty.description = poolIdleTimeoutDescription;
      poolIdleTimeoutProperty.name = poolIdleTimeoutName;
      poolIdleTimeoutProperty.required = poolIdleTimeoutRequired;
      poolIdleTimeoutProperty.choices = (poolIdleTimeoutChoices.length == 1 ? null : poolIdleTimeoutChoices);
    }
    else
    {
      poolIdleTimeoutProperty = new ConnectionProperty(poolIdleTimeoutName, poolIdleTimeoutValue, poolIdleTimeoutRequired, poolIdleTimeoutDescription, poolIdleTimeoutChoices.length == 1 ? null : poolIdleTimeoutChoices);
    }
    propertyList.add(poolIdleTimeoutProperty);
    String poolMaxSizeName = "PoolMaxSize";
    // Defaults to the text "100".
    String poolMaxSizeValue = properties.getProperty("poolmaxsize", "100").toString();
    String poolMaxSizeDescription = "Specifies the maximum number of connections allowed in the connection pool.";
    String[] poolMaxSizeChoices = "".split(",");
    boolean poolMaxSizeRequired = false;
    String poolMaxSizeKey = poolMaxSizeName.toLowerCase();
    ConnectionProperty poolMaxSizeProperty;
    if (existingProperties.containsKey(poolMaxSizeKey))
    {
      poolMaxSizeProperty = (ConnectionProperty)existingProperties.get(poolMaxSizeKey);
      poolMaxSizeProperty.description = poolMaxSizeDescription;
      poolMaxSizeProperty.name = poolMaxSizeName;
      poolMaxSizeProperty.required = poolMaxSizeRequired;
      poolMaxSizeProperty.choices = (poolMaxSizeChoices.length == 1 ? null : poolMaxSizeChoices);
    }
    else
    {
      poolMaxSizeProperty = new ConnectionProperty(poolMaxSizeName, poolMaxSizeValue, poolMaxSizeRequired, poolMaxSizeDescription, poolMaxSizeChoices.length == 1 ? null : poolMaxSizeChoices);
    }
    propertyList.add(poolMaxSizeProperty);
    String poolMinSizeName = "PoolMinSize";
    // Defaults to the text "1"; nothing here compares it with PoolMaxSize.
    String poolMinSizeValue = properties.getProperty("poolminsize", "1").toString();
    String poolMinSizeDescription = "Specifies the minimum number of connections to be maintained in the connection pool at all times.";
    String[] poolMinSizeChoices = "".split(",");
    boolean poolMinSizeRequired = false;
    String poolMinSizeKey = poolMinSizeName.toLowerCase();
    ConnectionProperty poolMinSizeProperty;
    if (existingProperties.containsKey(poolMinSizeKey))
    {
      poolMinSizeProperty = (ConnectionProperty)existingProperties.get(poolMinSizeKey);
      poolMinSizeProperty.description = poolMinSizeDescription;
      poolMinSizeProperty.name = poolMinSizeName;
      poolMinSizeProperty.required = poolMinSizeRequired;
      poolMinSizeProperty.choices = (poolMinSizeChoices.length == 1 ? null : poolMinSizeChoices);
    }
    else
    {
      poolMinSizeProperty = new ConnectionProperty(poolMinSizeName, poolMinSizeValue, poolMinSizeRequired, poolMinSizeDescription, poolMinSizeChoices.length == 1 ? null : poolMinSizeChoices);
    }
    propertyList.add(poolMinSizeProperty);
    String poolWaitTimeName = "PoolWaitTime";
    // Defaults to the text "60".
    String poolWaitTimeValue = properties.getProperty("poolwaittime", "60").toString();
    String poolWaitTimeDescription = "Specifies the maximum number of seconds a connection request waits for an available connection in the pool. If the wait exceeds this time, an error is returned.";
    String[] poolWaitTimeChoices = "".split(",");
    boolean poolWaitTimeRequired = false;
    String poolWaitTimeKey = poolWaitTimeName.toLowerCase();
    ConnectionProperty poolWaitTimeProperty;
    if (existingProperties.containsKey(poolWaitTimeKey))
    {
      poolWaitTimeProperty = (ConnectionProperty)existingProperties.get(poolWaitTimeKey);
      poolWaitTimeProperty.description = poolWaitTimeDescription;
      poolWaitTimeProperty.name = poolWaitTimeName;
      poolWaitTimeProperty.required = poolWaitTimeRequired;
      poolWaitTimeProperty.choices = (poolWaitTimeChoices.length == 1 ? null : poolWaitTimeChoices);
    }
    else
    {
      poolWaitTimeProperty = new ConnectionProperty(poolWaitTimeName, poolWaitTimeValue, poolWaitTimeRequired, poolWaitTimeDescription, poolWaitTimeChoices.length == 1 ? null : poolWaitTimeChoices);
    }
    propertyList.add(poolWaitTimeProperty);
    String pseudoColumnsName = "PseudoColumns";
    // Empty by default; the value is reported as one string.
    String pseudoColumnsValue = properties.getProperty("pseudocolumns", "").toString();
    String pseudoColumnsDescription = "Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.";
    String[] pseudoColumnsChoices = "".split(",");
    boolean pseudoColumnsRequired = false;
    String pseudoColumnsKey = pseudoColumnsName.toLowerCase();
    ConnectionProperty pseudoColumnsProperty;
    if (existingProperties.containsKey(pseudoColumnsKey))
    {
      pseudoColumnsProperty = (ConnectionProperty)existingProperties.get(pseudoColumnsKey);
      pseudoColumnsProperty.description = pseudoColumnsDescription;
      pseudoColumnsProperty.name = pseudoColumnsName;
      pseudoColumnsProperty.required = pseudoColumnsRequired;
      pseudoColumnsProperty.choices = (pseudoColumnsChoices.length == 1 ? null : pseudoColumnsChoices);
    }
    else
    {
      pseudoColumnsProperty = new ConnectionProperty(pseudoColumnsName, pseudoColumnsValue, pseudoColumnsRequired, pseudoColumnsDescription, pseudoColumnsChoices.length == 1 ? null : pseudoColumnsChoices);
    }
    propertyList.add(pseudoColumnsProperty);
    String rtkName = "RTK";
    // Only the URL and Properties are consulted; unlike connect, the static runtimeKey is never
    // used here, so it is not shown as the value.
    String rtkValue = properties.getProperty("rtk", "").toString();
    String rtkDescription = "Specifies the runtime key for licensing the provider. If unset or invalid, the provider defaults to the standard licensing method. This property is only required in environments where the standard licensing method is unsupported or requires a runtime key.";
    String[] rtkChoices = "".split(",");
    boolean rtkRequired = false;
    String rtkKey = rtkName.toLowerCase();
    ConnectionProperty rtkProperty;
    if (existingProperties.containsKey(rtkKey))
    {
      rtkProperty = (ConnectionProperty)existingProperties.get(rtkKey);
      rtkProperty.description = rtkDescription;
      rtkProperty.name = rtkName;
      rtkProperty.required = rtkRequired;
      rtkProperty.choices = (rtkChoices.length == 1 ? null : rtkChoices);
    }
    else
    {
      rtkProperty = new ConnectionProperty(rtkName, rtkValue, rtkRequired, rtkDescription, rtkChoices.length == 1 ? null : rtkChoices);
    }
    propertyList.add(rtkProperty);
    String timeoutName = "Timeout";
    // Defaults to the text "60".
    String timeoutValue = properties.getProperty("timeout", "60").toString();
    String timeoutDescription = "Specifies the maximum time, in seconds, that the provider waits for a server response before throwing a timeout error.";
    String[] timeoutChoices = "".split(",");
    boolean timeoutRequired = false;
    String timeoutKey = timeoutName.toLowerCase();
    ConnectionProperty timeoutProperty;
    if (existingProperties.containsKey(timeoutKey))
    {
      timeoutProperty = (ConnectionProperty)existingProperties.get(timeoutKey);
      timeoutProperty.description = timeoutDescription;
      timeoutProperty.name = timeoutName;
      timeoutProperty.required = timeoutRequired;
      timeoutProperty.choices = (timeoutChoices.length == 1 ? null : timeoutChoices);
    }
    else
    {
      timeoutProperty = new ConnectionProperty(timeoutName, timeoutValue, timeoutRequired, timeoutDescription, timeoutChoices.length == 1 ? null : timeoutChoices);
    }
    propertyList.add(timeoutProperty);
    String useConnectionPoolingName = "UseConnectionPooling";
    // Defaults to "False" as text.
    String useConnectionPoolingValue = properties.getProperty("useconnectionpooling", "False").toString();
    String useConnectionPoolingDescription = "Enables the connection pooling feature, which allows the provider to reuse existing connections instead of creating new ones for each request.";
    String[] useConnectionPoolingChoices = "".split(",");
    boolean useConnectionPoolingRequired = false;
    String useConnectionPoolingKey = useConnectionPoolingName.toLowerCase();
    ConnectionProperty useConnectionPoolingProperty;
    if (existingProperties.containsKey(useConnectionPoolingKey))
    {
      useConnectionPoolingProperty = (ConnectionProperty)existingProperties.get(useConnectionPoolingKey);
      useConnectionPoolingProperty.description = useConnectionPoolingDescription;
      useConnectionPoolingProperty.name = useConnectionPoolingName;
      useConnectionPoolingProperty.required = useConnectionPoolingRequired;
      useConnectionPoolingProperty.choices = (useConnectionPoolingChoices.length == 1 ? null : useConnectionPoolingChoices);
    }
    else
    {
      useConnectionPoolingProperty = new ConnectionProperty(useConnectionPoolingName, useConnectionPoolingValue, useConnectionPoolingRequired, useConnectionPoolingDescription, useConnectionPoolingChoices.length == 1 ? null : useConnectionPoolingChoices);
    }
    propertyList.add(useConnectionPoolingProperty);
    String userDefinedViewsName = "UserDefinedViews";
    // Empty by default; the file path is reported as given.
    String userDefinedViewsValue = properties.getProperty("userdefinedviews", "").toString();
    String userDefinedViewsDescription = "Specifies a filepath to a JSON configuration file that defines custom views. The provider automatically detects and uses the views specified in this file.";
    String[] userDefinedViewsChoices = "".split(",");
    boolean userDefinedViewsRequired = false;
    String userDefinedViewsKey = userDefinedViewsName.toLowerCase();
    ConnectionProperty userDefinedViewsProperty;
    if (existingProperties.containsKey(userDefinedViewsKey))
    {
      userDefinedViewsProperty = (ConnectionProperty)existingProperties.get(userDefinedViewsKey);
      userDefinedViewsProperty.description = userDefinedViewsDescription;
      userDefinedViewsProperty.name = userDefinedViewsName;
      userDefinedViewsProperty.required = userDefinedViewsRequired;
      userDefinedViewsProperty.choices = (userDefinedViewsChoices.length == 1 ? null : userDefinedViewsChoices);
    }
    else
    {
      userDefinedViewsProperty = new ConnectionProperty(userDefinedViewsName, userDefinedViewsValue, userDefinedViewsRequired, userDefinedViewsDescription, userDefinedViewsChoices.length == 1 ? null : userDefinedViewsChoices);
    }
    propertyList.add(userDefinedViewsProperty);
    // Converts the collected entries into DriverPropertyInfo objects, keeping their order.
    ArrayList infoList = new ArrayList();
    for (int index = 0; index < propertyList.size(); index++)
    {
      ConnectionProperty property = (ConnectionProperty)propertyList.get(index);
      String displayName = property.name;
      // A property whose name is "user" or "password" in any case gets a trailing space added to
      // its reported name, while the value, flag, description and choices are passed through
      // unchanged.
      if (displayName.equalsIgnoreCase("user")) {
        displayName = displayName + " ";
      } else if (displayName.equalsIgnoreCase("password")) {
        displayName = displayName + " ";
      }
      infoList.add(createPropertyInfo(displayName, property.value, property.required, property.description, property.choices));
    }
    // Passing a zero-length array lets toArray allocate an array of the right size and type.
    return (DriverPropertyInfo[])infoList.toArray(new DriverPropertyInfo[0]);
  }
  
  /**
   * Builds one DriverPropertyInfo per definitions row, read with next() as a forward cursor. The
   * columns used are 0 for the name, 3 for the value, 4 for the comma choice list, 5 for the
   * description and 6 for the required flag.
   */
  private DriverPropertyInfo[] buildPropertyInfo(PropertyDefinitions definitions)
  {
    List infoList = new ArrayList();
    while (definitions.next())
    {
      String choices = definitions.get(4);
      // Example: column 4 "A,B" gives choices ["A","B"], a single "A" with no comma gives null,
      // and column 6 "TRUE" counts as required because the comparison ignores case.
      infoList.add(createPropertyInfo(definitions.get(0), definitions.get(3), definitions.get(6).equalsIgnoreCase("true"), definitions.get(5), choices.indexOf(",") > -1 ? choices.split(",") : null));
    }
    // The pre-sized array is filled in place and returned.
    return (DriverPropertyInfo[])infoList.toArray(new DriverPropertyInfo[infoList.size()]);
  }
  
  /**
   * Copies one setting from the normalized caller Properties into the provider map. The value is
   * kept as an object for the CustomizedLog key and for InputStream values, converted with
   * toString when present, and replaced by defaultValue when absent. A null defaultValue means an
   * absent setting is simply skipped.
   */
  private static void copyProperty(Hashtable target, String name, Properties properties, String key, String defaultValue)
  {
    Object value = properties.get(key);
    // For this key the value goes in untouched and only when the caller set it; no string
    // conversion and no default are applied.
    if (StringUtil.isSame("CustomizedLog", key))
    {
      if (properties.containsKey(key)) {
        target.put(key, value);
      }
    }
    else if ((value instanceof InputStream)) {
      target.put(key, value);
    } else if (properties.containsKey(key)) {
      // A present key always has a non-null value, since Properties rejects null values, so
      // toString is safe to call here.
      target.put(key, value.toString());
    } else if (defaultValue != null) {
      // Reached only when the key is absent; the map never receives a null, which Hashtable would
      // reject.
      target.put(key, defaultValue);
    }
  }
  
  /**
   * Used only for product URLs, to move every caller setting into the provider map. It keeps
   * streams as objects and turns any other value into its string form.
   */
  private static void putProperty(Hashtable target, String key, Object value)
  {
    if ((value instanceof InputStream)) {
      target.put(key, value);
    } else {
      target.put(key, value.toString());
    }
  }
  
  /**
   * Fills a DriverPropertyInfo from the given parts; the value is converted only when it is
   * non-null, so a null value stays null.
   */
  private DriverPropertyInfo createPropertyInfo(String name, String value, boolean required, String description, String[] choices)
  {
    DriverPropertyInfo propertyInfo = new DriverPropertyInfo(name, null);
    propertyInfo.value = (value != null ? value.toString() : null);
    propertyInfo.required = required;
    propertyInfo.description = description;
    propertyInfo.choices = choices;
    return propertyInfo;
  }
  
  @Override
  public boolean jdbcCompliant()
  {
    // Reports that this driver does not claim full JDBC compliance, as the java.sql.Driver
    // contract asks when a driver has not passed the compliance tests.
    return false;
  }
  
  @Override
  public Logger getParentLogger()
    throws SQLFeatureNotSupportedException
  {
    // Each call throws UnsupportedOperationException, so callers get no parent logger from this
    // driver.
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
  /**
   * A mutable holder used only inside getPropertyInfo. Its fields are public so that an entry
   * built from a URL setting can later get its canonical name, description, required flag and
   * choices written in place. Being a non-static inner class, each instance also keeps a reference
   * to the driver that created it.
   */
  class ConnectionProperty
  {
    public String name;
    public String value;
    public boolean required;
    public String description;
    public String[] choices;
    
    /**
     * Stores the arguments as given; null description and choices are allowed and are replaced
     * later when getPropertyInfo reuses the entry.
     */
    public ConnectionProperty(String name, String value, boolean required, String description, String[] choices)
    {
      this.name = name;
      this.value = value;
      this.required = required;
      this.description = description;
      this.choices = choices;
    }
  }
}
