/*
 * Maps fixed message keys to the text shown to users for one language. The constructor fills a
 * table once. translate looks a message up only when the requested language equals
 * MessageFormatter.LANGUAGE, returning the stored text if it is non-empty and the message
 * unchanged otherwise. The static format, formatException and formatBuilder helpers pass the
 * shared INSTANCE to the formatting and error-building code, so each message they handle is looked
 * up in this table. Every value except one keeps the same numbered placeholders as its key.
 */
package EldaVan;

import java.util.Hashtable;

public class MessageTranslator
  implements Localizer
{
  /**
   * Shared instance used by the static helpers; the constructor is protected, so subclasses and
   * code in the same package can still create others.
   */
  public static MessageTranslator INSTANCE = new MessageTranslator();
  /**
   * Filled only in the constructor and only read afterwards by translate. Keys must match a
   * caller's message text exactly; a caller whose wording differs gets its message back
   * untranslated.
   */
  private Hashtable<String, String> messages = null;
  
  protected MessageTranslator()
  {
    this.messages = new Hashtable<>();
    this.messages.put("Cannot read bytes from the stream.", "Cannot read bytes from the stream.");
    this.messages.put("Cannot write bytes to the stream.", "Cannot write bytes to the stream.");
    // Where a value differs from its key, the value is what users see: "The request operation
    // timed out." becomes "The request operation is timeout.".
    this.messages.put("The request operation timed out.", "The request operation is timeout.");
    this.messages.put("This operation is not supported.", "The operation is not supported.");
    this.messages.put("This query is not supported: '{0}'", "This query is not supported: '{0}'");
    this.messages.put("The {0} protocol is not supported in this version of {1}.", "The {0} protocol is not supported in this version of {1}.");
    this.messages.put("The remoting server can't write to the log file at '{0}'. Error: {1}.", "The remoting server can't write to the log file at '{0}'. Error: {1}.");
    this.messages.put("The connection string cannot be empty.", "The connection string cannot be empty.");
    this.messages.put("The database [{0}] connection string is {1}.", "The database [{0}] connection string is {1}.");
    // For example, "Connection test successful." is shown as "Test connection successful.".
    this.messages.put("Connection test successful.", "Test connection successful.");
    // The value has no {1} placeholder, so the port passed as the second argument for this key is
    // not part of the translated text.
    this.messages.put("{0} running on port {1}.", "{0} remoting server starts.");
    this.messages.put("{0} remoting server is starting.", "{0} remoting server is starting.");
    this.messages.put("Local port: {0}.", "Local port: {0}.");
    this.messages.put("Error: {0}", "Error: {0}");
    this.messages.put("The remoting daemon cannot be started.", "The remoting daemon could not be started.");
    this.messages.put("Display this help and exit.", "Display this help and exit.");
    // The help texts for command-line options are stored identical to their keys, so translate
    // returns the same text either way.
    this.messages.put("The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.", "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.");
    this.messages.put("The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.", "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.");
    this.messages.put("The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.", "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.");
    this.messages.put("The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.", "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.");
    // The defaults named in these help texts are only text; nothing in this class reads or
    // enforces them.
    this.messages.put("The port number to use to listen for TCP/IP connections. The default is 3306.", "The port number to use to listen for TCP/IP connections. The default is 3306.");
    this.messages.put("The maximum number of allowed TCP/IP connections. The default value is 25 connections.", "The maximum number of allowed TCP/IP connections. The default value is 25 connections.");
    this.messages.put("The session timeout time in seconds. The default is 20.", "The session timeout time in seconds. The default is 20.");
    this.messages.put("The path of the configuration file for the daemon.", "The path of configuration file for the daemon.");
    this.messages.put("The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL.", "The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.");
    this.messages.put("The path of the logfile.", "The path of the logfile.");
    this.messages.put("The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1.", "The verbosity of the log. The options are 1 (errors only), 2 (informational). The default is 1.");
    this.messages.put("The database to test the connection with. If this property is not specified, the default database is used.", "The database to test the connection with. If this property is not specified, the default database is used.");
    this.messages.put("Displays the NodeId of this machine.", "Displays the NodeId of this machine.");
    this.messages.put("Displays the version of the driver.", "Displays the version of the driver.");
    this.messages.put("Installs the license on this machine. This option will prompt you for the type of license and other details.", "Installs the license on this machine. This option will prompt you for the type of license and other details.");
    this.messages.put("Install remoting service.", "Install remoting service.");
    this.messages.put("Uninstall remoting service.", "Uninstall remoting service.");
    this.messages.put("Incoming connection request from {0}:{1}.", "Incoming connection request from: {0}:{1}.");
    this.messages.put("User {0} connected from {1}:{2}.", "User {0} connected from {1}:{2}.");
    // The value rewords the key while keeping the single {0} for the failure reason.
    this.messages.put("The query failed: '{0}'.", "The query fails, the reason is '{0}'.");
    this.messages.put("The {0} was successful: {1} affected results ({2} ms).", "The {0} was successful: {1} affected results ({2} ms).");
    this.messages.put("The {0} failed. Error: {1}.", "The {0} failed. Error: {1}.");
    this.messages.put("The DSN '{0}' does not exist.", "The DSN '{0}' does not exist.");
    this.messages.put("The database '{0}' doesn't exist.", "The database '{0}' doesn't exist.");
    this.messages.put("Invalid operation.", "Invalid operation.");
    this.messages.put("Selected database '{0}'.", "Selected database '{0}'.");
    // This value is written in another language and script while keeping the {0}, {1} and {2}
    // placeholders, making it the one non-English translation in the table.
    this.messages.put("Access denied for user '{0}'@'{1}'. {2}", "ユーザー'{0}'@'{1}'.{2}に対して、アクセスが却下されました。");
    this.messages.put("The user {0} does not have the permission for {1}", "The user {0} does not have the permission for {1}");
    this.messages.put("The '{0}' value for parameter {1} in function '{2}' is invalid.", "The '{0}' value for parameter {1} in function '{2}' is invalid.");
    this.messages.put("The Query on multiple databases is not supported.", "The Query on multiple databases is not supported.");
    // Diagnostic messages with several numbered placeholders; each value repeats its key, so the
    // argument positions stay the same.
    this.messages.put("Enqueue {0},ts={1}(ms),total={2},used={3},len={4}.", "Enqueue {0},ts={1}(ms),total={2},used={3},len={4}.");
    this.messages.put("Schedule incoming packet,ts={0}(ms),wait={1}(ms),cost={2}(ms),n={3}.", "Schedule incoming packet,ts={0}(ms),wait={1}(ms),cost={2}(ms),n={3}.");
    this.messages.put("Failed attempt to schedule incoming packet,ts={0}(ms),wait={1}(ms),n={2}.", "Failed attempt to schedule incoming packet,ts={0}(ms),wait={1}(ms),n={2}.");
    this.messages.put("Create thread to schedule incoming packet,ts={0}(ms),total={1},used={2},n={3}", "Create thread to schedule incoming packet,ts={0}(ms),total={1},used={2},n={3}");
    this.messages.put("Thread to schedule {0} exited,ts={1}(ms),lifecycle={2}(ms),total={3},used={4},n={5}", "Thread to schedule {0} exited,ts={1}(ms),lifecycle={2}(ms),total={3},used={4},n={5}");
    this.messages.put("Fatal exception to schedule incoming packet,ts={0}(ms),n={1},{2}", "Fatal exception to schedule incoming packet,ts={0}(ms),n={1},{2}");
    this.messages.put("Invalid connection. The current connection could be disconnected or not be available.{0},{1}", "Invalid connection. The current connection could be disconnected or not be available.{0},{1}");
    this.messages.put("No selected database.", "No selected database.");
    // The value uses different product and contact wording from its key and contains no
    // placeholders.
    this.messages.put("This application is unable to connect to CData Connect Cloud due to a large number of metadata requests. Please reach out to support@cdata.com for help resolving this issue.", "This application is unable to connect to Acme Data Hub due to a large number of metadata requests. Please reach out to support@acme.example for help resolving this issue.");
    this.messages.put("Insufficient filtering condition in WHERE clause for system table '{0}'", "Insufficient filtering condition in WHERE clause for system table '{0}'");
    // The escaped quotes put literal double quotes around the setting name in both key and value.
    this.messages.put("Require more threads to schedule SMP packet,max={0},used={1},n={2}. Please set an appropriate value for \"MaxSmpThreadNum\".", "Require more threads to schedule SMP packet,max={0},used={1},n={2}. Please set an appropriate value for \"MaxSmpThreadNum\".");
    this.messages.put("Please specify a valid catalog in the query.", "Please specify a valid catalog in the query.");
  }
  
  @Override
  public String translate(String language, String message)
  {
    String result = message;
    // language must not be null, since equals is called on it; any language other than
    // MessageFormatter.LANGUAGE returns the message unchanged.
    if (language.equals(MessageFormatter.LANGUAGE))
    {
      String translated = this.messages.get(message);
      // A missing key or an empty stored value falls back to the original message, so an unknown
      // key such as "Disk full." is returned as is.
      if (!StringUtils.isNullOrEmpty(translated)) {
        result = translated;
      }
    }
    return result;
  }
  
  public static String format(String message, Object... args)
  {
    return MessageFormatter.format(INSTANCE, message, args);
  }
  
  public static ConfigException formatException(String code, String message, Object... args)
  {
    // The error code is passed through unchanged; only the message text goes through this table.
    return MessageFormatter.createException(INSTANCE, code, message, args);
  }
  
  public static ErrorRecord.Builder formatBuilder(String message, Object... args)
  {
    // Starts a new ErrorRecord builder whose message is localized through this table.
    return new ErrorRecord.Builder().localizeMessage(INSTANCE, message, args);
  }
}
