/*
 * Maps column qualifiers to the tables of one statement's FROM clause. The constructor walks the
 * join chain once, from the first FROM table through each join's table, and keeps the tables in
 * that order. convert, tableOf and isAmbiguous then read that fixed list, comparing
 * case-insensitively and trying the alias before the name.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the qualifier of a column to the table of the statement's FROM clause it names (by
 * alias or name); an unqualified column belongs to the statement's only table.
 */
public class TableConverter
{
	private final List<ColumnRef> tables = new ArrayList<ColumnRef>();

	public TableConverter(SqlVisitor statement)
	{
		// Each join points to the next table, so the loop stops at the first table without a join;
		// a statement with no FROM leaves the list empty.
		for (ColumnRef t = statement.from(); t != null; t = t.getJoin() == null ? null : t.getJoin().getTable())
		{
			tables.add(t);
		}
	}

	/**
	 * The table the qualifier names, or null when there is none (or, unqualified, several).
	 */
	public ColumnRef convert(String qualifier)
	{
		if (qualifier == null)
		{
			// Example: with FROM a JOIN b, convert(null) returns null because two tables could own
			// the column; with FROM a alone it returns a; an empty list also gives null.
			return tables.size() == 1 ? tables.get(0) : null;
		}
		for (ColumnRef t : tables)
		{
			// The first table in FROM order whose alias or name matches wins, so in FROM a x JOIN
			// x the qualifier x resolves to a through its alias.
			if (qualifier.equalsIgnoreCase(t.getAlias()) || qualifier.equalsIgnoreCase(t.getName()))
			{
				return t;
			}
		}
		return null;
	}

	public List<ColumnRef> getTables()
	{
		return tables;
	}

	/**
	 * True when an unqualified column could belong to several tables.
	 */
	public boolean isAmbiguous()
	{
		return tables.size() > 1;
	}

	/**
	 * The table of a column by its qualifier (see convert).
	 */
	public ColumnRef tableOf(ColumnExpr column)
	{
		// A column with no table reference is passed as unqualified, so it follows the
		// single-table rule.
		return convert(column.getTableRef() == null ? null : column.getTableRef().getName());
	}
}
