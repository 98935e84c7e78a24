package EldaVan;

import java.util.List;

final class ExceptionCollectingVisitor extends AbstractRule {

  public ExceptionCollectingVisitor(final RuleContext baseContext, final List<Exception> errors) {
    super(RuleKind.CriteriaWithNot, baseContext, errors);
  }

  @Override
  public void visit(final SqlVisitor visitor, final VisitContext visitorContext) {
    final SqlParser parsedSQL = new SqlParser(visitor);
    try {
      new SqlChecker().check(parsedSQL);
    } catch(final Exception e) {
      errors.add(e);
    }
  }

  @Override
  protected boolean accepts(final SqlVisitor visitor) {
    return isApplicable(visitor);
  }

}
