/*
 * Decides which WHERE conditions and ORDER BY columns of a query can be sent to the data source,
 * and registers the rest as unsupported so they are evaluated locally. translate loads table
 * metadata for the top-level statement, which sets the OData and report modes that rewriteFilter
 * and the check methods read; the base class then calls acceptWhere and acceptOrderBy. A check
 * that must fail the query stores the error in pendingError instead of throwing, and execute
 * rethrows it after the base run. After translation, conditions listed as modified are replaced by
 * their right operand.
 */
package EldaVan;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

public class FilterTranslator extends FilterBase {

    /**
     * Built in translate from every table returned by getTables; used to resolve column names
     * while mapping conditions.
     */
    private TypeMap typeMap;
    /**
     * Metadata of the statement's table; supplies the filtertype, isreport and ordertype settings.
     */
    private TableMetadata metadata;
    boolean odataFilter;
    /**
     * Number of ORDER BY columns accepted so far on this instance; enforces the single-column rule
     * of order_by_sort.
     */
    private int orderByCount = 0;
    private boolean reportMode = false;
    /**
     * Set during translation when a condition must fail the query rather than fall back to local
     * evaluation; execute throws it.
     */
    protected Exception pendingError;
    /**
     * Maps a lowercased name to the columns for which getFilterResult reports an Ultimate result;
     * filled once in the constructor.
     */
    private final Hashtable<String, String[]> tableKeyColumns;

    public FilterTranslator() {
        tableKeyColumns = new Hashtable<String, String[]>();
        tableKeyColumns.put("contactintegrations", new String[]{"ContactId"});
        tableKeyColumns.put("promptflows", new String[]{"PromptId"});
        tableKeyColumns.put("promptsusage", new String[]{"PromptId"});
        tableKeyColumns.put("guardianuserroles", new String[]{"UserId"});
        tableKeyColumns.put("userqueues", new String[]{"QueueId"});
        tableKeyColumns.put("donotcallentries", new String[]{"DoNotCallListId"});
        tableKeyColumns.put("recordlistrecords", new String[]{"RecordListId"});
        tableKeyColumns.put("attributes", new String[]{"Active"});
        tableKeyColumns.put("attributeusers", new String[]{"AttributeId"});
        tableKeyColumns.put("campaigndonotcalllists", new String[]{"CampaignId"});
        tableKeyColumns.put("campaignrecordlists", new String[]{"RecordListId"});
        tableKeyColumns.put("campaignusers", new String[]{"CampaignId"});
    }

    @Override
    public QueryResult execute(QueryRequest request) throws Exception {
        // pendingError and the translation state are instance fields, so concurrent executes on
        // one instance would overwrite each other. It is cleared first so an error from an earlier
        // run is not rethrown.
        synchronized(this) {
            pendingError = null;
            QueryResult queryResult = super.execute(request);
            if(pendingError != null) {
                throw pendingError;
            } else {
                return queryResult;
            }
        }
    }

    @Override
    protected QueryResult translate(RowSource rowSource) {
        try {
            // Metadata is loaded only for the top-level statement; nested row sources reuse the
            // typeMap and modes already set. Any failure here is swallowed, leaving fields that
            // were not yet assigned unchanged.
            if(rowSource == this.statement) {
                ConnectionSettings connSettings = (ConnectionSettings)this.connection;
                Hashtable tablesInfo = connSettings.getTables(rowSource, Wildcards.parse("*=*"));
                typeMap = new TypeMap();
                Enumeration enumt = tablesInfo.keys();
                while(enumt.hasMoreElements()) {
                    String key = (String)enumt.nextElement();
                    TableMetadata tableInfo = (TableMetadata)tablesInfo.get(key);
                    typeMap.add(tableInfo);
                }
                metadata = ValueEncoder.getMetadata(this.connection, rowSource.getTableName(), true);
                // A filtertype of odata enables OR and unary pushdown in rewriteFilter; isreport
                // counts as false when absent.
                odataFilter = StringUtils.equalsIgnoreCase(metadata.getProperty("other:filtertype"), "odata");
                reportMode = StringUtils.toBoolean(metadata.getProperty("other:isreport"), false);
            }
        } catch(Exception ignored) {}
        QueryResult queryResult = super.translate(rowSource);
        substituteFilters();
        return queryResult;
    }

    @Override
    protected boolean acceptWhere(Expression clauseExpr, ExecutionContext execContext) {
        return rewriteFilter(clauseExpr);
    }

