/*
 * Inlines common table expressions while rewriting SQL. Each column reference that findCte
 * resolves to a CTE gets a new reference whose source is the CTE's query, which is cloned and
 * visited again inside the CTE's own scope. When the CTE declares a column list, that query is
 * rewritten with alias-replacement options, the leftmost select's items take the listed names as
 * aliases, and unqualified ORDER BY references in the union blocks are remapped to the new names.
 * hasRenamedColumns reports whether any such CTE was referenced.
 */
package EldaVan;

import java.util.ArrayList;

class CteColumnRewriter
  extends SqlRewriter
{
  private boolean usedRenamedColumns;
  /**
   * Aliases in GROUP BY, ORDER BY and HAVING are replaced before rewriteSubquery overwrites the
   * select-item aliases, so those clauses no longer rely on the old names.
   */
  private static final RewriteOptions OPTIONS = new RewriteOptionsBuilder().set(RewriteOption.ReplaceAliasInGroupBy, Boolean.valueOf(true)).set(RewriteOption.ReplaceAliasInOrderBy, Boolean.valueOf(true)).set(RewriteOption.ReplaceAliasInHaving, Boolean.valueOf(true)).build();
  
  @Override
  protected boolean visitNode(SqlVisitor node, boolean changed)
    throws Exception
  {
    // visitChildren sits left of the || so children are visited even when changed is already true;
    // the other order would skip them.
    return visitChildren(node) || changed;
  }
  
  @Override
  protected ColumnRef visitColumn(ColumnRef column)
    throws Exception
  {
    ColumnRef ref = super.visitColumn(column);
    CteEntry cte = findCte(ref);
    if (cte != null) {
      // The expanding flag stops a CTE from being inlined inside its own expansion, which would
      // recurse without end; such a reference only sets used, which aliasCte then passes to
      // AliasedSource.
      if (!cte.expanding)
      {
        RowSource source = aliasCte(cte);
        ref = ColumnRef.of(ref.getCatalog(), ref.getSchema(), cte.definition.getName()).alias(ref.getAlias()).source(source).join(ref.getJoin()).build();
      }
      else
      {
        // referenced again while its own query is being expanded
        cte.used = true;
      }
    }
    // A reference to a CTE with a column list sets the flag that hasRenamedColumns reports.
    if (cte != null && cte.definition.getColumnNames() != null) {
      usedRenamedColumns = true;
    }
    return ref;
  }
  
  private RowSource aliasCte(CteEntry cte)
    throws Exception
  {
    cte.expanding = true;
    CteScope outerScope = cteScope;
    // Names inside the CTE's query resolve in the CTE's own scope; finally restores the outer
    // scope and clears expanding even when the rewrite throws.
    cteScope = cte.scope;
    try
    {
      RowSource rewritten = rewriteCteQuery(cte.definition.getQuery());
      RowSource renamed = rewriteSubquery(rewritten, cte.definition);
      RowSource result;
      if ((renamed instanceof UnionSource)) {
        result = new AliasedSource((UnionSource)renamed, cte.definition.getName(), cte.used);
      } else {
        result = renamed;
      }
      return result;
    }
    finally
    {
      cteScope = outerScope;
      cte.expanding = false;
    }
  }
  
  // Applies the CTE's column list to the select items and to unqualified ORDER BY references.
  private RowSource rewriteSubquery(RowSource source, CommonTableExpression definition)
    throws Exception
  {
    ArrayList columnNames = definition.getColumnNames();
    if ((columnNames == null) || (columnNames.size() == 0)) {
      return source;
    }
    String cteName = definition.getName();
    SqlParser parser = new SqlParser(source);
    RewriteOptions options = OPTIONS;
    parser.rewrite(options, (QueryContext)null);
    RowSource rewritten = (RowSource)parser.getStatement();
    ArrayList blocks = new ArrayList<>();
    RowSource current;
    // Walks the left spine of unions: for (A UNION B) UNION C, blocks holds the outer then the
    // inner union and current ends at A.
    for (current = rewritten; (current instanceof UnionSource); current = ((UnionSource)current).getLeft()) {
      blocks.add((UnionSource)current);
    }
    if (!(current instanceof SelectStatement)) {
      return rewritten;
    }
    SelectStatement select = (SelectStatement)current;
    SyntaxItemList items = select.items();
    int count = items == null ? 0 : items.size();
    String[] originalNames = new String[count];
    SyntaxItemList renamedItems = new SyntaxItemList<>();
    for (int j = 0; j < count; j++)
    {
      SelectItem item = (SelectItem)items.get(j);
      originalNames[j] = item.getAlias();
      // Items are renamed by position: item j takes the j-th name of the CTE's column list, and
      // its old alias is kept in originalNames for the ORDER BY pass.
      renamedItems.add(renameColumn(item, (String)columnNames.get(j), cteName));
    }
    select.setItems(renamedItems);
    for (int j = 0; j < blocks.size(); j++)
    {
      UnionSource block = (UnionSource)blocks.get(j);
      SyntaxItemList orderBy = block.getOrderBy();
      if ((orderBy != null) && (orderBy.size() != 0))
      {
        SyntaxItemList newOrderBy = new SyntaxItemList<>();
        for (int k = 0; k < orderBy.size(); k++)
        {
          OrderItem sortItem = (OrderItem)orderBy.get(k);
          Expression expression = sortItem.getExpression();
          // Only unqualified column references are remapped, matched case-insensitively against
          // the old aliases with the first match winning: for item "price AS p" under list (cost),
          // ORDER BY p becomes ORDER BY cost.
          if (((expression instanceof ColumnExpr)) && (((ColumnExpr)expression).getTableRef() == null))
          {
            String columnName = ((ColumnExpr)expression).getName();
            for (int m = 0; m < count; m++) {
              if ((originalNames[m] != null) && (StringUtil.equalsIgnoreCase(originalNames[m], columnName)))
              {
                sortItem = new OrderItem(new ColumnExpr((String)columnNames.get(m)), sortItem.getDirection(), sortItem.isNullsFirst(), sortItem.isDefaultNullOrder());
                break;
              }
            }
          }
          newOrderBy.add(sortItem);
        }
        block.setOrderBy(newOrderBy);
      }
    }
    return rewritten;
  }
  
  private SelectItem renameColumn(SelectItem item, String newName, String cteName)
    throws Exception
  {
    SelectItem renamed = item.withAlias(newName);
    // If the same instance comes back (a star takes no alias), the item could not be renamed, and
    // error 393220 is raised.
    if (renamed == item) {
      throw ErrorFactory.create(new ErrorRecord(393220, "The column '" + item.getName() + "' cannot be renamed using the column list of CTE '" + cteName + "'."));
    }
    return renamed;
  }
  
  private RowSource rewriteCteQuery(RowSource query)
    throws Exception
  {
    // The query is cloned so that each reference to the CTE is rewritten on its own tree, leaving
    // the definition unchanged.
    SqlParser parser = new SqlParser((SqlVisitor)query.clone());
    visit(parser);
    return (RowSource)parser.getStatement();
  }
  
  boolean hasRenamedColumns()
  {
    return usedRenamedColumns;
  }
}
