/*
 * Rewrites a query's select list and clause expressions so their values can be read back by alias
 * through the table colTableRef names. sameExpression compares expression trees structurally and
 * drives the matching in findMatchingColumn, buildAliasMap, isGrouped and needsDerivedColumn.
 * expandSelectList and buildAliasMap both call expandItem. expandItem records each item in the
 * list computed inside and, when needed, adds a read-back expression over colTableRef to the other
 * list. buildAliasMap returns an item-to-alias-column map, which remapExpression then applies to
 * rebuild expression trees.
 */
package EldaVan;

import java.util.Hashtable;
import java.util.List;

public class SelectListRewriter extends SelectRewriterBase
{
	public SelectListRewriter(QueryContext queryContext)
	{
		super(queryContext);
	}


	@Override
	protected RowSource createPlan(QueryContext queryContext, Session session) throws Exception
	{
		return null;
	}

	protected static boolean matchesColumn(ColumnRef col)
	{
		return NameUtil.matchesQualifiedName(col.getSchema(), col.getCatalog(), col.getName());
	}

	/**
	 * Returns a tree in which any SelectItem that aliasMap contains is swapped for its mapped
	 * item. Function, binary, condition, unary and array nodes are rebuilt from remapped children,
	 * so the input tree is not changed. Literals, parameters and unhandled node kinds come back as
	 * they are.
	 */
	protected static Expression remapExpression(Expression item, Hashtable<SelectItem, SelectItem> aliasMap)
	{
		// The map is checked first, so a whole function or column mapped by buildAliasMap is
		// replaced before its children are visited.
		if(item instanceof SelectItem && aliasMap.containsKey(item))
		{
			return aliasMap.get((SelectItem)item);
		}
		if(item instanceof LiteralExpr || item instanceof ParameterExpr)
		{
			return item;
		}
		else if(item instanceof FunctionItem)
		{
			FunctionItem f = (FunctionItem)item;
			SyntaxItemList<Expression> newargs = new SyntaxItemList<>();
			for(Expression arg : f.getArguments())
			{
				Expression str = remapExpression(arg, aliasMap);
				newargs.add(str);
			}
			if(f instanceof AggregateFunction)
			{
				// Aggregates keep distinct, over and filter; the plain FunctionItem rebuild below
				// keeps only name, alias and arguments.
				return new AggregateFunction(f.getName(), f.getAlias(), newargs, f.isDistinct(), f.getOver(), ((AggregateFunction)f).getFilter());
			}
			return new FunctionItem(f.getName(), f.getAlias(), newargs);
		}
		else if(item instanceof BinaryExpr)
		{
			BinaryExpr be = (BinaryExpr)item;
			Expression left = remapExpression(be.getLeft(), aliasMap);
			Expression right = remapExpression(be.getRight(), aliasMap);
			return new BinaryExpr(left, be.getOperator(), right);
		}
		else if(item instanceof BinaryCondition)
		{
			BinaryCondition be = (BinaryCondition)item;
			Expression left = remapExpression(be.getLeft(), aliasMap);
			Expression right = remapExpression(be.getRight(), aliasMap);
			return new BinaryCondition(left, be.getOperator(), right);
		}
		else if(item instanceof UnaryExpr)
		{
			UnaryExpr ue = (UnaryExpr)item;
			Expression left = remapExpression(ue.getOperand(), aliasMap);
			// Only the operand is carried over to the new node.
			return new UnaryExpr(left);
		}
		else if(item instanceof ArrayExpr)
		{
			ArrayExpr ae = (ArrayExpr)item;
			Expression[] args = new Expression[ae.getElements().length];
			int idx = 0;
			for(Expression expr : ae.getElements())
			{
				Expression arg = remapExpression(expr, aliasMap);
				args[idx++] = arg;
			}
			return new ArrayExpr(args);
		}
		return item;
	}

