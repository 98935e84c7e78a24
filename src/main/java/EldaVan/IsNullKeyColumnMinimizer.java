/*
 * Rewrite rule of type MinimizeIsnullKeyColumn: for a matching node it runs an IsNullRewriter from
 * the rule's root over a parser built on the node, adding any failure to the shared error list
 * instead of throwing.
 */
package EldaVan;

import java.util.List;

final class IsNullKeyColumnMinimizer
  extends AbstractRule {

    public IsNullKeyColumnMinimizer(QueryContext compiler, List<Exception> errors) {
        super(RewriteRuleType.MinimizeIsnullKeyColumn, compiler, errors);
    }

    @Override
    public void apply(SqlVisitor node, QueryContext context) {
        try {
            new IsNullRewriter(this.root).rewrite(new SqlParser(node));
        } catch(Exception error) {
            this.errors.add(error);
        }
    }

    @Override
    protected boolean matches(SqlVisitor node) {
        return this.isCandidate(node);
    }
}
