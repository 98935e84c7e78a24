package EldaVan;

/**
 * Owns one Ssh instance and forwards each of its events to an optional SshEventSink. With no sink,
 * events are dropped.
 */
public class SshClient implements SshListener
{
  private Ssh _ssh = null;
  private SshListener _listener = null;

  /**
   * Creates a new Ssh component
   */
  public SshClient()
  {
    // A null listener means events are discarded. A null component key makes the Ssh use this
    // client as its key.
    this(null);
  }

  /**
   * Creates a new Ssh component using the supplied listener for
   * SSH events.
   */
  public SshClient(SshListener listener)
  {
    this(listener, null);
  }

  /**
   * Creates a new Ssh component using the supplied listener for
   * SSH events and setting the component key to the given Object.
   */
  public SshClient(SshListener listener, Object componentKey)
  {
    // The listener is stored before the Ssh is built, so forwarding already works once the Ssh
    // holds this client.
    _listener = listener;

    // An ApiException from any setter is swallowed, and the defaults after the failing call are
    // then not applied.
    try
    {
      // Initialize the base component:
      _ssh = new Ssh(this, (componentKey == null ? this : componentKey));

      // Set config settings:
      _ssh.initializing = true;
      _ssh.setDebug(false);
      _ssh.setTimeout(0);
      _ssh.setRetryCount(2);
      _ssh.setCompressionAlgorithms("none,zlib");
      _ssh.setCipherAlgorithms("aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com," +
                               "aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
      _ssh.setMacAlgorithms("");

      // Set public property default values:
      _ssh.setUsername("");
      _ssh.setPort(22);
      _ssh.setPassword("");
      _ssh.setAuthType(0);
    }
    catch (ApiException caughtException) {}

    // Initialization done:
    _ssh.initializing = false;
  }

  /**
   * Runs one command and returns runCommand's result. ApiException is rethrown unchecked as
   * WrappedApiException, so callers need no throws clause.
   */
  public String execute(String commandText)
  {
    try
    {
      return this._ssh.runCommand(commandText);
    }
    catch (ApiException caughtException)
    {
      throw new WrappedApiException(caughtException);
    }
  }

  /**
   * Event handler for Ssh notice
   */
  @Override
  public void onNotice(int indexOfValue, String value)
  {
    // Every handler forwards its arguments unchanged, and only when a sink was supplied.
    if (this._listener != null)
      _listener.onNotice(indexOfValue, value);
  }

  /**
   * Event handler for Ssh warning
   */
  @Override
  public void onWarning(int indexOfValue, String value)
  {
    if (this._listener != null)
      _listener.onWarning(indexOfValue, value);
  }

/**
   * Event handler for Ssh error
   */
   @Override
   public void onError(int indexOfValue, String value)
   {
      if (this._listener != null)
            _listener.onError(indexOfValue, value);
   }

  /**
   * Event handle for Ssh detail
   */
  @Override
  public void onDetail(int indexOfValue, String messageType, String value)
  {
    if (this._listener != null)
      _listener.onDetail(indexOfValue, messageType, value);
  }

  /**
   * Event handler for Ssh list
   */
    @Override
    public void onList(String[] value)
    {
      if (this._listener != null)
            _listener.onList(value);
    }

/**
   * Event handler for Ssh entry
   */
    @Override
    public void onEntry(String messageType, String value, String messageClass, String[] value2,  boolean isSet)
    {
      if (this._listener != null)
            _listener.onEntry(messageType, value, messageClass, value2, isSet);
    }

  /**
   * Event handler for Ssh data
   */
  @Override
  public void onData(byte[] value, String messageType, String messageClass, String value2, String value3, String value4, boolean[] value5)
  {
    if (this._listener != null)
      _listener.onData(value, messageType, messageClass, value2, value3, value4, value5);
  }

  /**
   * Event handler for Ssh text
   */
  @Override
  public void onText(String value)
  {
    if (this._listener != null)
      _listener.onText(value);
  }

  @Override
  public void onBytes(byte[] value)
  {
    if (this._listener != null)
      _listener.onBytes(value);
  }

  @Override
  public void onRawBytes(byte[] value)
  {
    if (this._listener != null)
      _listener.onRawBytes(value);
  }
}
