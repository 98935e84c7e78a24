/*
 * Turns QueryTracer callbacks into calls to abstract trace hooks that subclasses implement,
 * applying explain-mode filtering and timing along the way. Each start callback (traceQuery and
 * the four traceTimed methods) pushes exactly one entry onto two parallel stacks: a suppression
 * flag and a start time, or -1 when untimed. Only onError pops that pair, so starts and errors
 * nest like calls. While the top flag marks a hidden explain-mode event, the follow-up callbacks
 * for operations, codes, entries and connections are skipped. The priority and elapsed fields are
 * set only around a single hook call and are reset in finally blocks, so subclasses should read
 * them inside the hook.
 */
package EldaVan;

import java.util.Stack;

/**
 * Base class for SQL tracing helpers used with EXPLAIN and driver diagnostics.
 */
public abstract class AbstractSqlTracer implements QueryTracer {
    /**
     * Priority in effect between hook calls; every start callback restores it in a finally block
     * after its hook returns or throws.
     */
    protected static final TracePriority defaultPriority = TracePriority.UNKNOWN;

    protected final Object lock = new Object();
    /**
     * Fixed at construction from explainMode: "explain" when true, "tracing" otherwise.
     */
    protected final String label;

    protected int depth = 0;

    protected final int id;
    protected final String name;
    /**
     * Read only by traceQuery: when true, the query start time is recorded and the banner hook
     * runs with HIGH priority.
     */
    protected boolean timed;
    protected final boolean explainMode;
    /**
     * Starts false and matters only in explain mode, where it decides the results of needsTrace
     * and passesFilter.
     */
    protected boolean enabled = false;

    /**
     * Parallel to timeStack: each start callback pushes one entry onto both stacks and onError
     * pops one from both, so the two stay the same height.
     */
    private final BooleanStack flagStack = new BooleanStack();
    private final LongStack timeStack = new LongStack();

    /**
     * Elapsed milliseconds of the event being reported by onError, or -1 when unknown; it is
     * meaningful only while traceError runs and is consumed by takeElapsedText.
     */
    private long elapsedMillis = -1L;
    protected TracePriority priority = defaultPriority;

    protected AbstractSqlTracer(int pId, String pName, boolean pExplainMode) {
        this.id = pId;
        this.name = pName;
        this.explainMode = pExplainMode;
        this.label = pExplainMode ? "explain" : "tracing";
    }

    /**
     * Set the "enabled" flag for this tracer.
     *
     * @param pbEnabled The "enabled" flag
     */
    public void setEnabled(boolean pbEnabled) {
        this.enabled = pbEnabled;
    }

    /**
     * True only in explain mode while the tracer is disabled, so it is always the negation of
     * passesFilter.
     */
    protected boolean needsTrace() {
        if (!explainMode) {
            return false;
        }
        return !enabled;
    }

    /**
     * Outside explain mode every event passes; in explain mode an event passes only while the
     * tracer is enabled.
     */
    protected boolean passesFilter() {
        if (!explainMode) {
            return true;
        }
        return enabled;
    }

    protected abstract void traceStartWithAttrs(QueryHandle poConn,
                                                String psBanner,
                                                String[] paAttrNames,
                                                String[] paAttrValues)
      throws Exception;

    protected abstract void traceStatement(QueryHandle poConn,
                                           String psStatement)
      throws Exception;

    protected abstract void traceStatementWithCount(
          QueryHandle poConn,
          String psStatement,
          int pnCount)
      throws Exception;

    protected abstract void traceExecution(SqlVisitor poStatement,
                                           String psVerb)
      throws Exception;

    protected abstract void traceText(String psText)
      throws Exception;

    protected abstract void traceError(Exception poException,
                                       Result poResult)
      throws Exception;

    protected abstract void traceOperation(String psText,
                                           TraceTarget poObject)
      throws Exception;

    protected abstract void traceCode(int pnTrap,
                                      String psLabel)
      throws Exception;

    protected abstract void traceEntry(TraceEntry poEntry,
                                       ClauseType peType)
      throws Exception;

    protected abstract void traceConnection(QueryHandle poConn)
      throws Exception;

    /**
     * In explain mode, a hidden event is recorded as suppressed so that its later callbacks are skipped.
     */
    private boolean startTimed(boolean pbEnabled) {
        // Returns true when it has pushed the suppressed entry, which tells the caller to return
        // without tracing. When it returns false nothing has been pushed, and the caller must push
        // its own pair so each start still leaves exactly one pair.
        if (pbEnabled && explainMode) {
            flagStack.pushFlag(true);
            timeStack.pushTime(-1L);
            return true;
        }
        return false;
    }

