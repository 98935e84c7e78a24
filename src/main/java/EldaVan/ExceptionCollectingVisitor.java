/*
 * Runs SqlChecker over each statement the rule is applied to. It adds any exception to the errors
 * list passed in, instead of throwing, so one failure does not end the pass. It registers as a
 * CriteriaWithNot rule and matches exactly where isApplicable does.
 */
package EldaVan;

import java.util.List;

final class ExceptionCollectingVisitor extends AbstractRule {

  public ExceptionCollectingVisitor(final QueryContext baseContext, final List<Exception> errors) {
    super(RewriteRuleType.CriteriaWithNot, baseContext, errors);
  }

  @Override
  public void apply(final SqlVisitor visitor, final QueryContext visitorContext) {
    final SqlParser parsedSQL = new SqlParser(visitor);
    try {
      new SqlChecker().check(parsedSQL);
    } catch(final Exception e) {
      errors.add(e);
    }
  }

  @Override
  protected boolean matches(final SqlVisitor visitor) {
    return isApplicable(visitor);
  }

}
