/*
 * Runs an IntervalRewriter over matching nodes, but only when the connection does not report
 * interval support. Exceptions from a rewrite are added to the shared errors list instead of being
 * thrown.
 */
package EldaVan;

import java.util.List;

public final class TransformIntervalRule extends AbstractRule {
   public TransformIntervalRule(QueryContext context, ConnectionSettings options, List<Exception> errors) {
      super(RewriteRuleType.TransformIntervalToDateAdd, context, errors);
      this.options = options;
   }

   @Override
   public void apply(SqlVisitor node, QueryContext state) {
      try {
         IntervalRewriter rewriter = new IntervalRewriter();
         rewriter.visit(new SqlParser(node));
      } catch (Exception e) {
         this.errors.add(e);
      }

   }

   @Override
   protected boolean matches(SqlVisitor node) {
      // Null options or an unset SupportIntervalExpressions count as no support, so the rule then
      // matches any RowSource.
      if (this.supportsIntervals()) {
         return false;
      } else {
         return node instanceof RowSource || this.isIntervalCandidate(node);
      }
   }

   private boolean supportsIntervals() {
      return this.options != null && this.options.getBoolean(ConnectionOption.SupportIntervalExpressions, false);
   }

   private final ConnectionSettings options;
}