    @Override
    public void traceQuery(QueryHandle poConn,
                           String psQuery,
                           boolean pbHasStatement,
                           int pnRowCount)
      throws Exception {
        // A query start is never suppressed; this pair is what the matching onError will pop.
        flagStack.pushFlag(false);
        timeStack.pushTime(timed ? nowMillis() : -1L);

        String[] aNames;
        String[] aValues;
        String sBanner = psQuery;

        // Explain mode traces a fixed banner with only the new_query attribute. Otherwise the
        // query text is the banner and the row count is sent as instance; for example, row count 3
        // gives names {instance, new_query} with the text of 3 first among the values.
        if (explainMode) {
            aNames = new String[] {"new_query"};
            aValues = new String[] {StringUtils.fromBoolean(pbHasStatement)};
            sBanner = "Prepare to execute";
        } else {
            aNames = new String[] {"instance", "new_query"};
            aValues = new String[] {
                  StringUtils.fromInt(pnRowCount),
                  StringUtils.fromBoolean(pbHasStatement)
            };
        }

        // Priority is raised only for the duration of this hook call and is restored even when the
        // hook throws.
        priority = timed ? TracePriority.HIGH : defaultPriority;
        try {
            traceStartWithAttrs(poConn,
                                sBanner,
                                aNames,
                                aValues);
        } finally {
            priority = defaultPriority;
        }
    }

    @Override
    public void traceTimedStatement(QueryHandle poConn,
                                    TraceEvent poTimer)
      throws Exception {
        // Hidden explain-mode events stop here after startTimed has pushed the suppressed entry;
        // the three timed callbacks below follow the same pattern.
        if (startTimed(poTimer.isHidden())) {
            return;
        }
        flagStack.pushFlag(false);
        // A start time is taken only for timed events; -1 tells onError to report no elapsed time.
        timeStack.pushTime(poTimer.isTimed() ?
                                              nowMillis() : -1L);
        // The event's priority is visible to traceStatement only while that hook runs.
        priority = poTimer.getPriority();
        try {
            traceStatement(poConn, poTimer.getText());
        } finally {
            priority = defaultPriority;
        }
    }

    @Override
    public void traceTimedStatementCount(QueryHandle poConn,
                                         TraceEvent poTimer,
                                         int pnNumber)
      throws Exception {
        if (startTimed(poTimer.isHidden())) {
            return;
        }
        flagStack.pushFlag(false);
        timeStack.pushTime(poTimer.isTimed() ?
                                              nowMillis() : -1L);
        priority = poTimer.getPriority();
        try {
            traceStatementWithCount(poConn,
                                    poTimer.getText(),
                                    pnNumber);
        } finally {
            priority = defaultPriority;
        }
    }

    @Override
    public void traceTimedExecution(SqlVisitor poStatement,
                                    TraceEvent poTimer)
      throws Exception {
        if (startTimed(poTimer.isHidden())) {
            return;
        }
        flagStack.pushFlag(false);
        timeStack.pushTime(poTimer.isTimed() ?
                                              nowMillis() : -1L);
        priority = poTimer.getPriority();
        try {
            traceExecution(poStatement,
                           poTimer.getText());
        } finally {
            priority = defaultPriority;
        }
    }

    @Override
    public void traceTimedText(TraceEvent poTimer)
      throws Exception {
        if (startTimed(poTimer.isHidden())) {
            return;
        }
        flagStack.pushFlag(false);
        timeStack.pushTime(poTimer.isTimed() ?
                                              nowMillis() : -1L);
        priority = poTimer.getPriority();
        try {
            traceText(poTimer.getText());
        } finally {
            priority = defaultPriority;
        }
    }

    @Override
    public void onError(Exception poException,
                        Result poResult)
      throws Exception {
        // Both stacks are popped before any check, so they stay paired even when the error is
        // suppressed. On empty stacks, the defaults false and -1 let the error be traced with no
        // elapsed time.
        boolean bSuppressed = flagStack.popFlag();
        long nStart = timeStack.popTime();
        if (bSuppressed) {
            elapsedMillis = -1L;
            return;
        }
        // For example, a start of 1000 and a current time of 1250 give elapsedMillis 250, which
        // traceError can read once through takeElapsedText.
        if (nStart >= 0L) {
            elapsedMillis = nowMillis()
                                            - nStart;
        } else {
            elapsedMillis = -1L;
        }
        try {
            traceError(poException, poResult);
        } finally {
            // Cleared after the hook so that a takeElapsedText call outside onError returns null.
            elapsedMillis = -1L;
        }
    }

