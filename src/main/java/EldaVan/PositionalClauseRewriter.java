/*
 * Replaces positive integer literals in a GROUP BY or ORDER BY list with the select-list item at
 * that one-based position, and leaves every other item as it is. The clause field, fixed at
 * construction, decides which list is processed. rewrite sends unions to visitUnion, which visits
 * the CTE queries, then the left and right operands, then the union's own ORDER BY. A plain select
 * first hands its subqueries to SubqueryRewriteWalker and only then resolves its own clause.
 * positionValue is the single test for a positional item, shared by the resolvers and by
 * PositionalDetector, which hasPositionalRef uses to tell whether any rewriting is needed.
 */
package EldaVan;

import java.util.List;

/**
 * Rewrites GROUP BY or ORDER BY clauses that use numeric positional references
 * (e.g. {@code ORDER BY 1}, {@code GROUP BY 2}) by substituting the referenced
 * select-list expression in place of the integer literal.
 */
final class PositionalClauseRewriter extends QueryTreeRewriter
{
    /**
     * Chooses which clause this instance resolves; under Grouping a union is only recursed into,
     * and a value that is neither Grouping nor OrderBy resolves nothing.
     */
    private final ClauseType clause;

    public PositionalClauseRewriter(QueryTreeRewriter parent, List<Exception> errors, ClauseType clause)
    {
        super(parent, errors);
        this.clause = clause;
    }

    @Override
    public void rewrite(SqlVisitor tree, QueryContext type, ParentInfo columnInfo) throws Exception
    {
        // Nodes that are not row sources carry no select list to resolve against, so they are
        // skipped.
        if (!(tree instanceof RowSource))
            return;

        // Unions are tested before the SelectStatement check and handled wholly by visitUnion.
        if (tree instanceof UnionSource)
        {
            visitUnion((UnionSource) tree, type, columnInfo);
            return;
        }

        if (!(tree instanceof SelectStatement))
            return;

        SelectStatement select = (SelectStatement) tree;
        // Inner queries are handed to the walker, with this rewriter as its parent, before the
        // outer clause is touched.
        new SubqueryRewriteWalker(this, errors, type, columnInfo).walk(select);

        // After recursing children, check if this query uses positional references
        if (select.isResolved())
            return;

        // With no select items every position would be out of range, so the clause is left
        // unresolved rather than raising an error.
        SyntaxItemList selectItems = select.items();
        if (selectItems == null || selectItems.size() == 0)
            return;

        // The cheap hasGroupPositions test runs first, so a GROUP BY without any positive position
        // never reaches the resolver.
        if (clause == ClauseType.Grouping)
        {
            if (!hasGroupPositions(select))
                return;

            SyntaxItemList resolvedGroupBy = resolveGroupBy(select, selectItems);
            if (resolvedGroupBy != null)
            {
                // The whole GROUP BY is swapped for the new list, in which non-positional items
                // keep their original objects and order.
                select.setGroupBy(resolvedGroupBy);
            }
        }
        else if (clause == ClauseType.OrderBy)
        {
            // The cast picks the RowSource overload of hasOrderPositions.
            if (!hasOrderPositions((RowSource) select))
                return;

            SyntaxItemList resolvedOrderBy = resolveOrderBy(select, selectItems);
            if (resolvedOrderBy != null)
            {
                select.setOrderBy(resolvedOrderBy);
            }
        }
    }

    /**
     * CTE queries are visited first, each with a ParentInfo built from the caller's info and that
     * query, while both operands share the caller's columnInfo unchanged.
     */
    private void visitUnion(UnionSource union, QueryContext type, ParentInfo columnInfo) throws Exception
    {
        // Build parent info for CTE terms
        if (union.getCommonTableExpressions() != null)
        {
            SyntaxItemList wqes = union.getCommonTableExpressions();
            for (int ii = 0; ii < wqes.size(); ii++)
            {
                CommonTableExpression cte = (CommonTableExpression) wqes.get(ii);
                RowSource cteFrom = cte.getQuery();
                if (cteFrom != null)
                {
                    ParentInfo cteParentInfo = ParentInfo.create(columnInfo, cteFrom);
                    rewrite(cteFrom, type, cteParentInfo);
                }
            }
        }

        // Visit left and right operands
        if (union.getLeft() != null)
        {
            rewrite(union.getLeft(), type, columnInfo);
        }
        if (union.getRight() != null)
        {
            rewrite(union.getRight(), type, columnInfo);
        }

        // Only ORDER BY is resolved at union level; a union has no GROUP BY of its own here.
        if (clause == ClauseType.OrderBy)
        {
            if (union.isResolved())
                return;
            if (!hasOrderPositions(union))
                return;

            // The union's items() list serves as the select list that positions index into.
            SyntaxItemList selectItems = union.items();
            if (selectItems == null || selectItems.size() == 0)
                return;

            SyntaxItemList resolvedOrderBy = resolveOrderBy(union, selectItems);
            if (resolvedOrderBy != null)
            {
                union.setOrderBy(resolvedOrderBy);
            }
        }
    }