    /**
     * Returns true only when the whole expression can be sent to the source. Every part that
     * cannot is registered through addUnsupported along the way, so callers only need the boolean
     * for the top level.
     */
    private boolean rewriteFilter(Expression curExpr) {
        if(curExpr instanceof BinaryExpr) {
            BinaryExpr curExpr2 = (BinaryExpr)curExpr;
            // In OData mode both sides of AND and OR are examined. An OR cannot be split, so if
            // one side fails, the leaves of the other side are marked too; e.g. A OR B with B
            // unsupported sends A to local evaluation as well, while an AND keeps its supported
            // side.
            if(odataFilter) {
                boolean canFilterLeft = rewriteFilter(curExpr2.getLeft());
                boolean canFilterRight = rewriteFilter(curExpr2.getRight());
                if(curExpr2.getOperator() == LogicalOperator.Or &&
                  (!canFilterLeft || !canFilterRight)) {
                    if(canFilterLeft) {
                        markUnsupported(curExpr2.getLeft());
                    }
                    if(canFilterRight) {
                        markUnsupported(curExpr2.getRight());
                    }
                }
                return canFilterLeft && canFilterRight;
            } else if(curExpr2.getOperator() == LogicalOperator.And) {
                boolean canFilterLeft = rewriteFilter(curExpr2.getLeft());
                boolean canFilterRight = rewriteFilter(curExpr2.getRight());
                return canFilterLeft && canFilterRight;
            } else {
                markUnsupported(curExpr2.getLeft());
                markUnsupported(curExpr2.getRight());
                return false;
            }
        } else if(curExpr instanceof UnaryExpr) {
            UnaryExpr curExpr2 = (UnaryExpr)curExpr;
            // A unary expression over a subquery is never pushed; only the subquery's right side
            // is registered.
            if(curExpr2.getOperand() instanceof SubqueryExpr) {
                addUnsupported(((SubqueryExpr)curExpr2.getOperand()).getRight(), ClauseType.Where);
                return false;
            }
            if(odataFilter) {
                // For the Wallets table, LIKE and CONTAINS inside a unary expression are rejected;
                // any other operand is checked recursively.
                if(StringUtils.equalsIgnoreCase(metadata.getTableName(), "Wallets")) {
                    Expression expr = curExpr2.getOperand();
                    if(expr instanceof BinaryCondition) {
                        BinaryCondition condition = (BinaryCondition)expr;
                        if(condition.getOperator() == Operator.LIKE || condition.getOperator() == Operator.CONTAINS) {
                            addUnsupported(expr, ClauseType.Where);
                            return false;
                        }
                    }
                }
                return rewriteFilter(curExpr2.getOperand());
            }
            // Outside OData mode every unary expression is evaluated locally as a whole.
            addUnsupported(curExpr, ClauseType.Where);
            return false;
        } else if(curExpr instanceof SubqueryExpr) {
            addUnsupported(((SubqueryExpr)curExpr).getRight(), ClauseType.Where);
            return false;
        } else if(curExpr instanceof BinaryCondition) {
            return translateComparison((BinaryCondition)curExpr);
        } else {
            addUnsupported(curExpr, ClauseType.Where);
            return false;
        }
    }

    /**
     * Walks the subtree with an explicit stack and registers each leaf, never the Binary or Unary
     * nodes themselves; right children are popped before left ones.
     */
    private void markUnsupported(Expression expr) {
        Stack exprStack = new Stack();
        exprStack.push(expr);
        while(exprStack.size() > 0) {
            Expression curExpr = (Expression)exprStack.pop();
            if(curExpr instanceof BinaryExpr) {
                exprStack.push(((BinaryExpr)curExpr).getLeft());
                exprStack.push(((BinaryExpr)curExpr).getRight());
            }else if(curExpr instanceof UnaryExpr) {
                exprStack.push(((UnaryExpr)curExpr).getOperand());
            } else {
                addUnsupported(curExpr, ClauseType.Where);
            }
        }
    }

    /**
     * Turns CONTAINS(column, literal) comparisons into a CONTAINS operator, or maps an ordinary
     * comparison, then runs four checks in order. They short-circuit, so later checks can assume
     * earlier ones passed, and each failing check registers or records its own reason. Any
     * exception makes the condition local.
     */
    private boolean translateComparison(BinaryCondition condition) {
        try {
            Operator operator = condition.getOperator();
            if(operator == Operator.CUSTOM) {
                addUnsupported(condition, ClauseType.Where);
                return false;
            }
            ColumnMapping colMapping = new ColumnMapping();
            ColumnMapping valueMapping = new ColumnMapping();
            SyntaxItemList<Expression> containsArgs = getContainsArguments(condition);
            if(containsArgs != null) {
                // Negated CONTAINS forms cannot be sent, so they stay local.
                if(isNegation(condition, operator)) {
                    addUnsupported(condition, ClauseType.Where);
                    return false;
                }
                operator = Operator.CONTAINS;
                ValueEncoder.mapColumn((ColumnExpr)containsArgs.get(0), colMapping, this.typeMap, "other:internalname");
                ValueEncoder.mapValue((LiteralExpr)containsArgs.get(1), valueMapping);
            } else if(!ValueEncoder.mapCondition(condition, colMapping, valueMapping, this.typeMap, operator, "other:internalname")) {
                addUnsupported(condition, ClauseType.Where);
                return false;
            }
            return checkOperatorSupported(condition, operator, colMapping) &&
              checkValueFormat(condition, operator, colMapping, valueMapping) &&
              checkAcceptedValues(condition, operator, colMapping, valueMapping) &&
              checkLikeSupport(condition, operator, valueMapping);
        } catch(Exception exception) {
            addUnsupported(condition, ClauseType.Where);
            return false;
        }
    }

