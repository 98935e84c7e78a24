/*
 * Runs an InListDeduplicator over each node that isInListCandidate accepts. Any exception from the
 * rewrite is added to the shared errors list instead of being thrown to the caller.
 */
package EldaVan;

import java.util.List;

public final class DeduplicateInListValuesRule extends AbstractRule {
   public DeduplicateInListValuesRule(QueryContext context, List<Exception> errors) {
      super(RewriteRuleType.DeduplicateInListValues, context, errors);
   }

   @Override
   public void apply(SqlVisitor node, QueryContext state) {
      try {
         InListDeduplicator deduplicator = new InListDeduplicator();
         deduplicator.visit(new SqlParser(node));
      } catch (Exception e) {
         this.errors.add(e);
      }

   }

   @Override
   protected boolean matches(SqlVisitor node) {
      return this.isInListCandidate(node);
   }
}
