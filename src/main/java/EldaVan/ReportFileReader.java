/*
 * read maps each column's JSON path to its column name and streams the report file through a JSON
 * reader, which calls onRow for each record found at the repeat path. onRow prepares the column
 * encoders once, from the first record's map, stores typed values, and copies the record into the
 * buffer's rows once, or once per expanded part.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads the file of a report: a JSON array of rows keyed by the column titles (the columns'
 * internal names), at the table's repeatxpath. Dates are read as the REST tables' are. A table
 * with expandcolumns gives a row for each part of that column's value, split at the
 * expanddelimiter, and none when it is null.
 */
public class ReportFileReader implements RowListener
{
	private final ConnectionSettings settings;
	private final String uri;
	private final TableMetadata table;
	private final SqlParser statement;
	private final TypeMap columns;
	/**
	 * Shared by prepareColumns and storeValues across all rows of one reader.
	 */
	private final Hashtable cache = new Hashtable();
	/**
	 * Null until the first row arrives; it then holds that row's map for every later row.
	 */
	private HashMap names;

	public ReportFileReader(ConnectionSettings settings, String uri, TableMetadata table, SqlParser statement, TypeMap columns)
	{
		this.settings = settings;
		this.uri = uri;
		this.table = table;
		this.statement = statement;
		this.columns = columns;
	}

	/**
	 * Reads the rows of the file into the buffer's rows.
	 */
	public void read(ResultBuffer rows) throws ConfigException
	{
		String root = StringUtils.orDefault(table.getProperty("other:repeatxpath"), "json");
		Hashtable<String, String> paths = new Hashtable<String, String>();
		for (ColumnMeta column : columns.getColumns())
		{
			// With the default root "json" and internal name "Calls", the path "json/Calls" maps
			// to the column's name; a column without an internal name uses its own name in the
			// path.
			paths.put(root + "/" + StringUtils.orDefault(column.getProperty("other:internalname"), column.getName()), column.getName());
		}
		List<String> roots = new ArrayList<String>();
		roots.add(root);
		JsonResponseReader reader = new JsonResponseReader(rows);
		reader.setColumnMap(paths);
		// Fields with no mapped path are skipped instead of failing the read.
		reader.setSkipUnmapped(true);
		reader.setStrict(false);
		reader.setRowListener(this);
		reader.setRepeatPaths(roots);
		new ResponseParser(RestClient.createRequest(settings, uri, "application/json"), reader).parse();
	}

	@Override
	public void onRow(ResultBuffer row) throws ConfigException
	{
		RecordStore record = row.getCurrentRecord();
		if (names == null)
		{
			names = record.getMap();
			ValueEncoder.prepareColumns(names, columns, statement.getStatement(), cache);
		}
		ValueEncoder.storeValues(names, record.getList(), cache);
		String expand = table.getProperty("other:expandcolumns");
		// Without expandcolumns the array holds one null element, so the loop adds one unchanged
		// copy; with it, a value split into two parts gives two rows that differ only in that
		// column.
		String[] parts = expand == null ? new String[1] : StringUtils.split(record.getValue(expand), table.getProperty("other:expanddelimiter"));
		for (String part : parts)
		{
			// Each part gets its own copy, so setting the expand column leaves the record and the
			// other copies untouched.
			RecordStore copy = RecordStoreFactory.create();
			copy.copyFrom(record);
			if (expand != null)
			{
				copy.setValue(expand, part);
			}
			row.getRows().add(copy);
		}
	}
}