    /**
     * Negated when exactly one of these holds: the operator is != or IS NOT, or the right literal
     * reads as false. E.g. CONTAINS(a,'x') = false gives true, while CONTAINS(a,'x') <> false
     * gives false. A non-literal right side counts as not false.
     */
    private boolean isNegation(BinaryCondition condition, Operator operator) throws Exception {
        boolean inverse = false;
        if(condition.getRight() instanceof LiteralExpr) {
            inverse = !StringUtils.toBoolean(((LiteralExpr)condition.getRight()).getLiteral().getString(null), true);
        }
        return (operator == Operator.NOT_EQUAL || operator == Operator.IS_NOT) ? !inverse : inverse;
    }

    /**
     * The column must be flagged filterable and must also list the operator among its supported
     * operators.
     */
    private boolean checkOperatorSupported(BinaryCondition condition, Operator operator, ColumnMapping colMapping) throws Exception {
        boolean isFilterable = StringUtils.toBoolean(colMapping.getColumn().getProperty("other:filterable"), false);
        boolean supportedOp = ValueEncoder.supportsOperator(colMapping.getColumn().getProperty("other:supportedoperators"), operator);
        if(isFilterable && supportedOp) {
            return true;
        }
        // In report mode an unsupported operator on a pseudo column fails the whole query through
        // pendingError, naming the column and its allowed operators, instead of filtering locally.
        if(reportMode && StringUtils.toBoolean(colMapping.getColumn().getProperty("IsPseudoColumn"), false) && !supportedOp) {
            String filterableOps = colMapping.getColumn().getProperty("other:supportedoperators");
            pendingError = ErrorFactory.create(new ErrorRecord.Builder().setCode(393220).setCategory(ErrorCategory.SQL)
              .localizeMessage(MessageTranslator.INSTANCE, "The pseudo column '{0}' only supports the '{1}' operator.", colMapping.getColumn().getName(), filterableOps).build());
            return false;
        }
        addUnsupported(condition, ClauseType.Where);
        return false;
    }

    /**
     * For columns of type code 93 or 91 every value must parse as a date; the formatted string is
     * discarded and only the parse matters. A failure is stored in pendingError rather than
     * registered, so execute fails.
     */
    private boolean checkValueFormat(BinaryCondition condition, Operator operator, ColumnMapping colMapping, ColumnMapping valueMapping) throws Exception {
        int colType = colMapping.getColumn().getType();
        if((operator == Operator.IN || operator == Operator.NOT_IN) && (colType == 93 || colType == 91)) {
            for(String intRep : valueMapping.getValues()) {
                try {
                    DateValue.parse(intRep, false, true).format("yyyy-MM-dd'T'HH:mm:ss.fffZ");
                } catch(Exception exception) { // Date Fail
                    pendingError = ErrorFactory.create(exception);
                    return false;
                }
            }
        } else if(valueMapping.getValue() != null && (colType == 93 || colType == 91)) {
            try {
                DateValue.parse(valueMapping.getValue(), false, true).format("yyyy-MM-dd'T'HH:mm:ss.fffZ");
                return true;
            } catch(Exception exception) { // Date Fail
                pendingError = ErrorFactory.create(exception);
                return false;
            }
        }
        // Comparisons against a null or empty value are left to local evaluation.
        if(isOrderingComparison(operator, valueMapping)) {
            addUnsupported(condition, ClauseType.Where);
            return false;
        }
        return true;
    }

    /**
     * When the column lists accepted values (comma-separated), EQUAL needs its value in the list
     * and IN needs at least one of its values there; e.g. IN ('a','z') with the list "a,b" passes.
     * Other operators, and columns without a list, pass.
     */
    private boolean checkAcceptedValues(BinaryCondition condition, Operator operator, ColumnMapping colMapping, ColumnMapping valueMapping) throws Exception {
        String acceptedValuesStr = colMapping.getColumn().getProperty("other:acceptedvalues");
        String[] acceptedValues = StringUtils.split(acceptedValuesStr, ",");
        if(acceptedValues == null || acceptedValues.length == 0) {
            return true;
        }
        if(operator == Operator.EQUAL && !StringUtils.contains(acceptedValues, valueMapping.getValue(), true)) {
            addUnsupported(condition, ClauseType.Where);
            return false;
        } else if(operator == Operator.IN) {
            for(int i = 0; i < valueMapping.getValues().size(); i++) {
                if(StringUtils.contains(acceptedValues, valueMapping.getValues().get(i), true)) {
                    return true;
                }
            }
            addUnsupported(condition, ClauseType.Where);
            return false;
        } else {
            return true;
        }
    }

