/*
 * Wraps a ResultReader as a PagedSource. It registers itself on the reader as "pageprovider",
 * sizes each requested page against an optional row limit by handing the reader CLIENTPAGE tokens,
 * and delegates iteration and metadata to the reader. After each fetch it removes rows whose key
 * signature appeared on the previous page. The key columns are resolved once from the connection's
 * key map and only for SELECT statements whose select list covers every key.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ResultPager implements PagedSource
{
  private int rowLimit = -1;
  private boolean hasLimit = false;
  private int rowsReturned = 0;

  private int pageSize = -1;
  private int startOffset = -1;

  protected final ResultReader reader;
  private final ConnectionSettings settings;
  /**
   * Read from DUPLICATECHECKCOUNT, with 100 as the default. Half of it is checked at the top of
   * each page and half at the bottom, and zero or less turns filtering off.
   */
  private final int duplicateCheckCount;
  /**
   * Holds signatures from the previously filtered page; each filterDuplicates call replaces it.
   */
  private Hashtable<String, String> seenKeys;
  private Hashtable<String, TypeMap> keyMap;
  /**
   * Key column names, or aliases, used to build row signatures. Null turns duplicate filtering
   * off.
   */
  private ArrayList<String> keyColumns;
  private Exception lastException;
  protected final PageSettings pageSettings;

  public ResultPager(ConnectionSettings settings, ResultReader reader) throws ConfigException
  {
    this.reader = reader;
    registerProvider(reader);

    this.settings = settings;
    this.seenKeys = new Hashtable<String, String>();
    this.duplicateCheckCount = StringUtils.toInt(settings.getSetting("DUPLICATECHECKCOUNT"), 100);

    pageSettings = reader.pageSettings;

    if ( pageSettings != null )
    {
      pageSize = pageSettings.getPageSize();
      rowLimit = pageSettings.getRowLimit();

      if ( pageSettings.isLimited() )
      {
        hasLimit = true;

        // In offset mode the first page size is requested at once, with an empty token.
        if ( pageSettings.getMode() == PageSettings.MODE_OFFSET )
        {
          int size = nextPageSize();
          if ( size != 0 )
            this.reader.setPageToken(buildClientPageToken("", size));
        }
      }
    }
  }

  protected void registerProvider(ResultReader reader) throws ConfigException
  {
    reader.providers.register("pageprovider", this);
  }

  /**
   * For example, token "abc" and size 50 give "CLIENTPAGE=abc:50".
   */
  public static String buildClientPageToken(String token, int size)
  {
    return "CLIENTPAGE=" + token + ":" + StringUtils.fromInt(size);
  }

  @Override
  public void applyPageToken(String token)
  {
    if ( StringUtils.isBlank(token) ) return;
    if ( tryCustomPrefix(token) ) return;

    int size = nextPageSize();
    if ( size != 0 )
      reader.setPageToken(buildClientPageToken(token, size));
  }

  /**
   * When the page settings allow it, a CUSTOM: token goes to the reader with its prefix stripped
   * ("CUSTOM:xyz" becomes "xyz") and no page size is used up. A ConfigException from the settings
   * is rethrown unchecked.
   */
  protected boolean tryCustomPrefix(String token)
  {
    boolean allowed;

    try
    {
      allowed = pageSettings != null && pageSettings.allowsCustomPrefix();
    }
    catch (ConfigException caughtException)
    {
      throw new WrappedApiException(caughtException);
    }

    if ( allowed && StringUtils.startsWith(token, "CUSTOM:", true) )
    {
      reader.setPageToken(token.substring("CUSTOM:".length()));
      return true;
    }
    return false;
  }

  protected int nextPageSize()
  {
    // Requested sizes count toward the limit whether or not that many rows arrive. With pageSize
    // 100 and rowLimit 250, successive calls give 100, 100, 50 and then 0, and 0 stops new tokens.
    // A negative size is returned without being counted.
    int size = rowLimit > 0 ? Math.min(pageSize, rowLimit - rowsReturned) : pageSize;
    if ( size > 0 ) rowsReturned += size;
    return size;
  }

  @Override
  public void close() throws Exception
  {
    this.reader.close();
  }

  @Override
  public boolean hasNext() throws Exception
  {
    return this.reader.hasNext();
  }

  @Override
  public String getCursor() throws Exception
  {
    return this.reader.getCursor();
  }

  @Override
  public List<RecordStore> nextPage() throws Exception
  {
    List<RecordStore> page = fetchPage(this.reader);
    filterDuplicates(page);
    return page;
  }

  protected List<RecordStore> fetchPage(ResultReader reader) throws Exception
  {
    while ( true )
    {
      List<RecordStore> page;

      try
      {
        page = reader.fetchRows();
      }
      catch ( ConfigException caught )
      {
        // Only a ConfigException with a cause found by ErrorFactory on a retryable reader is
        // retried, and only while the reader reports more data. Once no data remains, the call
        // returns an empty page and keeps the exception for getLastException.
        if ( ErrorFactory.findCause(caught) == null || !reader.retryable )
          throw caught;

        if ( reader.hasNext() ) continue; // retry fetch

        page = new ArrayList<RecordStore>();
        lastException = caught;
      }

      // When loadDuplicateKeys returns early, keyMap stays null and the load runs again on the
      // next fetch.
      if ( keyMap == null )
        loadDuplicateKeys(reader);

      return page;
    }
  }

  @Override
  public List<RecordStore> getCurrentRows() throws Exception
  {
    return this.reader.getCurrentRows();
  }

  @Override
  public TypeMap getTypeMap() throws Exception
  {
    return this.reader.getTypeMap();
  }

  @Override
  public Exception getLastException()
  {
    return this.lastException;
  }

  /**
   * Each column flagged as a key in every type map must match a select item by case-insensitive
   * name, or a star item must be present. With SourceResolvesAliases, a non-blank alias replaces
   * the name. One unmatched key clears keyColumns and stops the scan.
   */
  protected void loadDuplicateKeys(ResultReader reader) throws Exception
  {
    SqlVisitor root = reader.query.getParser().getStatement();
    if ( !(root instanceof SelectStatement) ) return;
    if ( settings.isKeyCheckDisabled() ) return;

    keyMap = settings.getKeyMap(root);

    boolean valid = true;
    for (Enumeration keys = keyMap.keys(); keys.hasMoreElements() && valid;)
    {
      String key = (String) keys.nextElement();
      TypeMap types = keyMap.get(key);

      // find all keys in this type map
      Vector test = new Vector();
      for (int i = 0; i < types.size(); i++)
        if ( types.isKey(i) )
        {
          // keyColumns is created only when some column is flagged as a key, so a map with no key
          // flags leaves filtering off.
          if ( keyColumns == null ) keyColumns = new ArrayList<String>();
          test.add(types.getNameAt(i));
        }

      for (int i = 0; i < test.size(); i++)
      {
        boolean found = false;
        String keyField = (String) test.get(i);

        SyntaxItemList cols = root.items();
        TEST: for (int j = 0; j < cols.size(); j++)
        {
          SelectItem item = (SelectItem) cols.get(j);
          if ( item instanceof StarItem )
          {
            found = true;
          }
          else if ( item instanceof ColumnExpr )
          {
            if ( StringUtils.equalsIgnoreCase(keyField, item.getName()) )
            {
              if ( this.settings.isEnabled(ConnectionOption.SourceResolvesAliases)
                   && item.hasAlias() && !StringUtils.isBlank(item.getAlias()) )
              {
                test.setElementAt(item.getAlias(), i); // replace with aliased key field
              }
              found = true;
              break TEST;
            }
          }
        }

        if ( found == false )
        {
          // not a valid test key
          keyColumns = null;
          valid = false;
          break;
        }

        keyColumns.add((String) test.get(i));
      }
    }
  }

  protected void filterDuplicates(List<RecordStore> rows) throws Exception
  {
    if ( keyColumns == null || rows == null || duplicateCheckCount <= 0 )
      return;

    int iter = 0;
    int limit = duplicateCheckCount / 2;
    Hashtable<String, String> testKeys = new Hashtable<String, String>();

    // Removing a row shifts the next one into its index, so the index steps back to examine that
    // row.
    for (; iter < rows.size() && iter < limit; iter++)
    {
      // check for duplicates starting at the top
      if ( removeDuplicateAt(rows, iter, testKeys) ) iter--;
    }

    int start = iter;

    // The bottom pass starts half the count from the end, but never before the point where the top
    // pass stopped. With count 100, 300 rows check 0–49 and 250–299, 70 rows check 0–49 then
    // 50–69, and 30 rows are fully covered by the top pass.
    iter = duplicateCheckCount / 2;
    if ( rows.size() >= iter )
    {
      // check at the bottom, if the first check didn't already cover
      iter = rows.size() - iter;
    }

    if ( iter < start ) iter = start;

    for (; iter < rows.size(); iter++)
    {
      if ( removeDuplicateAt(rows, iter, testKeys) ) iter--;
    }

    // Signatures from this page, including those of removed rows, become the reference for the
    // next page. Rows are compared only with the previous page, so repeats within one page are
    // kept.
    seenKeys = testKeys;
  }

  private boolean removeDuplicateAt(List<RecordStore> rows, int idx, Hashtable<String, String> testKeys)
      throws Exception
  {
    RecordStore rec = rows.get(idx);
    if ( StringUtils.toBoolean(rec.getValue("@isschema"), false) )
      return false; // don't remove schema records

    boolean hasData = false;
    // The signature is each key's length, a colon and the key, with "0:" for a blank key, so
    // ("a","bc") gives "1:a2:bc" and ("ab","c") gives "2:ab1:c". Rows whose keys are all blank are
    // neither recorded nor removed.
    StringBuilder proof = new StringBuilder();

    for (int f = 0; f < keyColumns.size(); f++)
    {
      String key = rec.getValue(keyColumns.get(f));
      if ( StringUtils.isBlank(key) )
      {
        proof.append("0:");
      }
      else
      {
        hasData = true;
        proof.append(key.length() + ":");
        proof.append(key); // key length + key
      }
    }

    if ( hasData )
    {
      String keyStr = proof.toString();
      testKeys.put(keyStr, keyStr);

      if ( this.seenKeys.containsKey(keyStr) )
      {
        rows.remove(rec);
        return true;
      }
    }

    return false;
  }
}
