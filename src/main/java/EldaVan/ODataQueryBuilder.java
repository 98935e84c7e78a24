/*
 * Turns a parsed SQL statement into a request URI with query parameters, plus a JSON body for a
 * table. Visitor callbacks fill path values, body values, conditions, filter text and sort fields.
 * buildQuery then looks up the route for the action and builds the URI from path or body values.
 * For SELECT it appends filter, condition and order parameters in that order. The callbacks must
 * run before buildQuery, and getQuery, buildJsonBody and hasPendingKey read what it leaves behind.
 */
package EldaVan;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class ODataQueryBuilder extends BaseQueryBuilder {
  /**
   * Filters sent as query-string parameters rather than through the path values.
   */
  protected final  ArrayList<ODataFilter>      conditions    = new ArrayList<ODataFilter>();
  protected        String                      query         = "";
  /**
   * Filter text gathered by visitFilter and sent as one URL-encoded filter parameter.
   */
  private   final  StringBuilder               filters       = new StringBuilder();
  /**
   * orderFields and orderDirections are parallel: index i in one belongs to index i in the other,
   * and addOrder appends to both together.
   */
  private   final  ArrayList<String>           orderFields = new ArrayList<String>();
  private   final  ArrayList<SortDirection>    orderDirections = new ArrayList<SortDirection>();
  /**
   * Set by an equality on a non-mirrored key column. For actions other than INSERT, buildQuery
   * keeps it only if that key ended up in the path values.
   */
  private          boolean                     pendingKeyFlag  = false;
  private          String                      keyField = null;

  public ODataQueryBuilder(final SqlVisitor filterClause, final TypeMap typeMap) {
    super(filterClause, typeMap);
  }

  @Override
  protected void buildQuery() throws ConfigException {
    final String[] route = ApiRouteTable.routesFor(tableInfo.getTableName(), action);
    final String uri;
    if (action == CrudAction.INSERT) {
      // INSERT builds the URI from body values; every other action uses path values.
      uri = buildUri(bodyValues, route, true, true, false, true, false, true, true, limit);
    } else {
      uri = buildUri(pathValues, route, true, true, false, true, false, true, true, limit);
      // The pending key flag stays only when the key field is among the path values: the item
      // route answers with the one record.
      pendingKeyFlag = pendingKeyFlag && pathValues.containsKey(keyField);
    }
    final StringBuilder query = new StringBuilder(uri);
    // Each append step checks the URI built so far for a '?', so the first parameter opens with
    // '?' and later ones with '&'.
    if ( action == CrudAction.SELECT ) {
      appendFilter(query);
      appendConditions(query);
      appendOrder(query);
    }

    this.query = query.toString();
  }

  @Override
  public boolean visitFilter(final Expression filter, final ArrayList<ODataFilter> keyConditions, final boolean not) throws ConfigException {
    // Only tables whose other:filtertype is odata (any case) have the expression turned into
    // filter text. If the conversion yields nothing, nothing is appended, but the filter still
    // counts as handled.
    final String filterType = tableInfo.getProperty("other:filtertype");
    if ( StringUtils.equalsIgnoreCase(filterType, "odata") ) {
      final String oDataFilter = new SqlFilterBuilder(columns, pathValues).toFilter(filter);
      if ( !StringUtils.isNullOrEmpty(oDataFilter) ) {
        filters.append(oDataFilter);
      }
      return true;
    } else {
      return super.visitFilter(filter, keyConditions, not);
    }
  }

  @Override
  public void registerColumn(final Operator operator, final Binding lhs, final Binding rhs) {
    // Stored under the field name, so a second value for the same field replaces the first.
    pathValues.put(ODataNames.fieldName(lhs.getColumn()), new ODataFilter(lhs.value, rhs.value, operator, lhs.column));
  }

  @Override
  public boolean addCondition (final Operator operator,
                               final Binding        lhs,
                               final Binding          rhs,
                               final boolean         not,
                               final Expression      ignored) throws ConfigException {
    // other:pathparameter marks a column whose equality value goes to the path values instead of
    // the conditions; a missing property counts as false.
    final boolean arg = StringUtils.toBoolean(lhs.column.getProperty("other:pathparameter"), false);
    final boolean isPrimaryKey = lhs.column.isKey();
    final ODataFilter filter = new ODataFilter.Builder()
        .name(lhs.column.getName()).value(rhs.value)
        .values(rhs.values).operator(operator).column(lhs.column)
        .build();

    if(isPrimaryKey && (operator == Operator.EQUAL) &&
        (action == CrudAction.UPDATE || action == CrudAction.DELETE)) {
      // Key filters of updates and deletes go to both the path and the body values.
      final String fieldName = ODataNames.fieldName(lhs.column);
      bodyValues.put(fieldName, filter);
      pathValues.put(fieldName, filter);
      return true;
    } else {
      // An equality on a non-mirrored key records the key field. If the column is also a path
      // parameter, the value goes to the path values and no condition is added.
      if(operator == Operator.EQUAL) {
        final boolean mirror = StringUtils.toBoolean(lhs.column.getProperty("other:mirror"),false);
        if(isPrimaryKey && !mirror) {
          keyField       = ODataNames.fieldName(lhs.column);
          pendingKeyFlag = true;
        }
        if(arg) {
          registerColumn(operator, lhs, rhs);
          return true;
        }
      }
    }

    // With a list of accepted values, EQUAL values are matched only when the column is case
    // sensitive, so on a case-insensitive column an EQUAL value stays as given. IN values are
    // matched in both cases.
    final String[] values = StringUtils.split(lhs.column.getProperty("other:acceptedvalues"), ",");
    if ( (values != null) && (values.length > 0) ) {
      final boolean caseSensitive = StringUtils.toBoolean(lhs.column.getProperty("other:valuesarecasesensitive"), false);
      if ( (operator == Operator.EQUAL) && caseSensitive ){
        filter.setValue(ODataNames.matchValue(values, filter.getValue()));
      } else if ( operator == Operator.IN ) {
        filter.setValues(ODataNames.matchValues(values, filter.getValues(), caseSensitive));
      }
    }

    // Every filter that was not returned early above lands here, whatever its operator.
    conditions.add(filter);

    return true;
  }

  @Override
  public boolean addOrder(final OrderTerm term) {
    final String alias = term.getAlias();
    final SortDirection sortDir = term.getDirection();

    final ColumnMeta cm;
    try {
      // If getColumn throws for the alias, addOrder returns false and records no sort field.
      cm = columns.getColumn(alias);
    } catch (Exception e) {
      return false;
    }

    final String odataField = ODataNames.fieldName(cm);
    orderFields.add(odataField);
    orderDirections.add(sortDir);

    return true;
  }

  private void appendFilter(final StringBuilder query) {
    final boolean questionMarkPresent = StringUtils.contains(query.toString(), "?", true);
    if ( filters.length() > 0 ) {
      // The whole filter text is URL-encoded as one value of the filter parameter.
      query.append(questionMarkPresent ? "&" : "?")
           .append("filter=")
           .append(StringUtils.urlEncode(filters.toString()));
    }
  }

  private void appendOrder(final StringBuilder query) {
    if ( orderFields.isEmpty() ) return;

    // The sort syntax comes from other:ordertype. For name ascending then age descending: order_by
    // gives name:asc,age:desc with ':' and ',' URL-encoded, and sort gives name,-age. Any other
    // value, including none, adds no order parameter.
    final String sortingType = StringUtils.orDefault(tableInfo.getProperty("other:ordertype"), "");
    final boolean questionMarkPresent = StringUtils.contains(query.toString(), "?", true);

    if ( StringUtils.equalsIgnoreCase(sortingType, "order_by") ) {
      query.append(questionMarkPresent ? "&" : "?");
      query.append("order_by=");
      for ( int i=0; i<orderFields.size(); i++ ) {
        if ( i > 0 ) {
          query.append(StringUtils.urlEncode(","));
        }
        query.append(orderFields.get(i));
        query.append(StringUtils.urlEncode(":"));
        query.append(orderDirections.get(i) == SortDirection.Desc ? "desc" : "asc");
      }
    } else if ( StringUtils.equalsIgnoreCase(sortingType, "sort") ) {
      query.append(questionMarkPresent ? "&" : "?");
      query.append("sort=");
      for ( int i=0; i<orderFields.size(); i++ ) {
        if ( i > 0 ) {
          query.append(StringUtils.urlEncode(","));
        }
        if ( orderDirections.get(i) == SortDirection.Desc ) {
          query.append("-");
        }
        query.append(orderFields.get(i));
      }
    } else if ( StringUtils.equalsIgnoreCase(sortingType, "order_by_sort")) {
      // order_by_sort uses only the first sort field and its direction, e.g.
      // order_by=name&sort=ASC, and ignores the rest.
      query.append(questionMarkPresent ? "&" : "?");
      query.append("order_by=").append(orderFields.get(0));
      query.append("&sort=");
      query.append(orderDirections.get(0) == SortDirection.Desc ? "DESC" : "ASC");
    }
  }

  private void appendConditions(final StringBuilder query) throws ConfigException {
    boolean questionMarkPresent = StringUtils.contains(query.toString(), "?", true);
    for(ODataFilter condition : conditions) {
      final ColumnMeta cm = condition.getColumn();
      final int type = cm.getType();
      // The formatted value replaces the one stored on the condition.
      condition.setValue(formatValue(condition.getValue(), type));

      final Operator oper = condition.getOperator();
      // Every operator is sent as name=value; the operator itself shows only through the _from/_to
      // suffix that timestamp ranges get.
      final String alias = columnAlias(condition, oper);

      query.append(questionMarkPresent ? "&" : "?");
      // IN values are formatted and encoded one by one and joined with encoded commas, e.g. id IN
      // (1,2) gives id=1, an encoded comma, then 2.
      if (oper == Operator.IN) {
        final List<String> valueList = condition.getValues();
        query.append(alias).append("=");
        for(int i = 0; i < valueList.size(); i++) {
          if ( i > 0 ) {
            query.append(StringUtils.urlEncode(","));
          }
          query.append(StringUtils.urlEncode(formatValue(valueList.get(i), type)));
        }
      } else if ( oper == Operator.LIKE ) {
        // LIKE values pass through LikeEscaper.toPlainValue before encoding.
        final String value = LikeEscaper.toPlainValue(condition.getValue());
        query.append(alias).append("=").append(StringUtils.urlEncode(value));
      } else {
        query.append(alias).append("=").append(StringUtils.urlEncode(condition.getValue()));
      }
      // Once one parameter is written, every later one joins with '&'.
      questionMarkPresent = true;
    }
  }

  private String formatValue(final String value, final int type) throws ConfigException {
    // Only non-null TIMESTAMP values change: DateValue parses them and they are rewritten in the
    // given pattern. All other values are returned as they are.
    return ((value != null) && (type == Types.TIMESTAMP)) ? DateValue.parse(value, false, true).format("yyyy-MM-dd'T'HH:mm:ss.fffZ") : value;
  }

  private String columnAlias(final ODataFilter condition, final Operator op) {
    final ColumnMeta cm = condition.getColumn();
    final String name   = ODataNames.fieldName(cm);

    // Timestamp range bounds get suffixes: created >= X becomes created_from=X and created <= Y
    // becomes created_to=Y. Other operators and types use the plain field name.
    if(cm.getType() == Types.TIMESTAMP) {
      if(op == Operator.BIGGER_EQUAL) {
        return name + "_from";
      } else if(op == Operator.SMALLER_EQUAL) {
        return name + "_to";
      }
    }

    return name;
  }

  public String getQuery() {
    return query;
  }

  public JsonBodyBuilder buildJsonBody() throws ConfigException {
    final JsonBodyBuilder jsonBody = new JsonBodyBuilder();

    for(final String field: StringUtils.keys(bodyValues)) {
      final ODataFilter condition = bodyValues.get(field);
      final ColumnMeta  cm        = condition.getColumn();
      // For UPDATE and DELETE, key columns are left out because they travel in the path. Each
      // other value is written as json/ plus the internal name (or the column name), with a JSON
      // type taken from the SQL type.
      if(!cm.isKey() || (action != CrudAction.UPDATE && action != CrudAction.DELETE)) {
        final String value      = condition.getValue();
        final String targetName = StringUtils.orDefault(cm.getProperty("other:internalname"), cm.getName());
        final int    targetType = ValueEncoder.jsonTypeFor(cm.getType(), JsonTypes.DEFAULT_TYPE);
        jsonBody.add("json/"+targetName, value, targetType);
      }
    }

    return jsonBody;
  }

  public boolean hasPendingKey() {
    // Meaningful only after buildQuery, which may clear the flag.
    return pendingKeyFlag;
  }

}