    @Override
    public void traceOperationResult(TraceOperation poDesc,
                                     TraceTarget poObject)
      throws Exception {
        // Looks at the top entry without popping it. While the innermost open event is suppressed,
        // results are dropped; with no open event, peekFlag returns false and tracing continues.
        if (flagStack.peekFlag()) {
            return;
        }
        // Outside explain mode every operation is traced; in explain mode, hidden operations are
        // dropped.
        if (!explainMode || !poDesc.isHidden()) {
            traceOperation(poDesc.getText(), poObject);
        }
    }

    @Override
    public void traceCodeFiltered(int pnTrap,
                                  String psLabel,
                                  boolean pbExplain)
      throws Exception {
        if (flagStack.peekFlag()) {
            return;
        }
        // Same rule as for operations: in explain mode, codes flagged for explain are not traced.
        if (!explainMode || !pbExplain) {
            traceCode(pnTrap, psLabel);
        }
    }

    @Override
    public void onEntry(TraceEntry poEntry,
                        ClauseType peType)
      throws Exception {
        // Entries are filtered only by suppression, not by explain mode.
        if (flagStack.peekFlag()) {
            return;
        }
        traceEntry(poEntry, peType);
    }

    @Override
    public void onConnection(QueryHandle poConn)
      throws Exception {
        if (flagStack.peekFlag()) {
            return;
        }
        traceConnection(poConn);
    }

    protected static SqlVisitor extractStatement(QueryHandle poConn) {
        if (poConn == null) {
            return null;
        }
        // Returns null when the handle, its command or its parser is missing, rather than
        // throwing.
        SqlParser oParser = (poConn.getCommand() == null)
                                          ? null : poConn.getCommand().getParser();
        return (oParser == null)
                             ? null : oParser.getStatement();
    }

    protected String formatNode(Object poObj,
                                SqlWriter poWriter)
      throws Exception {
        // The checks run in this order, so the first matching type decides the format. The partial
        // clauses match by identity, and any other object yields null.
        if (poObj instanceof Expression) {
            return poWriter.format(
                  (Expression) poObj);
        }
        if (poObj instanceof ColumnRef) {
            return poWriter.writeColumn(
                  (ColumnRef) poObj);
        }
        if (poObj == PartialClause.WHERE) {
            return "WHERE (partial)";
        }
        if (poObj == PartialClause.GROUP_BY) {
            return "GROUP BY (partial)";
        }
        if (poObj instanceof ExpressionWrapper) {
            return poWriter.format(((ExpressionWrapper) poObj).getExpression());
        }
        return null;
    }

    protected String takeElapsedText() {
        // Returns the value once and then clears it; for example, after an elapsed time of 250 the
        // first call returns its text and the next call returns null.
        if (elapsedMillis < 0L) {
            return null;
        }
        String sResult = StringUtils.fromLong(elapsedMillis);
        elapsedMillis = -1L;
        return sResult;
    }

    private long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * On an empty stack, pop and peek return false, which callers read as not suppressed.
     */
    static class BooleanStack {
        private final Stack<Boolean> elements = new Stack<>();

        private BooleanStack() {
        }

        public void pushFlag(boolean pbValue) {
            elements.push(pbValue);
        }

        public boolean popFlag() {
            if (isEmpty()) {
                return false;
            }
            return elements.pop();
        }

        public boolean peekFlag() {
            if (isEmpty()) {
                return false;
            }
            return elements.peek();
        }

        public boolean isEmpty() {
            return elements.isEmpty();
        }
    }

    /**
     * On an empty stack, popTime returns -1, the same value that marks an untimed event.
     */
    static class LongStack {
        private final Stack<Long> values = new Stack<>();

        private LongStack() {
        }

        public void pushTime(long pnValue) {
            values.push(pnValue);
        }

        public long popTime() {
            if (isEmpty()) {
                return -1L;
            }
            return values.pop();
        }

        public boolean isEmpty() {
            return values.isEmpty();
        }
    }
}
