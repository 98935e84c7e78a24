package EldaVan;

import java.util.List;

/**
 * Base class for evaluating WHERE-clause expressions.
 */
abstract class WhereClauseEvaluator {

    protected final ExecutionContext context;
    protected final QueryContext optimizer;
    
    protected final ColumnRef columnRef;
    protected final TableSource tableRef;
    protected final ColumnResolver resolver;
    protected final boolean distinctFlag;
    protected final boolean inListEnabled;

    /** The evaluation result value. */
    private boolean resultFlag;

    /** Cached state: {@code null} while the result flag is set, {@code TRUE} when it is cleared. */
    private Boolean cached;

    /** Indicates if this predicate was skipped. */
    private boolean skipped;

    /** Cached instances of matching items. */
    private CachedValue[] cachedValues;
    
    /** List of cached parts of IN predicates. */
    private List<CachedValue[]> cachedLists;

    /**
     * Constructs a new clause evaluator.
     * 
     * @param context contains context information for the current execution thread
     * @param columnRef the column reference associated with this operation
     * @param tableRef the data source
     * @param resolver resolves columns at execution time
     * @param distinctFlag flag passed on when building the condition
     * @param resultFlag initial value of the result flag
     */
    protected WhereClauseEvaluator(ExecutionContext context, ColumnRef columnRef, TableSource tableRef, ColumnResolver resolver, boolean distinctFlag, boolean resultFlag) {
        this.context = context;
        this.columnRef = columnRef;
        this.tableRef = tableRef;
        this.resolver = resolver;
        this.distinctFlag = distinctFlag;
        // Going through setResultFlag keeps cached and skipped consistent with the initial flag.
        setResultFlag(resultFlag);
        
        // Set after the other fields; the resolver must be non-null, and the index support of the
        // column decides whether IN lists are resolved.
        optimizer = resolver.getOptimizer();
        inListEnabled = optimizer.supportsIndex(columnRef);
    }
    
    /**
     * Returns {@code true} if this predicate applies to the given operand.
     * 
     * @param value the operand to check
     * @param columnFlag the current result flag
     * @return {@code true} if this predicate applies
     */
    protected abstract boolean isMatch(Operand value, boolean columnFlag);

    /**
     * Build a new condition.
     * 
     * @param result the left operand of this expression
     * @param value the right operand of this expression
     * @param distinctFlag the distinct flag of this evaluator
     * @param columnFlag the current result flag
     * @return the built condition
     * @throws Exception if an error occurs
     */
    protected abstract Condition buildCondition(Operand result, Operand value, boolean distinctFlag, boolean columnFlag) throws Exception;
    
    /**
     * Returns {@code true} if the data source supports index operations.
     * 
     * @return {@code true} if the data source supports index operations
     */
    protected abstract boolean canUseIndex();
    
    /**
     * Returns {@code true} if a condition shall be built for the given operands,
     * updating the result flag on the way.
     * 
     * @param result the left operand of this expression
     * @param value the right operand of this expression
     * @return {@code true} if a condition shall be built
     */
    private boolean shouldEvaluate(Operand result, Operand value) {
        // May be null; containsValue treats null as matching nothing.
        List<Object> clauses = optimizer.getClauses(ClauseType.Where);
        // On this path no condition is ever built; the value only decides whether the result flag
        // is cleared.
        if (!optimizer.isActive() && canUseIndex()) {
            if(containsValue(value, clauses) || context.isRestricted(clauses)) {
                // The value is already covered: clear the result flag
                setResultFlag(false);
            }
            return false;
        }
        // isMatch sees the flag as it was before this call, which may set it below.
        if (!isMatch(result, resultFlag)) {
            return false;
        }
        if (context.isRestricted(clauses)) {
            return false;
        }
        // Reached only on the path that returns true, so buildCondition always receives a true
        // flag.
        setResultFlag(true);
        return true;
    }
    
    /**
     * Returns {@code true} if the list of possible values contains the given expression.
     * The result may be a scalar or list of scalars.
     * 
     * @param value the right operand of this expression
     * @param clauses list of possible values
     * @return {@code true} if the list of possible values contains the given expression
     */
    private boolean containsValue(Operand value, List<Object> clauses) {
        if(clauses == null) {
            // None
            return false;
        }
        if(value instanceof InListExpr) {
            // List
            Expression expr = ((InListExpr) value).getExpression();
            // Compared by identity: an equal but distinct expression object does not count as
            // contained.
            for (Object constant : clauses) {
                if (constant == expr) {
                    return true;
                }
            }
            return false;
        }
        // Repeated value
        return value.matchesAny(clauses);
    }

