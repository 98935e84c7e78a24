/*
 * Wraps record stores as a ListResult whose columns and rows are built lazily. The first
 * getColumns or next call runs resolve, which matches each select item against the extras type map
 * of the FROM table and makes a default column for each item left unmatched. It then converts the
 * records into rows with the connection's value format. setExtras clears the resolved flag, so the
 * next call rebuilds both.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The rows of named records as the result of a SELECT of one table's columns: each select item
 * names a column, whose metadata comes from the type map of the table (the extras, by lower-case
 * table name); a column the type map does not know is text.
 */
public class TableResult extends ListResult
{
	private final ConnectionSettings connection;
	private final SelectStatement select;
	private final List<RecordStore> records;
	/**
	 * Keys are lower-cased table names; the map starts empty, so without setExtras every column is
	 * a default one.
	 */
	private Hashtable<String, TypeMap> extras = new Hashtable<String, TypeMap>();
	private boolean resolved;

	public TableResult(ConnectionSettings connection, SelectStatement select, List<RecordStore> records)
	{
		// Starts with no columns; resolve later stores the real content.
		super(new ColumnMeta[0], null);
		this.connection = connection;
		this.select = select;
		this.records = records;
	}

	public void setExtras(Hashtable<String, TypeMap> extras)
	{
		this.extras = extras;
		this.resolved = false;
	}

	@Override
	public ColumnMeta[] getColumns() throws ConfigException
	{
		resolve();
		return super.getColumns();
	}

	@Override
	public boolean next() throws ConfigException
	{
		resolve();
		return super.next();
	}

	private void resolve() throws ConfigException
	{
		if (resolved)
		{
			return;
		}
		ColumnRef table = select.from();
		// A statement without FROM uses no type map.
		TypeMap types = table == null ? null : extras.get(table.getName().toLowerCase());
		List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
		for (SelectItem item : select.items())
		{
			ColumnMeta found = null;
			for (int i = 0; types != null && i < types.size(); i++)
			{
				// The found == null guard keeps the first column that matches, ignoring case, when
				// several share a name.
				found = found == null && types.getNameAt(i).equalsIgnoreCase(item.getName()) ? types.getColumns()[i] : found;
			}
			// A default column's index is its place in the select list: an unmatched third item
			// gets 3.
			columns.add(found != null ? found : new ColumnMeta(columns.size() + 1, null, null, table == null ? null : table.getName(),
				null, item.getName(), null, 12, 2000, -1, -1, false, false, false, true, true, false, true, null, null, null));
		}
		ColumnMeta[] metas = columns.toArray(new ColumnMeta[0]);
		try
		{
			setContent(metas, toRows(records, metas, connection.getValueFormat()));
		}
		catch (Exception e)
		{
			// Any failure while building rows is rethrown through SqlException.wrap with the CORE
			// category.
			throw SqlException.wrap(e, ErrorCategory.CORE);
		}
		// Set only after the content is stored, so a failed resolve is retried on the next call.
		resolved = true;
	}
}
