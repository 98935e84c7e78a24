/*
 * Plans how one table of a SELECT is fetched. resolve first walks the WHERE clause, recording in
 * fieldValues and operators each comparison that accepts admits, and then asks the subclass's
 * getRelations for the tables this table depends on. A relation may add a filter to the statement.
 * When the table needs a parent key that no equality comparison supplies, the relation instead
 * replaces the statement list with one copy per parent row, whose keys are read through the
 * executor. Subclasses read fieldValues and hasCondition to see which column values the query
 * fixes.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works out how the table of a per-table SELECT is read. The comparisons its WHERE clause ANDs
 * together that accepts takes give the field values; getRelations tells the tables it depends
 * on. A table that needs the key of a parent table and has no value for it is read once per row
 * of the parent table, which the executor reads.
 */
abstract class AbstractResolver
{
	/**
	 * Only equality counts as supplying a parent key, so an IN on the key column still leads to
	 * one statement per parent row.
	 */
	private static final Operator[] KEY_OPERATORS = { Operator.EQUAL };

	protected final ConnectionSettings connection;
	private final TableProvider executor;
	/**
	 * The values of the accepted comparisons, by table and normalized column name (qualify).
	 */
	protected final Map<String, NameValuePair> fieldValues = new HashMap<String, NameValuePair>();
	/**
	 * Holds every accepted operator per qualified column, duplicates kept; e.g. id = 1 AND id IN
	 * (...) maps "t.id" to [EQUAL, IN].
	 */
	private final Map<String, List<Operator>> operators = new HashMap<String, List<Operator>>();

	protected AbstractResolver(ConnectionSettings connection, TableProvider executor)
	{
		this.connection = connection;
		this.executor = executor;
	}

	/**
	 * True when a comparison gives the value of its column: = and IN.
	 */
	protected boolean accepts(BinaryCondition condition, ColumnRef column)
	{
		return condition.getOperator() == Operator.EQUAL || condition.getOperator() == Operator.IN;
	}

	public abstract ArrayList<Relation> getRelations(String table) throws ConfigException;

	/**
	 * True when an accepted comparison of the column uses one of the operators (any, for none).
	 */
	protected boolean hasCondition(String table, String column, Operator[] wanted)
	{
		List<Operator> found = operators.get(qualify(table, StringSupport.normalizeName(column)));
		// An empty wanted array only asks whether the column has any accepted comparison at all.
		return found != null && (wanted.length == 0 || !java.util.Collections.disjoint(found, Arrays.asList(wanted)));
	}

	protected String qualify(String table, String key)
	{
		return StringSupport.normalizeName(table) + "." + key;
	}

	/**
	 * The statements the table is read with: the SELECT itself (with the filter a relation gives),
	 * or one per row of the parent table whose key it lacks, with that key as the value of its column.
	 */
	List<SqlParser> resolve(SqlParser select, ExecutionHandle handle) throws Exception
	{
		SqlVisitor statement = select.getStatement();
		String table = statement.getTableName();
		// Must run before getRelations so that subclasses see this query's comparisons.
		collect(statement.getCondition(), statement.from());
		List<SqlParser> statements = new ArrayList<SqlParser>();
		statements.add(select);
		for (Relation relation : getRelations(table))
		{
			if (relation.filter != null)
			{
				// The clone starts from the original statement, not from the list's current first
				// entry.
				SqlVisitor child = (SqlVisitor) statement.clone();
				child.addCondition(relation.filter);
				statements.set(0, new SqlParser(child));
			}
			if (relation.tableColumn != null && !hasCondition(table, relation.column, KEY_OPERATORS))
			{
				// The list is emptied before parent rows are read, so a parent table without rows
				// leaves no statement to run.
				statements.clear();
				for (Object[] parent : parents(relation, handle))
				{
					SqlVisitor child = (SqlVisitor) statement.clone();
					// Example: parent keys 5 and "abc" give two statements, one adding column = 5
					// as a number literal and one adding column = 'abc' as a string literal.
					child.addCondition(new BinaryCondition(new ColumnExpr(relation.column), Operator.EQUAL, new LiteralExpr(
						ValueEncoder.isNumber(parent[0]) ? ValueType.NUMBER : ValueType.STRING, String.valueOf(parent[0]))));
					statements.add(new SqlParser(child));
				}
			}
		}
		return statements;
	}

	private void collect(Expression e, ColumnRef table)
	{
		// Only a chain of ANDs is walked; an OR, a NOT, or a comparison whose left side is not a
		// column contributes nothing.
		if (e instanceof BinaryExpr && ((BinaryExpr) e).getOperator() == LogicalOperator.And)
		{
			collect(((BinaryExpr) e).getLeft(), table);
			collect(((BinaryExpr) e).getRight(), table);
		}
		else if (e instanceof BinaryCondition && ((BinaryCondition) e).getLeft() instanceof ColumnExpr && accepts((BinaryCondition) e, table))
		{
			BinaryCondition condition = (BinaryCondition) e;
			String name = ((ColumnExpr) condition.getLeft()).getName();
			String key = qualify(table.getName(), StringSupport.normalizeName(name));
			// A non-literal right side records the column with a null value, and a later
			// comparison on the same column replaces the earlier value.
			fieldValues.put(key, new NameValuePair(name, condition.getRight().isLiteral() ? condition.getRight().getLiteral().getString(null) : null));
			if (!operators.containsKey(key))
			{
				operators.put(key, new ArrayList<Operator>());
			}
			operators.get(key).add(condition.getOperator());
		}
	}

	/**
	 * The rows of the parent table, each with the value of its key column.
	 */
	private List<Object[]> parents(Relation relation, ExecutionHandle handle) throws Exception
	{
		ColumnMeta key = null;
		for (ColumnMeta column : executor.getColumns(null, relation.table))
		{
			// The last column whose name matches case-insensitively wins; with no match, the key
			// metadata passed on is null.
			key = column.getName().equalsIgnoreCase(relation.tableColumn) ? column : key;
		}
		SelectStatement parents = new SelectStatement(null);
		parents.setFrom(ColumnRef.named(relation.table).build());
		parents.items().add(new ColumnExpr(relation.tableColumn));
		return executor.select(connection, new SqlParser(parents), new ColumnMeta[] { key }, handle);
	}
}
