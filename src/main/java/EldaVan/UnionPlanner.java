/*
 * Plans a UNION statement as a select over a single star item. resolveSelect checks that both
 * branches select the same number of expressions, builds a StarItem over the first column, and
 * resolves each column that item expands to. getSelectItems then returns that same item. The union
 * supplies no WHERE filter; its ORDER BY, LIMIT and OFFSET come from the UnionSource, and the root
 * reference falls back to the right branch's source.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Iterator;

public class UnionPlanner extends StatementPlanner {
    private SelectItem firstPlan;

    UnionPlanner(Scope owner, SchemaCatalog plan, SqlVisitor statement, BasePlanner<Scope> visitor) {
        super(owner, plan, statement, visitor);
    }

    @Override
    protected void resolveSelect(SyntaxItemList<SelectItem> plans, ArrayList<ColumnRef> columns)
            throws Exception {
        // Both sides of the UNION must select the same number of expressions
        UnionSource agg = (UnionSource) this.statement();
        SyntaxItemList<SelectItem> left = agg.getLeft().items();
        SyntaxItemList<SelectItem> right = agg.getRight().items();
        // The count check runs only when both branches have item lists.
        if (left != null && right != null && left.size() != right.size()){
            throw ErrorFactory.create(new ErrorRecord(393217,
                    "Queries combined using a UNION operator must have an equal number of expressions in their target lists"));
        }
        // Add a wrapper
        ColumnRef column = columns.get(0);
        // columns must be non-empty because its first entry is read; the star item is kept in
        // firstPlan so that getSelectItems returns it.
        SelectItem left2 = new StarItem(column);
        this.firstPlan = left2;
        OuterRef slot = new OuterRef(0, left2.getName(), column);
        ArrayList<ResultColumn> cols = expandItems(slot, null, null, false, columns);
        Iterator<ResultColumn> ie = cols.iterator();
        while (ie.hasNext()) {
            this.resolveItem(ie.next(), columns);
        }
    }

    @Override
    protected ColumnRef rootRef(SqlVisitor item) {
        ColumnRef source = super.rootRef(item);
        // When the base class finds no root, the right branch's source is used.
        if (source == null) {
            source = ((UnionSource) item).getRight().from();
        }
        return source;
    }

    @Override
    protected SyntaxItemList<Expression> getWhereFilter(SqlVisitor item)
            throws Exception {
        // A union has no WHERE of its own, so no filter is applied.
        return null;
    }

    @Override
    protected SyntaxItemList<OrderItem> getOrderItems(SqlVisitor item) throws Exception {
        return ((UnionSource) item).getOrderBy();
    }

    @Override
    protected void walkSource(SqlVisitor item,
            ArrayList<ColumnRef> columns) throws Exception {
    }

    @Override
    protected SyntaxItemList<SelectItem> getSelectItems(SqlVisitor item) throws Exception {
        SyntaxItemList<SelectItem> plans = new SyntaxItemList<SelectItem>();
        // If this runs before resolveSelect, a bare StarItem is cached and reused from then on.
        if (this.firstPlan == null) {
            this.firstPlan = new StarItem();
        }
        plans.add(this.firstPlan);
        return plans;
    }

    @Override
    protected ColumnRef resolveAlias(SqlVisitor item, ColumnRef column) {
        return column;
    }

    @Override
    protected void resolveSingle(ArrayList<ColumnRef> columns) {
    }

    @Override
    protected void bindPlan(SqlVisitor statement, Planner select)
            throws Exception {
        UnionSource agg = (UnionSource) statement;
        // The union's LIMIT and OFFSET become the plan's row limit and row offset through
        // QueryUtil.intValue.
        select.setRowLimit(QueryUtil.intValue(agg.getLimit()));
        select.setRowOffset(QueryUtil.intValue(agg.getOffset()));
    }
}
