/*
 * Declares one callback for each kind of record a document parser reports, each receiving that
 * record's fields already converted to strings, numbers, flags or arrays. The interface holds no
 * state and sets no call order of its own. An implementation must supply every method, even for
 * records it ignores.
 */
package EldaVan;

/**
 * Callbacks of a document parser.
 */
public interface ParserEventListener
{
  void onTypeSignature(String typeName, String signature, String group, String[] containers);
  void onSchema(String schema);
  void onStatus(String status);
  void onEntry(String key, int port, String identifier, String pattern);
  void onEntryKey(String host, int port, String key);
  void onRowRange(String command, String host, int port, int timeout, String id);
  void onParameter(String position, int status, String type);
  void onIndexColumns(String indexName, String identifier, boolean view, int[] delims, String[] dashes);
  void onLongRecord(String schema, String mode, long timeout, boolean errorOnTimeout, String[] addresses, int[] ports, String[] login);
  /**
   * Has the same parameter list as onGroupHeader, so one handler can serve both ends of a group.
   */
  void onGroupFooter(String virtualHost, String name, boolean status, String[] result, int[] start, String[] end);
  void onGroupHeader(String virtualHost, String name, boolean status, String[] result, int[] start, String[] end);
  /**
   * Takes onLongRecord's parameters plus stopOnError and letterCase.
   */
  void onExtendedRecord(String schema, String mode, long timeout, boolean errorOnTimeout, boolean stopOnError, boolean letterCase, String[] addresses, int[] ports, String[] login);
  /**
   * Like onColumnSet, with an added login string.
   */
  void onViewDefinition(String schema, String mode, String login, boolean escapeHtml, int[] ports, String[] addresses);
  void onColumnSet(String schema, String mode, boolean escapeHtml, int[] ports, String[] addresses);
  void onSummary(String schema, String typeName, String mode, int[] types, String[] addresses, String[] certificate, String[] errorsAndWarnings);
  void onPair(String value, String status);
  void onCounted(String commitVersion, String label, int count);
  /**
   * Here errorOnTimeout is a long and login a byte array, unlike onLongRecord, where they are a
   * boolean and a string array.
   */
  void onTimedBlob(String level, String schema, int identifier, long errorOnTimeout, byte[] login);
  void onFullRecord(String conditionName, String schema, int conditionId, String level, String schemaName, String[] conditionTypes, String[] severities, boolean[] resolveProperties);
  void onForeignKey(String schema, String table, String level, boolean stopOnError, int[] errorPoints, String[] ErrorPattern);
  void onPrimaryKey(String schema, String table, boolean resolveProperties, int[] severities, String[] level);
  /**
   * The returnAndArg arrays arrive as separate arrays; this interface does not require their
   * lengths to match.
   */
  void onRoutineSignature(String schema, String mode, String stringData, boolean idFromName, String[] returnAndArgTypes, String[] returnAndArgNames, int[] returnAndArgLengths, String[] returnAndArgFlags);
  void onBinaryBlob(String address, byte[] objectData, String objectType, String objectName, String objectFullName, boolean[] flags);
  void onIndexFlags(String virtualHost, int sessionId, boolean[] flags);
}