	/**
	 * Returns the first select item whose alias equals the item's name ignoring case, or which
	 * sameExpression judges equal; an alias match where both are function items is not accepted;
	 * null when nothing matches.
	 */
	private static SelectItem findMatchingColumn(SelectItem item, SyntaxItemList<SelectItem> selectItems)
	{
		for(SelectItem selectItem : selectItems)
		{
			if(StringUtils.equalsIgnoreCase(selectItem.getAlias(), item.getName()) && !(selectItem instanceof FunctionItem && item instanceof FunctionItem))
			{
				return selectItem;
			}
			else if(sameExpression(selectItem, item))
			{
				return selectItem;
			}
		}
		return null;
	}

	/**
	 * The qualifier used to compare columns: the table alias if non-blank, else the table name;
	 * null when there is no table reference or both are blank.
	 */
	private static String effectiveName(ColumnExpr ce)
	{
		ColumnRef ref = ce.getTableRef();
		if(ref == null)
		{
			return null;
		}
		String s = StringUtils.isBlank(ref.getAlias()) ? ref.getName() : ref.getAlias();
		return StringUtils.isBlank(s) ? null : s;
	}

	/**
	 * Structural equality: both sides must be the same node kind with matching operators and
	 * names, and children must match recursively in order; any kind pair not listed, including
	 * mixed kinds, is unequal.
	 */
	static boolean sameExpression(Expression e1, Expression e2)
	{
		if(e1 instanceof ColumnExpr && e2 instanceof ColumnExpr)
		{
			ColumnExpr c1 = (ColumnExpr)e1;
			ColumnExpr c2 = (ColumnExpr)e2;
			if(!StringUtils.equalsIgnoreCase(c1.getName(), c2.getName()))
			{
				return false;
			}
			String t1 = effectiveName(c1);
			String t2 = effectiveName(c2);
			// An unqualified column matches a qualified one of the same name: a and t.a compare
			// equal, while t.a and u.a do not.
			if(t1 == null || t2 == null)
			{
				return true;
			}
			return StringUtils.equalsIgnoreCase(t1, t2);
		}
		else if(e1 instanceof FunctionItem && e2 instanceof FunctionItem)
		{
			FunctionItem f1 = (FunctionItem)e1;
			FunctionItem f2 = (FunctionItem)e2;
			if(!StringUtils.equalsIgnoreCase(f1.getName(), f2.getName()))
			{
				return false;
			}
			SyntaxItemList<Expression> a1 = f1.getArguments();
			SyntaxItemList<Expression> a2 = f2.getArguments();
			if(a1.size() != a2.size())
			{
				return false;
			}
			for(int i = 0; i < a1.size(); i++)
			{
				if(!sameExpression(a1.get(i), a2.get(i)))
				{
					return false;
				}
			}
			return true;
		}
		else if(e1 instanceof NegatedExpr && e2 instanceof NegatedExpr)
		{
			return sameExpression(((NegatedExpr)e1).getExpression(), ((NegatedExpr)e2).getExpression());
		}
		else if(e1 instanceof BinaryExpression && e2 instanceof BinaryExpression)
		{
			BinaryExpression be1 = (BinaryExpression)e1;
			BinaryExpression be2 = (BinaryExpression)e2;
			return (be1.getOperator() == be2.getOperator() && sameExpression(be1.getLeft(), be2.getLeft()) && sameExpression(be1.getRight(), be2.getRight()));
		}
		else if(e1 instanceof NegatedExpr && e2 instanceof NegatedExpr)
		{
			return sameExpression(((NegatedExpr)e1).getExpression(), ((NegatedExpr)e2).getExpression());
		}
		else if(e1 instanceof LiteralExpr && e2 instanceof LiteralExpr)
		{
			LiteralExpr v1 = (LiteralExpr)e1;
			LiteralExpr v2 = (LiteralExpr)e2;
			// Two literals match only when position, name and value all agree, and two null values
			// count as equal.
			if(v1.isLiteral() && v2.isLiteral())
			{
				if(v1.getPosition() != v2.getPosition())
				{
					return false;
				}
				if(!StringUtils.equalsIgnoreCase(v1.getName(), v2.getName()))
				{
					return false;
				}
				if(v1.getLiteral() == null && v2.getLiteral() == null)
				{
					return true;
				}
				return java.util.Objects.equals(v1.getLiteral(), v2.getLiteral());
			}
			AggregateRef a1 = v1.getLiteral();
			AggregateRef a2 = v2.getLiteral();
			if(a1.getType() != a2.getType())
			{
				return false;
			}
			if(a1.getValue() == null || a1.getValue() == null)
			{
				return true;
			}
			return a1.getValue().equals(a2.getValue());
		}
		else if(e1 instanceof BinaryExpr && e2 instanceof BinaryExpr)
		{
			return ((BinaryExpr)e1).getOperator() == ((BinaryExpr)e2).getOperator() && sameExpression(((BinaryExpr)e1).getLeft(), ((BinaryExpr)e2).getLeft()) && sameExpression(((BinaryExpr)e1).getRight(), ((BinaryExpr)e2).getRight());
		}
		else if(e1 instanceof BinaryCondition && e2 instanceof BinaryCondition)
		{
			return ((BinaryCondition)e1).getOperator() == ((BinaryCondition)e2).getOperator() && sameExpression(((BinaryCondition)e1).getLeft(), ((BinaryCondition)e2).getLeft()) && sameExpression(((BinaryCondition)e1).getRight(), ((BinaryCondition)e2).getRight());
		}
		else if(e1 instanceof UnaryExpr && e2 instanceof UnaryExpr)
		{
			UnaryExpr ue1 = (UnaryExpr)e1;
			UnaryExpr ue2 = (UnaryExpr)e2;
			return sameExpression(ue1.getOperand(), ue2.getOperand());
		}
		else if(e1 instanceof ArrayExpr && e2 instanceof ArrayExpr)
		{
			ArrayExpr ae1 = (ArrayExpr)e1;
			ArrayExpr ae2 = (ArrayExpr)e2;
			// Arrays must have the same length and match element by element.
			if(ae1.getElements().length != ae2.getElements().length)
			{
				return false;
			}
			for(int i = 0; i < ae1.getElements().length; i++)
			{
				if(!sameExpression(ae1.getElements()[i], ae2.getElements()[i]))
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns a copy under a freshly generated alias; function and column items are rebuilt with a
	 * cloned argument list, while other kinds are cloned and keep their own alias.
	 */
	private static SelectItem withGeneratedAlias(SelectItem si)
	{
		String alias = randomAlias("HPC0123456789");
		if(si instanceof AggregateFunction)
		{
			return new AggregateFunction(si.getName(), alias, (SyntaxItemList<Expression>)((FunctionItem)si).getArguments().clone(), ((FunctionItem)si).isDistinct(), ((AggregateFunction)si).getOver(), ((AggregateFunction)si).getFilter());
		}
		if(si instanceof FunctionItem)
		{
			return new FunctionItem(si.getName(), alias, (SyntaxItemList<Expression>)((FunctionItem)si).getArguments().clone(), ((FunctionItem)si).isDistinct(), ((FunctionItem)si).getOver());
		}
		if(si instanceof ColumnExpr)
		{
			return new ColumnExpr(si.getTableRef(), si.getName(), alias, ((ColumnExpr)si).getTypeInfo(), true);
		}
		return (SelectItem)si.clone();
	}

	/**
	 * Records one item for a rewrite: when selectable, the item goes to qselectItems, and its
	 * read-back (a star, an aggregate over the aliased column, or a column named by the alias)
	 * goes to selectItems. With write set, only the item is recorded and true returns before any
	 * read-back is added, unless an aggregate is split through aliasMap. Returns false when the
	 * item cannot be expanded; throws when its function is unknown.
	 */
	static boolean expandItem(Session session, QueryContext queryContext, SelectItem item, boolean write, boolean wrap, Hashtable<String, String> aliasMap, ColumnRef colTableRef, SyntaxItemList<SelectItem> selectItems, SyntaxItemList<SelectItem> qselectItems, boolean hasStar, SyntaxItemList<SelectItem> aggregateItems) throws Exception
	{

		// A wrapped item is passed to selectItems whole when reading and adds nothing when
		// writing.
		if(isWrapped(item, wrap))
		{
			if(!write)
			{
				selectItems.add(item);
			}
			return true;
		}
		SelectItem replacement = null;
		boolean selectable = true;
		if(item instanceof FunctionItem)
		{
			boolean found = false;
			FunctionItem fn = (FunctionItem)item;
			FunctionDef func = lookupFunction(fn, queryContext);
			if(func == null)
			{
				throw SqlException.create(ErrorCategory.SQL, "The function '{0}' is not supported.", new Object[] { fn.getName() });
			}
			if(func.isSelectable() == false)
			{
				selectable = false;
			}
			if(func.isAggregate())
			{
				if(write)
				{
					found = true;
				}
				// With a function-name map an aggregate is split: if the map held COUNT to SUM,
				// COUNT(x) AS c would be read back as SUM over column c of colTableRef, still
				// aliased c. Keys are looked up in upper case.
				if(aliasMap != null)
				{
					if(selectable == false)
					{
						// A non-selectable aggregate, or one missing from the map, cannot be
						// split, so expansion fails.
						return false;
					}
					if(!aliasMap.containsKey(func.getName().toUpperCase()))
					{
						return false;
					}
					String aggregateFn = aliasMap.get(func.getName().toUpperCase());
					String alias = randomAlias("HPC0123456789");
					ColumnExpr ce = new ColumnExpr(colTableRef, fn.getAlias(), alias, null, false);
					SyntaxItemList<Expression> exprs = new SyntaxItemList<>();
					exprs.add(ce);
					replacement = new FunctionItem(aggregateFn, fn.getAlias(), exprs);
					// Clearing write lets the replacement reach selectItems below even in write
					// mode.
					write = false;
					found = true;
				}
				if(found && aggregateItems != null)
				{
					aggregateItems.add(fn);
				}
			}
			else if(selectable == false)
			{
				// A non-selectable, non-aggregate function is evaluated by a sub-select over
				// colTableRef; a call with no arguments is rejected.
				if(fn.getArguments().size() == 0)
				{
					return false;
				}

				// resolve the function through a sub-select over the same table
				SelectStatement ss = new SelectStatement(null);
				String tableAlias = colTableRef.getAlias();
				ss.setFrom(ColumnRef.of(colTableRef.getCatalog(), colTableRef.getSchema(), colTableRef.getName()).alias(tableAlias).build());

				SyntaxItemList<SelectItem> list = new SyntaxItemList<>();
				// The sub-select lists the current selectItems followed by this item, which is
				// also registered as a select-list clause item of the new context.
				list.addAll(selectItems);
				list.add(item);
				ss.setItems(list);
				SqlParser parser = new SqlParser(ss);
				QueryContext newQueryContext = new QueryContext(parser, queryContext.getDatabase(), queryContext.getOptions(), queryContext.getLocale());
				newQueryContext.addClauseItem(item, ClauseType.SelectListItem);
				SubqueryResolver sr = new SubqueryResolver(newQueryContext, tableAlias);
				QueryResult sqr = (QueryResult)sr.resolve(session);
				if(sqr != null)
				{
					// Only the first non-star item of the result is added; its referenced items
					// then go to both qselectItems and aggregateItems.
					for(SelectItem si2 : sqr.items())
					{
						if(si2 instanceof StarItem == false)
						{
							selectItems.add(si2);
							break;
						}
					}
					qselectItems.addAll(sqr.getReferencedItems());
					aggregateItems.addAll(sqr.getReferencedItems());
				}
				else
				{
					return false;
				}
				return true;
			}
		}
		if(selectable)
		{
			if(qselectItems != null)
			{
				qselectItems.add(item);
			}
		}
		if(write)
		{
			return true;
		}
		if(replacement == null)
		{
			// Read-back for a plain item: a star alias becomes a star over colTableRef; if the
			// list already holds a star nothing is added; otherwise a column of colTableRef named
			// by the item's alias.
			if(StringUtils.equalsIgnoreCase(item.getAlias(), "*"))
			{
				replacement = new StarItem(colTableRef);
			}
			else if(hasStar)
			{
				replacement = null;
			}
			else
			{
				replacement = new ColumnExpr(colTableRef, item.getAlias());
			}
		}
		if(replacement != null)
		{
			selectItems.add(replacement);
		}
		return true;
	}

	/**
	 * Identity test, never equals: true when the item itself is in the list, or for a NegatedExpr,
	 * its inner expression or another NegatedExpr over that same inner object.
	 */
	private static boolean isReferencedIn(SelectItem item, List<Object> items)
	{
		if(items == null)
		{
			return false;
		}
		Expression inner = item instanceof NegatedExpr ? ((NegatedExpr)item).getExpression() : null;
		for(Object obj : items)
		{
			if(obj == item)
			{
				return true;
			}
			if(inner == null)
			{
				continue;
			}
			if(obj == inner)
			{
				return true;
			}
			if(obj instanceof NegatedExpr && ((NegatedExpr)obj).getExpression() == inner)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a NegatedExpr, and only when wrapping is requested, is treated as wrapped and kept
	 * whole by expandItem.
	 */
	private static boolean isWrapped(SelectItem item, boolean wrap)
	{
		return wrap && (item instanceof NegatedExpr);
	}

	/**
	 * Expands every select item in order and stops at the first failure. rewritten collects items
	 * computed inside, and qselectItems collects the read-backs over colTableRef; expandItem
	 * receives these two lists in swapped parameter positions.
	 */
	static boolean expandSelectList(Session session, QueryContext queryContext, SyntaxItemList<SelectItem> selectItems, QueryResult queryResult, ColumnRef colTableRef, SyntaxItemList<SelectItem> qselectItems, SyntaxItemList<SelectItem> rewritten, Hashtable<String, String> funcNameMap, SyntaxItemList<SelectItem> aggregateItems) throws Exception
	{
		List<Object> referenced = queryContext.getClauseItems(ClauseType.SelectListItem);
		// The star scan must finish before expansion, because hasStar decides whether plain items
		// get their own read-back column.
		boolean hasStar = false;
		for(SelectItem si : selectItems)
		{
			if(StringUtils.equalsIgnoreCase(si.getName(), "*"))
			{
				hasStar = true;
				break;
			}
		}

		for(SelectItem item : selectItems)
		{
			// An item is wrapped when its resolved form is itself a select-list clause item,
			// compared by identity.
			boolean wrap = isReferencedIn(queryResult.resolveItem(item), referenced);
			// Matching functions go into rewritten whole and are read back by alias, instead of
			// being resolved through a sub-select in expandItem.
			if(funcNameMap != null && needsDerivedColumn(queryContext, item, queryResult))
			{
				rewritten.add(item);
				qselectItems.add(new ColumnExpr(colTableRef, item.getAlias()));
			}
			else if(!expandItem(session, queryContext, item, false, wrap, funcNameMap, colTableRef, qselectItems, rewritten, hasStar, aggregateItems))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * True when any Expression in the grouping clause matches by sameExpression; false when there
	 * is no grouping clause.
	 */
	private static boolean isGrouped(QueryContext queryContext, Expression table)
	{
		List<Object> items = queryContext.getClauseItems(ClauseType.Grouping);
		if(items == null)
		{
			return false;
		}
		for(Object item : items)
		{
			if(item instanceof Expression)
			{
				if(sameExpression(table, (Expression)item))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only for an aliased function whose definition is neither aggregate nor selectable and
	 * which matches a function in the result's conditions that is not grouped; the first matching
	 * condition decides.
	 */
	private static boolean needsDerivedColumn(QueryContext queryContext, SelectItem selectItem, QueryResult functionMap) throws Exception
	{
		if(!(selectItem instanceof FunctionItem) || selectItem.getAlias() == null)
		{
			return false;
		}
		FunctionItem item = (FunctionItem)selectItem;
		FunctionDef fn = lookupFunction(item, queryContext);
		if(fn == null || fn.isAggregate() || fn.isSelectable())
		{
			return false;
		}
		SyntaxItemList<Expression> where = functionMap.getConditions();
		if(where == null)
		{
			return false;
		}
		for(Expression expr : where)
		{
			if(expr instanceof FunctionItem)
			{
				if(sameExpression(selectItem, expr))
				{
					return !isGrouped(queryContext, expr);
				}
			}
		}
		return false;
	}

	/**
	 * Maps each clause item to a bare column named by the alias under which its value is exposed.
	 * The alias comes from a matching select item when there is one; otherwise the item is
	 * expanded into the select lists under a generated alias. Items left without an alias stay out
	 * of the map.
	 */
	protected static Hashtable<SelectItem, SelectItem> buildAliasMap(Session session, QueryContext queryContext, SyntaxItemList<SelectItem> items, ColumnRef colTableRef, SyntaxItemList<SelectItem> qselectItems2, SyntaxItemList<SelectItem> selectItems, Hashtable<String, String> funcNameMap, SyntaxItemList<SelectItem> aggregateItems, ClauseType clauseType) throws Exception
	{
		boolean hasStar = false;
		for(SelectItem si : selectItems)
		{
			if(StringUtils.equalsIgnoreCase(si.getName(), "*"))
			{
				hasStar = true;
				break;
			}
		}
		// refs[y] holds the 1-based index of an earlier item with the same expression
		int[] refs = new int[items.size()];
		// With three equal items refs ends as {0, 1, 2}: the last write wins, yet item 2 still
		// gets item 0's alias because aliases are filled in index order.
		for(int x = 0; x < items.size(); x++)
		{
			for(int y = x + 1; y < items.size(); y++)
			{
				if(sameExpression(items.get(x), items.get(y)))
				{
					refs[y] = x + 1;
				}
			}
		}
		String[] aliases = new String[items.size()];
		for(int i = 0; i < items.size(); i++)
		{
			SelectItem item = items.get(i);
			// Duplicates reuse the alias already chosen, so one expression is expanded only once.
			if(refs[i] > 0)
			{
				aliases[i] = aliases[refs[i] - 1];
			}
			else
			{
				String alias = null;
				SelectItem matchItem = findMatchingColumn(item, selectItems);
				if(matchItem == null)
				{
					// In strict mode an item with no select-list match is first checked by
					// SqlUtils.validateItem for the clause type.
					if(queryContext.getOptions().isStrictMode())
					{
						SqlUtils.validateItem(item, queryContext, clauseType);
					}
					// When the select list has a star, a non-function item gets no alias and stays
					// unmapped.
					if(hasStar && (item instanceof FunctionItem) == false)
					{
						alias = null;
					}
					else
					{
						// The item is wrapped if it is referenced by identity in the select list,
						// ORDER BY or a sub-select, checked in that order until one hits.
						List<Object> referenced = queryContext.getClauseItems(ClauseType.SelectListItem);
						boolean wrap = isReferencedIn(item, referenced);
						if(wrap == false)
						{
							referenced = queryContext.getClauseItems(ClauseType.OrderBy);
							wrap = isReferencedIn(item, referenced);
						}
						if(wrap == false)
						{
							referenced = queryContext.getClauseItems(ClauseType.SubSelect);
							wrap = isReferencedIn(item, referenced);
						}
						SelectItem wt = withGeneratedAlias(item);
						alias = wt.getAlias();
						// Write mode records the aliased copy in selectItems without a read-back,
						// except for aggregates split through funcNameMap, whose read-back goes to
						// qselectItems2.
						boolean expanded = expandItem(session, queryContext, wt, true, wrap, funcNameMap, colTableRef, qselectItems2, selectItems, hasStar, aggregateItems);
						// Items that were not expanded and wrapped items keep no alias, so they stay out of the map.
						if(!expanded || isWrapped(wt, wrap))
						{
							alias = null;
						}
					}
				}
				else
				{
					alias = matchItem.getAlias();
				}
				aliases[i] = alias;
			}
		}
		Hashtable<SelectItem, SelectItem> map = new Hashtable<>();
		for(int i = 0; i < items.size(); i++)
		{
			String alias = aliases[i];
			if(alias != null)
			{
				// The column has no table qualifier, and its name and alias are both the chosen
				// alias.
				map.put(items.get(i), new ColumnExpr(null, alias, alias, null, false));
			}
		}
		return map;
	}
}
