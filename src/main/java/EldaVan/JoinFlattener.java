package EldaVan;

import java.util.List;

/**
 * Turns a SELECT over several tables joined by WHERE conditions into a chain
 * of explicit INNER JOINs whose ON clauses take the matching conditions.
 */
public class JoinFlattener extends QueryTreeRewriter
{
  public JoinFlattener(QueryTreeRewriter parent, List<Exception> queryRewriteLogger)
  {
    super(parent, queryRewriteLogger);
  }
  
  @Override
  public void rewrite(SqlVisitor q, QueryContext context, ParentInfo options)
    throws Exception
  {
    // For a UNION, each side is flattened on its own.
    if ((q instanceof UnionSource))
    {
      rewrite(((UnionSource)q).getLeft(), context, options);
      rewrite(((UnionSource)q).getRight(), context, options);
      
      return;
    }
    SelectStatement s = (SelectStatement)q;
    if (s.from() == null || s.from().isDerived()) {
      return;
    }
    // Subqueries are expanded before the join chain is rebuilt, and they stay expanded even if
    // flattening is abandoned.
    new SubqueryRewriteWalker(this, errors, context, options).walk(s);
    
    boolean success = true;
    SyntaxItemList<JoinSpec> jj = s.getJoins();
    SyntaxItemList<ColumnRef> jrRList = new SyntaxItemList();
    ColumnRef tr0 = s.from();
    // Each table is copied without its join or nested reference so the chain can be rebuilt from
    // plain tables. One ON clause is kept per joined table, so ons always has one entry fewer than
    // jrRList.
    jrRList.add(ColumnRef.of(tr0.getCatalog(), tr0.getSchema(), tr0.getName())
      .alias(tr0.getAlias())
      .hints(tr0.getHints()).bound()
      .build());
    
    SyntaxItemList ons = new SyntaxItemList();
    for (JoinSpec j : jj)
    {
      // only plain inner joins over real tables can be flattened (a natural join would lose the
      // equality of its same-named columns)
      if ((j.getType() != JoinType.INNER) || 
        (j.getTable().isDerived()))
      {
        // A single outer, natural or derived join stops the whole rewrite and leaves FROM and
        // WHERE unchanged.
        success = false;
        break;
      }
      ColumnRef tr = j.getTable();
      jrRList.add(ColumnRef.of(tr.getCatalog(), tr.getSchema(), tr.getName())
        .alias(tr.getAlias())
        .hints(tr.getHints()).bound()
        .build());
      ons.add(j.getCondition());
    }
    if (!success) {
      return;
    }
    SyntaxItemList jcList = new SyntaxItemList();
    SyntaxItemList remains = new SyntaxItemList();
    
    // WHERE is split into join conditions and the rest. removeJoinCondition casts both sides of
    // each join condition to ColumnExpr.
    JoinUtils.splitConditions(q.getCondition(), jcList, remains);
    // With only one table or no join condition there is nothing to move.
    if ((jrRList.size() < 2) || (jcList.size() == 0)) {
      return;
    }
    ColumnRef tr = jrRList.get(0);
    for (int i = 0; i < jrRList.size() - 1; i++)
    {
      Expression on = (Expression)ons.get(i);
      // Table i+1 keeps its own ON and gains the first WHERE condition linking it to any earlier
      // table. For a, b, c: b is matched to a, then c to a, then c to b.
      on = (Expression)JoinUtils.and(on, findJoinCondition(jcList, 0, i, i + 1, jrRList));
      tr = JoinUtils.join(tr, jrRList.get(i + 1), JoinType.INNER, on);
    }
    s.setFrom(tr);
    Expression whereFilter = null;
    // Join conditions that no table took go back into WHERE, chained left-deep as ((c1 AND c2) AND
    // c3). With none left, WHERE becomes null.
    remains.addAll(jcList);
    for (Expression c : (SyntaxItemList<Expression>) remains)
    {
      if (whereFilter == null)
      {
        whereFilter = c;
        continue;
      }
      whereFilter = new BinaryExpr(whereFilter, LogicalOperator.And, c);
    }
    q.setCondition(whereFilter);
  }
  
  /**
   * Tables from..until are searched in order. The first matching condition is removed from ons, so
   * it is used only once.
   */
  private BinaryCondition findJoinCondition(SyntaxItemList<BinaryCondition> ons, int from, int until, int tr, SyntaxItemList<ColumnRef> jrRList)
  {
    ColumnRef tr2 = jrRList.get(tr);
    for (int i = from; i <= until; i++)
    {
      BinaryCondition on = removeJoinCondition(ons, jrRList.get(i), tr2);
      if (on != null) {
        return on;
      }
    }
    return null;
  }
  
  private BinaryCondition removeJoinCondition(SyntaxItemList<BinaryCondition> onList, ColumnRef tr1, ColumnRef tr2)
  {
    int targetId = -1;
    for (int i = 0; i < onList.size(); i++)
    {
      ColumnExpr r1 = (ColumnExpr)onList.get(i).getLeft();
      ColumnExpr r2 = (ColumnExpr)onList.get(i).getRight();
      ColumnRef tr1_2nd = r1.getTableRef();
      ColumnRef tr2_2nd = r2.getTableRef();
      // Tables are matched by alias in either order, so a.x = b.y and b.y = a.x both link a and b.
      if (((StringUtils.equalsIgnoreCase(tr1_2nd.getAlias(), tr1.getAlias())) && 
        (StringUtils.equalsIgnoreCase(tr2_2nd.getAlias(), tr2.getAlias()))) || 
        ((StringUtils.equalsIgnoreCase(tr1_2nd.getAlias(), tr2.getAlias())) && 
        (StringUtils.equalsIgnoreCase(tr2_2nd.getAlias(), tr1.getAlias()))))
      {
        targetId = i;
        break;
      }
    }
    BinaryCondition target = null;
    if (targetId != -1)
    {
      target = onList.get(targetId);
      onList.remove(targetId);
    }
    return target;
  }
}
