package EldaVan;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Plans a UNION as a single star item over the combined columns. Ordering, limit and offset come
 * from the union statement.
 */
public class UnionPlanner extends SelectPlanner {
    private SelectItem firstPlan;

    UnionPlanner(QueryNode owner, QueryPlan plan, SqlVisitor statement, NodeVisitor<QueryNode> visitor) {
        super(owner, plan, statement, visitor);
    }

    @Override
    protected void buildPlan(ItemList2<SelectItem> plans, ArrayList<ColumnRef> columns)
            throws Exception {
        // Both sides of the UNION must select the same number of expressions
        UnionSource agg = (UnionSource) this.getStatement();
        ItemList2<SelectItem> left = agg.getLeft().items();
        ItemList2<SelectItem> right = agg.getRight().items();
        // The count check runs only when both sides have select lists.
        if (left != null && right != null && left.size() != right.size()){
            throw QueryErrors.toException(new ErrorRecord(393217,
                    "Queries combined using a UNION operator must have an equal number of expressions in their target lists"));
        }
        // Add a wrapper
        ColumnRef column = columns.get(0);
        // The wrapper is built from the first column, so columns must not be empty here.
        SelectItem left2 = new StarItem(column);
        this.firstPlan = left2;
        SelectPlanner.PlanColumn slot = new SelectPlanner.PlanColumn(0, left2.getName(), column);
        ArrayList<OutputColumn> cols = expandColumns(slot, null, null, false, columns);
        Iterator<OutputColumn> ie = cols.iterator();
        while (ie.hasNext()) {
            this.addColumn(ie.next(), columns);
        }
    }

    @Override
    protected ColumnRef resolveSource(SqlVisitor item) {
        ColumnRef source = super.resolveSource(item);
        if (source == null) {
            // When the base class finds no source, the right side's column is used.
            source = ((UnionSource) item).getRight().getColumn();
        }
        return source;
    }

    @Override
    protected ItemList2<Expression> getArguments(SqlVisitor item)
            throws Exception {
        return null;
    }

    @Override
    protected ItemList2<OrderItem> getSortKeys(SqlVisitor item) throws Exception {
        return ((UnionSource) item).getOrderBy();
    }

    @Override
    protected void collectUnion(SqlVisitor item,
            ArrayList<ColumnRef> columns) throws Exception {
    }

    @Override
    protected ItemList2<SelectItem> getPlans(SqlVisitor item) throws Exception {
        ItemList2<SelectItem> plans = new ItemList2<SelectItem>();
        // Before buildPlan has run, a bare StarItem stands in and is then kept as the plan.
        if (this.firstPlan == null) {
            this.firstPlan = new StarItem();
        }
        plans.add(this.firstPlan);
        return plans;
    }

    @Override
    protected ColumnRef resolveTarget(SqlVisitor item, ColumnRef column) {
        return column;
    }

    @Override
    protected void finish(ArrayList<ColumnRef> columns) {
    }

    @Override
    protected void applyLimits(SqlVisitor statement, SelectPlan select)
            throws Exception {
        // Limit and offset come from the union statement itself, not from either side.
        UnionSource agg = (UnionSource) statement;
        select.setLimit(agg.getLimit());
        select.setOffset(agg.getOffset());
    }
}
