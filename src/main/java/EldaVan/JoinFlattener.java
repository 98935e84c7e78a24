package EldaVan;

import java.util.List;

/**
 * Turns a SELECT over several tables joined by WHERE conditions into a chain
 * of explicit INNER JOINs whose ON clauses take the matching conditions.
 */
public class JoinFlattener extends QueryRewriter
{
  public JoinFlattener(QueryRewriter parent, List<Exception> queryRewriteLogger)
  {
    super(parent, queryRewriteLogger);
  }
  
  @Override
  public void rewrite(SqlVisitor q, QueryContext context, RewriteOptions options)
    throws Exception
  {
    // For a UNION, each side is flattened on its own.
    if ((q instanceof UnionStatement))
    {
      rewrite(((UnionStatement)q).getLeft(), context, options);
      rewrite(((UnionStatement)q).getRight(), context, options);
      
      return;
    }
    SelectStatement s = (SelectStatement)q;
    if (s.from() == null) {
      return;
    }
    // Subqueries are expanded before the join chain is rebuilt, and they stay expanded even if
    // flattening is abandoned.
    new SubqueryExpander(this, metadata, context, options).expand(s);
    
    boolean success = true;
    NodeList<JoinClause> jj = s.getJoins();
    NodeList<TableRef> jrRList = new NodeList();
    TableRef tr0 = s.from();
    // Each table is copied without its join or nested reference so the chain can be rebuilt from
    // plain tables. One ON clause is kept per joined table, so ons always has one entry fewer than
    // jrRList.
    jrRList.add(TableRef.builder(tr0.getCatalog(), tr0.getSchema(), tr0.getName())
      .alias(tr0.getAlias())
      .with((JoinClause) null)
      .with((TableRef) null)
      .with(tr0.getColumnList())
      .with(tr0.getHints())
      .with(tr0.getPartitions())
      .with(tr0.getFlags())
      .build());
    
    NodeList ons = new NodeList();
    for (JoinClause j : jj)
    {
      // only plain inner or natural joins over real tables can be flattened
      if (((j.getType() != JoinType.INNER) && (j.getType() != JoinType.NATURAL)) || 
        (j.getTable().isDerived()))
      {
        // A single outer or derived join stops the whole rewrite and leaves FROM and WHERE
        // unchanged.
        success = false;
        break;
      }
      TableRef tr = j.getTable();
      jrRList.add(TableRef.builder(tr.getCatalog(), tr.getSchema(), tr.getName())
        .alias(tr.getAlias())
        .with((JoinClause) null)
        .with((TableRef) null)
        .with(tr.getColumnList())
        .with(tr.getHints())
        .with(tr.getPartitions())
        .with(tr.getFlags())
        .build());
      ons.add(j.getCondition());
    }
    if (!success) {
      return;
    }
    NodeList jcList = new NodeList();
    NodeList remains = new NodeList();
    
    // WHERE is split into join conditions and the rest. removeJoinCondition casts both sides of
    // each join condition to ColumnRef.
    JoinUtils.splitConditions(q.getCondition(), jcList, remains);
    // With only one table or no join condition there is nothing to move.
    if ((jrRList.size() < 2) || (jcList.size() == 0)) {
      return;
    }
    TableRef tr = (TableRef)jrRList.get(0);
    for (int i = 0; i < jrRList.size() - 1; i++)
    {
      Expression on = (Expression)ons.get(i);
      // Table i+1 keeps its own ON and gains the first WHERE condition linking it to any earlier
      // table. For a, b, c: b is matched to a, then c to a, then c to b.
      on = (Expression)JoinUtils.and(on, findJoinCondition(jcList, 0, i, i + 1, jrRList));
      tr = JoinUtils.join(tr, (TableRef)jrRList.get(i + 1), JoinType.INNER, false, false, on);
    }
    q.setFrom(tr);
    Expression whereFilter = null;
    // Join conditions that no table took go back into WHERE, chained left-deep as ((c1 AND c2) AND
    // c3). With none left, WHERE becomes null.
    remains.addAll(jcList);
    for (Expression c : (NodeList<Expression>) remains)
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
  private Comparison findJoinCondition(NodeList<Comparison> ons, int from, int until, int tr, NodeList<TableRef> jrRList)
  {
    TableRef tr2 = (TableRef)jrRList.get(tr);
    for (int i = from; i <= until; i++)
    {
      Comparison on = removeJoinCondition(ons, (TableRef)jrRList.get(i), tr2);
      if (on != null) {
        return on;
      }
    }
    return null;
  }
  
  private Comparison removeJoinCondition(NodeList<Comparison> onList, TableRef tr1, TableRef tr2)
  {
    int targetId = -1;
    for (int i = 0; i < onList.size(); i++)
    {
      ColumnRef r1 = (ColumnRef)((Comparison)onList.get(i)).getLeft();
      ColumnRef r2 = (ColumnRef)((Comparison)onList.get(i)).getRight();
      TableRef tr1_2nd = r1.getTable();
      TableRef tr2_2nd = r2.getTable();
      // Tables are matched by alias in either order, so a.x = b.y and b.y = a.x both link a and b.
      if (((TextUtil.namesMatch(tr1_2nd.getAlias(), tr1.getAlias())) && 
        (TextUtil.namesMatch(tr2_2nd.getAlias(), tr2.getAlias()))) || 
        ((TextUtil.namesMatch(tr1_2nd.getAlias(), tr2.getAlias())) && 
        (TextUtil.namesMatch(tr2_2nd.getAlias(), tr1.getAlias()))))
      {
        targetId = i;
        break;
      }
    }
    Comparison target = null;
    if (targetId != -1)
    {
      target = (Comparison)onList.get(targetId);
      onList.remove(targetId);
    }
    return target;
  }
}
