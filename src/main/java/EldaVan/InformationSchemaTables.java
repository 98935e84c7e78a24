/*
 * Provides the INFORMATION_SCHEMA.PARAMETERS table. The constructor builds the column metadata
 * once; getColumns gives it out only for that table, and select runs ProcedureParametersResult and
 * copies the requested columns out of each row.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.List;

/**
 * The INFORMATION_SCHEMA tables of the engine: PARAMETERS, the parameters of the data source's
 * stored procedures.
 */
public class InformationSchemaTables implements TableProvider
{
	public static final String SCHEMA = "INFORMATION_SCHEMA";

	private static final String[] PARAMETER_COLUMNS = { "SPECIFIC_CATALOG", "SPECIFIC_SCHEMA", "SPECIFIC_NAME", "ORDINAL_POSITION",
		"PARAMETER_MODE", "PARAMETER_NAME", "DATA_TYPE", "CHARACTER_MAXIMUM_LENGTH", "CHARACTER_OCTET_LENGTH", "NUMERIC_PRECISION",
		"NUMERIC_SCALE", "CHARACTER_SET_NAME", "COLLATION_NAME", "DTD_IDENTIFIER", "ROUTINE_TYPE" };

	private final ColumnMeta[] parameterColumns;

	public InformationSchemaTables()
	{
		parameterColumns = new ColumnMeta[PARAMETER_COLUMNS.length];
		for (int i = 0; i < PARAMETER_COLUMNS.length; i++)
		{
			String name = PARAMETER_COLUMNS[i];
			// ORDINAL_POSITION, the *_LENGTH columns and the NUMERIC_ columns are numbers; every
			// other column is text.
			boolean number = name.equals("ORDINAL_POSITION") || name.endsWith("_LENGTH") || name.startsWith("NUMERIC_");
			// Number columns get java.sql.Types INTEGER (4) and the rest VARCHAR (12), each with
			// its own fixed size values; ordinals start at 1.
			parameterColumns[i] = new ColumnMeta(i + 1, null, SCHEMA, "PARAMETERS", null, name, null, number ? 4 : 12,
				number ? 11 : 255, number ? 10 : -1, number ? 0 : -1, false, false, number, true, true, false, true, null, null, null);
		}
	}

	@Override
	public ColumnMeta[] getColumns(String schema, String table) throws Exception
	{
		// Schema and table names are compared without regard to case; any other table gives null.
		return SCHEMA.equalsIgnoreCase(schema) && "PARAMETERS".equalsIgnoreCase(table) ? parameterColumns : null;
	}

	@Override
	public List<Object[]> select(ConnectionSettings connection, SqlParser select, ColumnMeta[] columns, ExecutionHandle handle)
		throws Exception
	{
		// A new query context is made on every call from the connection's options and an empty
		// property list.
		QueryContext context = new QueryContext(new QueryOptions(connection), new PropertyList());
		Result result = new ProcedureParametersResult(context, parameterColumns).execute();
		List<Object[]> rows = new ArrayList<Object[]>();
		try
		{
			while (result.next())
			{
				Object[] row = new Object[columns.length];
				for (int k = 0; k < columns.length; k++)
				{
					// The requested columns may be a subset in any order, so each one is read at
					// its 1-based index minus 1, converted to its own type.
					row[k] = result.getValue(columns[k].getIndex() - 1, columns[k].getType());
				}
				rows.add(row);
			}
		}
		finally
		{
			result.close();
		}
		return rows;
	}
}