    /**
     * Evaluates the operands and builds a condition if possible.
     * 
     * @param result the left operand of this expression
     * @param value the right operand of this expression
     * @return the new condition, {@code null} otherwise
     * @throws Exception
     *             if an error occurs while building the condition
     */
    Condition evaluate(Operand result, Operand value) throws Exception {
        if (!shouldEvaluate(result, value)) {
            // Predicate is not compatible with the context: no need to evaluate
            return null;
        }
        return buildCondition(result, value, distinctFlag, resultFlag);
    }
    
    /**
     * Resets this state of this function.
     */
    protected void resetState() {
        // Unlike setResultFlag, this stores FALSE in cached and leaves the result flag unchanged.
        this.cached = false;
        this.skipped = false;
    }

    /**
     * Marks this predicate as being skipped.
     */
    protected void markSkipped() {
        // As in resetState, cached becomes FALSE and the result flag is kept.
        this.cached = false;
        this.skipped = true;
    }

    /**
     * @param cachedValues the cachedValues to set
     */
    protected void setCachedValues(CachedValue[] cachedValues) {
        this.cachedValues = cachedValues;
    }

    /**
     * @param cachedLists the cachedList to set
     */
    protected void setCachedLists(List<CachedValue[]> cachedLists) {
        this.cachedLists = cachedLists;
    }

    /**
     * @return the resultFlag
     */
    boolean getResultFlag() {
        return resultFlag;
    }

    /**
     * @return the cached
     */
    Boolean getCached() {
        return cached;
    }

    /**
     * @return the skipped
     */
    boolean isSkipped() {
        return skipped;
    }

    /**
     * @return the cachedValues
     */
    CachedValue[] getCachedValues() {
        return cachedValues;
    }

    /**
     * @return the cachedLists
     */
    List<CachedValue[]> getCachedLists() {
        return cachedLists;
    }

    /**
     * Returns the cache entry for the current session and current statement, or {@code null} if no valid entry is defined.
     * 
     * @return the cache entry for the current session and current statement
     */
    protected CacheEntry lookupSession() {
        Object obj = optimizer.lookup(context.getKey());
        // Entries that are not CacheEntry instances or are no longer valid are treated as absent.
        return obj instanceof CacheEntry && ((CacheEntry) obj).isValid() ? (CacheEntry) obj : null;
    }


    /**
     * Returns the resolved values of the IN list, or {@code null} if the IN list is not eligible.
     * Reports a message in the event that IN list values are repeated, and compacts the list to contain only distinct values.
     * 
     * @param inList the IN list to resolve
     * @param distinctFlag flag passed on when resolving the IN list
     * @param cacheEntry the cache entry for the current session and current statement, or {@code null} if no entry exists
     * @return the resolved values of the IN list, or {@code null}
     * @throws Exception if an error occurs
     */
    protected List<CachedValue[]> buildValueList(InListExpr inList, boolean distinctFlag, CacheEntry cacheEntry) throws Exception {
        // An existing cache entry lets the IN list be resolved even when the column has no index
        // support.
        if (!inListEnabled && cacheEntry == null) {
            return null;
        }
        LogSession logSession = optimizer.getLogSession();
        List<CachedValue[]> values = inList.resolve(logSession, distinctFlag);
        // The cache-enabled resolver is used only when a cache entry exists and repeats are
        // allowed.
        List<CachedValue[]> filteredValues = InListExpr.dedupe(values, cacheEntry == null || !resolver.getSettings().isAllowRepeats() ? resolver : resolver.withCache(true));
        // Compared by reference, so the log runs only when dedupe returns a different list; 5
        // values with 2 repeats logs 2.
        if (filteredValues != values) {
            logSession.log(LogMessage.create("Repeated values of the IN list are removed: " + (values.size() - filteredValues.size())), Level.INFO);
        }
        return filteredValues;
    }

    /**
     * Sets the result flag and resets the cached and skipped states.
     * 
     * @param resultFlag the flag to set 
     */
    private void setResultFlag(boolean resultFlag) {
        this.resultFlag = resultFlag;
        // true gives a null cached state, false gives TRUE.
        this.cached = resultFlag ? null : Boolean.TRUE;
        this.skipped = false;
    }

}