    /**
     * LIKE is sent only when its pattern is classified as a Contains pattern; every other operator
     * passes.
     */
    private boolean checkLikeSupport(BinaryCondition condition, Operator operator, ColumnMapping valueMapping) throws Exception {
        if(operator == Operator.LIKE &&
          LikePatterns.classify(valueMapping.getValue()) != LikePatterns.PatternKind.Contains) {
            addUnsupported(condition, ClauseType.Where);
            return false;
        }
        return true;
    }

    /**
     * True only for a null or empty value combined with one of the six comparison operators.
     */
    private boolean isOrderingComparison(Operator operator, ColumnMapping valueMapping) {
        if(!StringUtils.isNullOrEmpty(valueMapping.getValue())) {
            return false;
        }
        return operator == Operator.EQUAL ||
          operator == Operator.NOT_EQUAL ||
          operator == Operator.BIGGER_EQUAL ||
          operator == Operator.BIGGER ||
          operator == Operator.SMALLER ||
          operator == Operator.SMALLER_EQUAL;
    }

    /**
     * Returns the argument list only for CONTAINS(column, literal) on the left side, with the
     * function name matched case-insensitively; otherwise null.
     */
    private SyntaxItemList<Expression> getContainsArguments(BinaryCondition condition) {
        if(condition.getLeft() instanceof FunctionItem && StringUtils.equalsIgnoreCase(((FunctionItem)condition.getLeft()).getName(), "CONTAINS")) {
            SyntaxItemList<Expression> args = ((FunctionItem)condition.getLeft()).getArguments();
            if(args.get(0) instanceof ColumnExpr && args.get(1) instanceof LiteralExpr) {
                return args;
            }
        }
        return null;
    }

    /**
     * Accepts a column only if its metadata marks it as supporting ORDER BY. Under the
     * order_by_sort order type only the first accepted column passes. Any lookup failure rejects
     * the column. The expression is cast to ColumnExpr, so it must be a plain column.
     */
    @Override
    protected boolean acceptOrderBy(OrderItem item, ExecutionContext execContext) {
        String columnName = ((ColumnExpr)item.getExpression()).getName();
        try {
            if(!StringUtils.toBoolean(typeMap.getColumn(columnName).getProperty("other:supportsorderby"), false)) {
                return false;
            }
            // the order_by_sort order type allows only one order by column
            if(StringUtils.equalsIgnoreCase(StringUtils.orDefault(metadata.getProperty("other:ordertype"), ""), "order_by_sort") && orderByCount > 0) {
                return false;
            }
            orderByCount++;
        } catch(Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * Subquery conditions get an EvaluativeIn result. Otherwise the lowercased name of the column
     * reference is looked up in tableKeyColumns; a listed column yields Ultimate with -1, and
     * anything else returns null.
     */
    @Override
    protected Object getFilterResult(BinaryCondition condition, ColumnRef column, String columnName)
      throws ConfigException {
        if(condition instanceof SubqueryExpr) {
            return new FilterResult(FilterResult.Kind.EvaluativeIn);
        }
        // key columns listed for the table
        String dataTableName = StringUtils.toLowerCase(column.getName());
        if(tableKeyColumns.containsKey(dataTableName)
          && StringUtils.contains(tableKeyColumns.get(dataTableName), columnName, true)) {
            return new FilterResult(FilterResult.Kind.Ultimate, -1);
        }
        return null;
    }

    /**
     * Replaces each WHERE and HAVING item found in the modified-conditions table with that
     * condition's right operand; items are matched by the table's keys, not by position. Does
     * nothing when there is no table.
     */
    private void substituteFilters() {
        Hashtable modified = getModifiedConditions();
        if(modified == null) {
            return;
        }
        List whereClause = this.clauseItems.get(ClauseType.Where);
        if(whereClause != null) {
            for(int i = 0; i < whereClause.size(); i++) {
                Object item = whereClause.get(i);
                if(item instanceof BinaryCondition && modified.containsKey(item)) {
                    whereClause.set(i, ((BinaryCondition)item).getRight());
                }
            }
        }
        if(this.havingClause != null) {
            for(int i = 0; i < this.havingClause.size(); i++) {
                Object item = this.havingClause.get(i);
                if(item instanceof BinaryCondition && modified.containsKey(item)) {
                    this.havingClause.set(i, ((BinaryCondition)item).getRight());
                }
            }
        }
    }
}