    /**
     * Returns true if there is a positional GROUP BY or ORDER BY reference anywhere in the tree.
     * Null-safe. Returns false on exception.
     */
    public static boolean hasPositionalRef(SqlVisitor tree, ClauseType clause)
    {
        if (tree == null)
            return false;

        try
        {
            // A fresh detector is made on each call because its found flag is never reset.
            PositionalDetector detector = new PositionalDetector(clause);
            detector.scan(tree);
            return detector.found();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns the integer value of an expression if it is an unqualified
     * numeric constant that represents a column position, or -1 otherwise.
     *
     * <p>When {@code allowZero} is false, zero is treated as non-positional
     * (returns -1). This is used by the detector. When {@code allowZero} is true,
     * 0 is allowed through so the resolver can detect an out-of-range reference
     * and throw the error.
     *
     * <p>Integer values that overflow {@code long} are treated as non-positional.
     */
    static long positionValue(Expression expr, boolean allowZero)
    {
        // The expression counts as positional only if it is an unquoted constant NUMBER literal
        // made only of digits, for example 3 or 007 (which gives 7); 1.5, -2 and a quoted '3' all
        // give -1.
        if (!(expr instanceof LiteralExpr))
            return -1;
        LiteralExpr ref = (LiteralExpr) expr;
        if (!ref.isConstant())
            return -1;
        AggregateRef aggRef = ref.getLiteral();
        if (aggRef == null)
            return -1;
        if (aggRef.isQuoted())
            return -1;
        if (aggRef.getType() != ValueType.NUMBER)
            return -1;
        String text = aggRef.getString((String) null);
        if (text == null || text.length() == 0)
            return -1;
        // Digits are accumulated left to right, so for "12" the value goes 0, then 0*10+1=1, then
        // 1*10+2=12; any other character, such as '.' or 'e', makes the text non-positional.
        long value = 0;
        for (int ii = 0; ii < text.length(); ii++)
        {
            char ch = text.charAt(ii);
            if (ch < '0' || ch > '9')
                return -1;
            int digit = ch - '0';
            // The bound is checked before multiplying, so that value*10+digit can never exceed
            // Long.MAX_VALUE. "9223372036854775807" passes, because at the last digit 7 the value
            // 922337203685477580 equals (MAX-7)/10. "9223372036854775808" returns -1, because
            // 922337203685477580 is greater than (MAX-8)/10 = 922337203685477579.
            if (value > (Long.MAX_VALUE - digit) / 10)
                return -1;
            value = value * 10 + digit;
        }
        // For "0", a caller with allowZero false gets -1 and a caller with allowZero true gets 0.
        if (value == 0 && !allowZero)
            return -1;
        return value;
    }

    /**
     * Only positive positions count here, so ORDER BY 0 alone is never flagged and never reaches
     * the resolver. In ORDER BY 2, 0, however, the 0 is also resolved and then raises the
     * out-of-range error.
     */
    static boolean hasOrderPositions(RowSource query)
    {
        SyntaxItemList orderBy = query.getOrderBy();
        if (orderBy != null)
        {
            for (int ii = 0; ii < orderBy.size(); ii++)
            {
                OrderItem item = (OrderItem) orderBy.get(ii);
                if (positionValue(item.getExpression(), false) > 0)
                    return true;
            }
        }
        return false;
    }

    static boolean hasGroupPositions(SelectStatement select)
    {
        SyntaxItemList groupBy = select.getGroupBy();
        if (groupBy != null)
        {
            for (int ii = 0; ii < groupBy.size(); ii++)
            {
                Expression expr = (Expression) groupBy.get(ii);
                if (positionValue(expr, false) > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Builds a new ORDER BY list in which only positional items are replaced. It returns null when
     * none is found, so the caller keeps the original list.
     */
    private static SyntaxItemList<OrderItem> resolveOrderBy(SelectStatement query, SyntaxItemList<SelectItem> selectItems) throws Exception
    {
        SyntaxItemList orderBy = query.getOrderBy();
        if (orderBy == null || orderBy.size() == 0)
            return null;

        SyntaxItemList<OrderItem> resolvedOrderBy = new SyntaxItemList<OrderItem>();
        boolean foundPositional = false;

        for (int ii = 0; ii < orderBy.size(); ii++)
        {
            OrderItem item = (OrderItem) orderBy.get(ii);
            long position = positionValue(item.getExpression(), true);

            if (position < 0)
            {
                resolvedOrderBy.add(item);
                continue;
            }

            foundPositional = true;

            // Valid positions run from 1 to the select-list size: with three items, ORDER BY 4
            // raises the error with "ORDER BY" and "4". After this check the int cast below cannot
            // truncate.
            if (position == 0 || position > selectItems.size())
                throw ErrorFactory.create("The {0} position number {1} is out of range of the number of items in the select list.", "ORDER BY", StringUtils.fromLong(position));

            // Converts the one-based position to a zero-based index.
            SelectItem target = selectItems.get((int) position - 1);
            Expression replacement;

            // Negated non-numeric literals are copied. Aliased items are referred to by alias,
            // and all others are copied.
            if (target instanceof NegatedExpr && target.getExpression().isLiteral() && target.getExpression().getLiteral().getType() != ValueType.NUMBER)
            {
                replacement = (Expression) target.clone();
            }
            else if (target.hasAlias())
            {
                replacement = new ColumnExpr(target.getOutputName());
            }
            else
            {
                replacement = (Expression) target.clone();
            }

            // Only the sort key changes: direction, nulls-first and default-null-order are carried
            // over from the original item.
            resolvedOrderBy.add(new OrderItem(replacement, item.getDirection(), item.isNullsFirst(), item.isDefaultNullOrder()));
        }

        return foundPositional ? resolvedOrderBy : null;
    }

    /**
     * Unlike the select version, this names the target rather than copying it in every case except
     * a negated non-numeric literal, and it may write an aliased item back into the given
     * selectItems list.
     */
    private static SyntaxItemList<OrderItem> resolveOrderBy(UnionSource union, SyntaxItemList<SelectItem> selectItems) throws Exception
    {
        SyntaxItemList orderBy = union.getOrderBy();
        if (orderBy == null || orderBy.size() == 0)
            return null;

        SyntaxItemList<OrderItem> resolvedOrderBy = new SyntaxItemList<OrderItem>();
        boolean foundPositional = false;

        for (int ii = 0; ii < orderBy.size(); ii++)
        {
            OrderItem item = (OrderItem) orderBy.get(ii);
            long position = positionValue(item.getExpression(), true);

            if (position < 0)
            {
                resolvedOrderBy.add(item);
                continue;
            }

            foundPositional = true;

            if (position == 0 || position > selectItems.size())
                throw ErrorFactory.create("The {0} position number {1} is out of range of the number of items in the select list.", "ORDER BY", StringUtils.fromLong(position));

            SelectItem target = selectItems.get((int) position - 1);
            Expression replacement;

            // In a union every target except a negated non-numeric literal is referred to by
            // name: its alias or name, else its text.
            if (target instanceof NegatedExpr && target.getExpression().isLiteral() && target.getExpression().getLiteral().getType() != ValueType.NUMBER)
            {
                replacement = (Expression) target.clone();
            }
            else
            {
                // For example, an item with no output name is named by its text.
                String name = target.getOutputName() != null ? target.getOutputName() : target.getText();
                // An unaliased function item is replaced in the union's own select list by a copy
                // aliased with its name, which the ORDER BY item then names.
                if ((target instanceof FunctionItem) && !target.hasAlias())
                {
                    selectItems.set((int) position - 1, target.withAlias(name));
                }
                replacement = new ColumnExpr(name);
            }

            // Direction and null-ordering flags are kept from the original item.
            resolvedOrderBy.add(new OrderItem(replacement, item.getDirection(), item.isNullsFirst(), item.isDefaultNullOrder()));
        }

        return foundPositional ? resolvedOrderBy : null;
    }

    /**
     * Same shape as the ORDER BY resolvers, with two differences: it rejects targets containing an
     * aggregate, and an aliased plain item is referred to by getName() instead of getOutputName().
     */
    private static SyntaxItemList<Expression> resolveGroupBy(SelectStatement query, SyntaxItemList<SelectItem> selectItems) throws Exception
    {
        SyntaxItemList groupBy = query.getGroupBy();
        if (groupBy == null || groupBy.size() == 0)
            return null;

        SyntaxItemList<Expression> resolvedGroupBy = new SyntaxItemList<Expression>();
        boolean foundPositional = false;

        for (int ii = 0; ii < groupBy.size(); ii++)
        {
            Expression groupExpr = (Expression) groupBy.get(ii);
            long position = positionValue(groupExpr, true);

            if (position < 0)
            {
                resolvedGroupBy.add(groupExpr);
                continue;
            }

            foundPositional = true;

            // The range check comes before the aggregate check, so GROUP BY 5 on a three-item list
            // reports the range error even if item 5 would not exist to inspect.
            if (position == 0 || position > selectItems.size())
                throw ErrorFactory.create("The {0} position number {1} is out of range of the number of items in the select list.", "GROUP BY", StringUtils.fromLong(position));

            SelectItem target = selectItems.get((int) position - 1);

            if (AggregateUtil.containsAggregate(target))
                throw ErrorFactory.create("The GROUP BY position number {0} refers to an aggregate or window function, which is not allowed in the GROUP BY clause.", StringUtils.fromLong(position));

            Expression replacement;
            if (target.hasAlias())
            {
                // Aliased function and computed items are copied with the alias removed rather than
                // referred to by the alias.
                if (target instanceof FunctionItem || target instanceof NegatedExpr)
                {
                    replacement = target.withAlias((String) null);
                }
                else
                {
                    // The replacement column uses the target's name, not its alias.
                    replacement = new ColumnExpr(target.getName());
                }
            }
            else
            {
                // Unaliased items are copied so that the GROUP BY owns its own expression object.
                replacement = (Expression) target.clone();
            }

            resolvedGroupBy.add(replacement);
        }

        return foundPositional ? resolvedGroupBy : null;
    }

    /**
     * Visitor that recursively walks a parsed query tree and sets the {@code found}
     * flag if any {@link SelectStatement} has a positional GROUP BY or ORDER BY reference.
     * Stops recursion early via {@link #visitNode} once found.
     */
    static final class PositionalDetector extends SqlRewriter
    {
        /**
         * Fixed by the constructor; decides whether select GROUP BY lists or select and union
         * ORDER BY lists are checked.
         */
        private ClauseType clause;
        /**
         * One-way flag: once set it stays true, and every later visit returns at once.
         */
        private boolean found = false;

        public PositionalDetector(ClauseType clause)
        {
            this.clause = clause;
        }

        public void scan(SqlVisitor tree) throws Exception
        {
            visitNode(tree);
        }

        public boolean found()
        {
            return found;
        }

        /**
         * A negated item wrapping a ParameterExpr has its subquery source walked directly by
         * visitNode, and the item is returned without calling super. Every other item goes through
         * the normal rewrite.
         */
        @Override
        protected SelectItem rewrite(SelectItem item) throws Exception
        {
            if (found)
                return item;

            if (item instanceof NegatedExpr && item.getExpression() instanceof ParameterExpr)
            {
                RowSource subqueryRoot = ((ParameterExpr) item.getExpression()).getSource();
                if (subqueryRoot != null)
                {
                    visitNode(subqueryRoot);
                }
                return item;
            }

            return super.rewrite(item);
        }

        @Override
        protected boolean visitNode(SqlVisitor visitable) throws Exception
        {
            if (found || visitable == null)
                return false;

            // A select is tested for the chosen clause, but a union is tested only for ORDER BY,
            // because unions carry no GROUP BY here.
            if (visitable instanceof SelectStatement)
            {
                SelectStatement select = (SelectStatement) visitable;
                if ((clause == ClauseType.Grouping && hasGroupPositions(select))
                        || (clause == ClauseType.OrderBy && hasOrderPositions((RowSource) select)))
                {
                    found = true;
                    return false; // stop recursion
                }
            }
            else if (visitable instanceof UnionSource)
            {
                UnionSource union = (UnionSource) visitable;
                if (clause == ClauseType.OrderBy && hasOrderPositions(union))
                {
                    found = true;
                    return false; // stop recursion
                }
            }

            // continue the normal walk into child nodes
            super.visitNode(visitable);
            // The result of super.visitNode is ignored and false is returned in every case; the
            // outcome is read only from found.
            return false;
        }
    }
}
