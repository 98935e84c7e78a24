package EldaVan;

import java.util.List;

/**
 * A CriteriaVisitor is a Rule that searches for criteria expressions and swaps them where appropriate.
 */

final class CriteriaVisitor
        extends AbstractRule {
    /**
     * Constructor for the CriteriaVisitor object.
     *
     * @param rpoConnection The context for the statement.
     * @param paErrors      The list of errors.
     */
    public CriteriaVisitor(QueryContext rpoConnection,
                           List<Exception> paErrors) {
        // Registers this rule under RuleKind.Criteria.
        super(RewriteRuleType.Criteria,
              rpoConnection, paErrors);
    }

    /**
     * Visits a Criteria expression.
     *
     * @param rpoStatement The SQL statement in which the expression appeared.
     * @param rpoNode     The expression that was found.
     */
    @Override
    public void visitCriteria(SqlVisitor rpoStatement,
                              Condition rpoNode) {
        // The parser wraps the whole statement that contains the criteria.
        SqlParser rpoParser = new SqlParser(rpoStatement);
        try {
            ComparisonFlipper oFixer = new ComparisonFlipper();
            oFixer.transform(rpoParser.getStatement());
        } catch (Exception e) {
            // Failures are collected rather than thrown, so visiting continues with the next
            // expression.
            errors.add(e);
        }
    }

    /**
     * Determines whether this rule applies to the given statement.
     *
     * @param rpoStatement The statement that we are checking.
     * @return <code>true</code> if it applies; otherwise <code>false</code>
     */
    @Override
    protected boolean matches(SqlVisitor
                                                 rpoStatement) {
        // Delegates the decision to the inherited appliesTo check.
        return appliesTo(rpoStatement);
    }
}
