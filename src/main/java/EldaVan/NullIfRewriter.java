/*
 * Rewrites a two-argument NULLIF call into a CASE function item made of plain IS and NOT_EQUAL
 * conditions, keeping any alias. rewrite casts to FunctionItem and reads two arguments without
 * checking, so canRewrite must accept the item first.
 */
package EldaVan;

final class NullIfRewriter implements ExpressionRewriter {
  @Override
  public Expression rewrite(SelectItem item) throws Exception {
    if (!StringUtils.equalsIgnoreCase("NULLIF", item.getName())) {
      return item;
    }

    final FunctionItem in = (FunctionItem)item;
    SyntaxItemList <Expression> ce = new SyntaxItemList<Expression>();

    // The list starts with a null entry, then alternates condition and value, and ends with a NULL
    // fallback. Traced: both null gives NULL, either null gives the first argument, and differing
    // values give the first argument. Equal values fall through to NULL, so NULLIF(5, 5) yields
    // NULL and NULLIF(5, 3) yields 5.
    ce.add(null);

    ce.add(new BinaryExpr(
        new BinaryCondition(
            in.getArguments().get(0),
            Operator.IS,
            new LiteralExpr(AggregateRef.nullValue())
        ),
        LogicalOperator.And,
        new BinaryCondition(
            in.getArguments().get(1),
            Operator.IS,
            new LiteralExpr(AggregateRef.nullValue())
        )
    ));

    ce.add(new LiteralExpr(AggregateRef.nullValue()));

    ce.add(new BinaryExpr(
        new BinaryCondition(
            in.getArguments().get(0),
            Operator.IS,
            new LiteralExpr(AggregateRef.nullValue())
        ),
        LogicalOperator.Or,
        new BinaryCondition(
            in.getArguments().get(1),
            Operator.IS,
            new LiteralExpr(AggregateRef.nullValue())
        )
    ));

    ce.add(in.getArguments().get(0));

    ce.add(new BinaryCondition(
        in.getArguments().get(0),
        Operator.NOT_EQUAL,
        in.getArguments().get(1)
    ));

    ce.add(in.getArguments().get(0));

    ce.add(new LiteralExpr(AggregateRef.nullValue()));

    if (item.hasAlias()) {
      return new FunctionItem("CASE", in.getAlias(), ce);
    } else {
      return new FunctionItem("CASE", ce);
    }
  }

  @Override
  public boolean canRewrite(SelectItem item) {
    if (!(item instanceof FunctionItem)) {
      return false;
    }

    final FunctionItem in = (FunctionItem)item;

    return StringUtils.equalsIgnoreCase("NULLIF", in.getName()) && 2 == in.getArguments().size();
  }
}
