/*
 * Streams result rows as an HTML page, writing to the response as rows arrive. The first call to
 * write emits the head, opens the table and builds the header row from that first row or from
 * configured columns, recording the columns it keeps. Every later row is rendered in that fixed
 * column order. Each write flushes the buffer to context.output and starts a new one. begin sets
 * the Content-Type header and reads the ex_non_rss option before any rows are written.
 */
package EldaVan;

import java.util.Vector;

public class HtmlResponseWriter
  extends ResponseHandler
{
  /**
   * One-time guards, so the head and the opening table tag are emitted only once per writer.
   */
  private boolean tableStarted = false;
  private boolean excludeNonRss = false;
  private boolean headWritten = false;
  /**
   * Stays null until the first row; once set, the header is never rebuilt and later rows fill only
   * the columns chosen then.
   */
  private Vector columns = null;
  private Vector columnNames = null;
  private StringBuffer buffer = new StringBuffer();
  
  private String buildHeaderRow(ResultRow row)
    throws ConfigException
  {
    StringBuilder builder = new StringBuilder();
    builder.append("<tr>");
    if (this.useConfiguredColumns) {
      this.columnNames = getConfiguredColumns();
    } else {
      this.columnNames = row.getNames((String)null, false);
    }
    for (int i = 0; i < this.columnNames.size(); i++)
    {
      String name = (String)this.columnNames.elementAt(i);
      QualifiedColumnName column = StringUtils.parseColumn(name);
      // A column is kept when its name parses, it passes the namespace test, and the filter is
      // empty, names it or contains "*"; with excludeNonRss set, a name in the "rss" namespace
      // fails the namespace test.
      if ((column != null) && ((column.namespace == null) || (!column.namespace.equals("rss")) || (!this.excludeNonRss)) && (
      
        (this.columnFilter.size() <= 0) || (this.columnFilter.containsKey(column.name)) || (this.columnFilter.containsKey("*"))))
      {
        // The full unparsed name is stored so buildDataRow looks values up by the same name the
        // row uses.
        this.columns.add(name);
        appendHeaderCell(builder, column);
      }
    }
    builder.append("</tr>\n");
    return builder.toString();
  }
  
  private void appendHeaderCell(StringBuilder builder, QualifiedColumnName column)
  {
    String title = column.name;
    // With raw headers the bare column name is shown; otherwise the configured title is preferred,
    // with the name as the default.
    if (!this.rawHeaders)
    {
      String label = getColumnTitle(column.name);
      title = StringUtils.orDefault(label, title);
    }
    builder.append("<th>").append(StringUtils.escapeHtml(title)).append("</th>");
  }
  
  private String buildDataRow(ResultRow row)
    throws ConfigException
  {
    StringBuilder builder = new StringBuilder();
    builder.append("<tr>");
    for (int i = 0; (this.columns != null) && (i < this.columns.size()); i++)
    {
      String value = formatCell(row, (String)this.columns.elementAt(i));
      builder.append("<td>").append(StringUtils.escapeHtml(value)).append("</td>");
    }
    builder.append("</tr>\n");
    return builder.toString();
  }
  
  private String formatCell(ResultRow row, String name)
    throws ConfigException
  {
    String format = getColumnFormat(name);
    String value = joinValues(row.getValues(name, true));
    // A format is applied only when both the format and the joined value are non-empty.
    if ((!StringUtils.isEmpty(format)) && (!StringUtils.isEmpty(value))) {
      value = applyFormat(value, format);
    }
    return value;
  }
  
  private void writeHead(HttpContext context)
  {
    boolean useDefaultStyle = true;
    this.buffer.append("<html>\n");
    this.buffer.append("<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />");
    if (context != null)
    {
      ResultRow profile = context.getRecord("_profile");
      if (profile != null) {
        try
        {
          // Failures reading the profile are ignored and leave the default inline style in place.
          String stylesheet = StringUtils.emptyToNull(profile.getValue("htmlcsssheet"));
          if (stylesheet != null)
          {
            useDefaultStyle = false;
            this.buffer.append("<link href=\"" + stylesheet + "\" rel=\"stylesheet\" type=\"text/css\"></link>");
          }
        }
        catch (Exception e) {}
      }
    }
    if (useDefaultStyle) {
      this.buffer.append("<style>table, td, th { font-family:verdana, arial; font-size:.85em; padding: 3; border:1px solid gainsboro; border-collapse: collapse} </style>\n");
    }
    this.buffer.append("</head>\n");
    this.buffer.append("<body>\n");
  }
  
  @Override
  public void write(HttpContext context, ResultRow row)
    throws ConfigException
  {
    if (!this.headWritten)
    {
      writeHead(context);
      this.headWritten = true;
    }
    if (!this.tableStarted)
    {
      this.buffer.append("<table>");
      this.tableStarted = true;
    }
    if (this.columns == null)
    {
      this.columns = new Vector<>();
      this.buffer.append(buildHeaderRow(row));
    }
    this.buffer.append(buildDataRow(row));
    // Every row is flushed immediately, so the client receives output row by row.
    flush(context);
  }
  
  protected void flush(HttpContext context)
    throws ConfigException
  {
    try
    {
      byte[] bytes = ByteUtil.toBytes(this.buffer.toString());
      if (context.output != null) {
        context.output.write(bytes);
        context.output.flush();
      }
      // The buffer is reset only after a successful write or when there is no output stream, in
      // which case the text is dropped.
      this.buffer = new StringBuffer();
    }
    catch (Exception e)
    {
      throw new ConfigException("rsb:html_repsonse", "Unable to write HTML to the response.The write failed because of the following error." + StringUtils.exceptionMessage(e));
    }
  }
  
  private String joinValues(Vector values)
  {
    String result = "";
    if (values != null) {
      // A single value is returned alone with no escaping; several values are joined with commas,
      // and commas inside each value are escaped with '/' so they stay distinct from the
      // separators. A null vector gives "".
      if (values.size() == 1)
      {
        result = StringUtils.emptyToNull((String)values.elementAt(0));
      }
      else
      {
        for (int i = 0; i < values.size(); i++)
        {
          if (i != 0) {
            result = result + ',';
          }
          result = result + StringUtils.escapeChars((String)values.elementAt(i), new char[] { ',' }, '/');
        }
      }
    }
    return result;
  }
  
  @Override
  public void begin(HttpContext context)
    throws ConfigException
  {
    super.begin(context);
    // Content-Type is set only when the context has an _httpheaders collection.
    if (context.getCollection("_httpheaders") != null) {
      context.getCollection("_httpheaders").set("Content-Type", "text/html");
    }
    if (StringUtils.hasFlag("ex_non_rss", context.options)) {
      this.excludeNonRss = true;
    }
  }
}
