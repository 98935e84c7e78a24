/*
 * Relays every parser event callback to an optional delegate listener, and drops the event when no
 * delegate is set. Construction builds a private DocumentParser and configures it. That parser
 * reports its events back to this object, so events travel from the parser to this forwarder and
 * then to the delegate. Attribute lookups go straight to that parser, and any ApiException it
 * raises is rewrapped.
 */
package EldaVan;

public class CallbackForwarder
  implements ParserEventListener
{
  /**
   * Assigned once in the three-argument constructor and never reassigned afterwards; getAttribute
   * reads through it.
   */
  private DocumentParser parser = null;
  /**
   * May be null. Each callback checks it before forwarding, so a forwarder without a delegate
   * silently drops every event.
   */
  private ParserEventListener listener = null;
  
  public CallbackForwarder()
  {
    // Passes no delegate, so the parser is still built and configured, but all of its events stop
    // here.
    this(null);
  }
  
  public CallbackForwarder(ParserEventListener listener)
  {
    // A null handler makes the parser use this forwarder as its handler as well as its event
    // target.
    this(listener, null);
  }
  
  public CallbackForwarder(ParserEventListener listener, Object handler)
  {
    this.listener = listener;
    try
    {
      // The forwarder is always the parser's event target. The second argument is the caller's
      // handler, or this forwarder when none is given.
      parser = new DocumentParser(this, handler == null ? this : handler);
      // The flag is raised before the setter calls below and lowered afterwards, so the parser can
      // tell setup-time changes from later ones.
      parser.configuring = true;
      parser.setValidating(false);
      parser.setMode(0);
      parser.setVersion(21);
      parser.setStrict(false);
      // The setters run in this order. If one throws ApiException, the remaining setters are
      // skipped and the exception is discarded.
      parser.setLevel(3);
    }
    catch (ApiException ignored) {}
    // Runs whether or not the setup threw, so the flag is lowered once construction finishes.
    parser.configuring = false;
  }
  
  /**
   * Returns whatever the parser holds for the name. An ApiException from the parser reaches the
   * caller as a WrappedApiException built around the original.
   */
  public String getAttribute(String name)
  {
    try
    {
      return parser.getAttribute(name);
    }
    catch (ApiException ex)
    {
      throw new WrappedApiException(ex);
    }
  }
  
  /**
   * This callback, like every one below, passes its arguments to the delegate as the same
   * references. Arrays are not copied, so changes the delegate makes to them are visible to the
   * caller.
   */
  @Override
  public void onTypeSignature(String typeName, String signature, String group, String[] containers)
  {
    if (listener != null) {
      listener.onTypeSignature(typeName, signature, group, containers);
    }
  }
  
  @Override
  public void onSchema(String schema)
  {
    if (listener != null) {
      listener.onSchema(schema);
    }
  }
  
  @Override
  public void onStatus(String status)
  {
    if (listener != null) {
      listener.onStatus(status);
    }
  }
  
  @Override
  public void onEntry(String key, int port, String identifier, String pattern)
  {
    if (listener != null) {
      listener.onEntry(key, port, identifier, pattern);
    }
  }
  
  @Override
  public void onEntryKey(String host, int port, String key)
  {
    if (listener != null) {
      listener.onEntryKey(host, port, key);
    }
  }
  
  @Override
  public void onRowRange(String command, String host, int port, int timeout, String id)
  {
    if (listener != null) {
      listener.onRowRange(command, host, port, timeout, id);
    }
  }
  
  @Override
  public void onParameter(String position, int status, String type)
  {
    if (listener != null) {
      listener.onParameter(position, status, type);
    }
  }
  
  @Override
  public void onIndexColumns(String indexName, String identifier, boolean view, int[] delims, String[] dashes)
  {
    if (listener != null) {
      listener.onIndexColumns(indexName, identifier, view, delims, dashes);
    }
  }
  
  @Override
  public void onLongRecord(String schema, String mode, long timeout, boolean errorOnTimeout, String[] addresses, int[] ports, String[] login)
  {
    if (listener != null) {
      listener.onLongRecord(schema, mode, timeout, errorOnTimeout, addresses, ports, login);
    }
  }
  
  @Override
  public void onGroupFooter(String virtualHost, String name, boolean status, String[] result, int[] start, String[] end)
  {
    if (listener != null) {
      listener.onGroupFooter(virtualHost, name, status, result, start, end);
    }
  }
  
  @Override
  public void onGroupHeader(String virtualHost, String name, boolean status, String[] result, int[] start, String[] end)
  {
    if (listener != null) {
      listener.onGroupHeader(virtualHost, name, status, result, start, end);
    }
  }
  
  @Override
  public void onExtendedRecord(String schema, String mode, long timeout, boolean errorOnTimeout, boolean stopOnError, boolean letterCase, String[] addresses, int[] ports, String[] login)
  {
    if (listener != null) {
      listener.onExtendedRecord(schema, mode, timeout, errorOnTimeout, stopOnError, letterCase, addresses, ports, login);
    }
  }
  
  @Override
  public void onViewDefinition(String schema, String mode, String login, boolean escapeHtml, int[] ports, String[] addresses)
  {
    if (listener != null) {
      listener.onViewDefinition(schema, mode, login, escapeHtml, ports, addresses);
    }
  }
  
  @Override
  public void onColumnSet(String schema, String mode, boolean escapeHtml, int[] ports, String[] addresses)
  {
    if (listener != null) {
      listener.onColumnSet(schema, mode, escapeHtml, ports, addresses);
    }
  }
  
  @Override
  public void onSummary(String schema, String typeName, String mode, int[] types, String[] addresses, String[] certificate, String[] errorsAndWarnings)
  {
    if (listener != null) {
      listener.onSummary(schema, typeName, mode, types, addresses, certificate, errorsAndWarnings);
    }
  }
  
  @Override
  public void onPair(String value, String status)
  {
    if (listener != null) {
      listener.onPair(value, status);
    }
  }
  
  @Override
  public void onCounted(String commitVersion, String label, int count)
  {
    if (listener != null) {
      listener.onCounted(commitVersion, label, count);
    }
  }
  
  /**
   * The byte array is handed on as is, so a delegate that keeps it shares the same array with the
   * caller.
   */
  @Override
  public void onTimedBlob(String level, String schema, int identifier, long errorOnTimeout, byte[] login)
  {
    if (listener != null) {
      listener.onTimedBlob(level, schema, identifier, errorOnTimeout, login);
    }
  }
  
  @Override
  public void onFullRecord(String conditionName, String schema, int conditionId, String level, String schemaName, String[] conditionTypes, String[] severities, boolean[] resolveProperties)
  {
    if (listener != null) {
      listener.onFullRecord(conditionName, schema, conditionId, level, schemaName, conditionTypes, severities, resolveProperties);
    }
  }
  
  @Override
  public void onForeignKey(String schema, String table, String level, boolean stopOnError, int[] errorPoints, String[] ErrorPattern)
  {
    if (listener != null) {
      listener.onForeignKey(schema, table, level, stopOnError, errorPoints, ErrorPattern);
    }
  }
  
  @Override
  public void onPrimaryKey(String schema, String table, boolean resolveProperties, int[] severities, String[] level)
  {
    if (listener != null) {
      listener.onPrimaryKey(schema, table, resolveProperties, severities, level);
    }
  }
  
  @Override
  public void onRoutineSignature(String schema, String mode, String stringData, boolean idFromName, String[] returnAndArgTypes, String[] returnAndArgNames, int[] returnAndArgLengths, String[] returnAndArgFlags)
  {
    if (listener != null) {
      listener.onRoutineSignature(schema, mode, stringData, idFromName, returnAndArgTypes, returnAndArgNames, returnAndArgLengths, returnAndArgFlags);
    }
  }
  
  @Override
  public void onBinaryBlob(String address, byte[] objectData, String objectType, String objectName, String objectFullName, boolean[] flags)
  {
    if (listener != null) {
      listener.onBinaryBlob(address, objectData, objectType, objectName, objectFullName, flags);
    }
  }
  
  /**
   * The last of the forwarded callbacks. Like the others it returns nothing, so the delegate can
   * only report back to the parser by throwing, and the exception then propagates through this
   * method.
   */
  @Override
  public void onIndexFlags(String virtualHost, int sessionId, boolean[] flags)
  {
    if (listener != null) {
      listener.onIndexFlags(virtualHost, sessionId, flags);
    }
  }
}
