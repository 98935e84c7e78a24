/*
 * Answers metadata questions for a connection from its Settings. Columns pass straight through to
 * settings.getColumns. Procedures are found by scanning the script names of the schema catalog. A
 * procedure's parameters are the pseudo-columns of the metadata that settings gives for it, so
 * listProcedures and listParameters both rest on settings.getMetadata, looked up by the script
 * name without its extension.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The metadata of a connection's data source: tables from the settings, stored procedures from
 * the schema scripts (the hidden ones left out), whose inputs are their parameters.
 */
public class DefaultMetadataSource implements MetadataSource
{
	private final Settings settings;

	public DefaultMetadataSource(Settings settings)
	{
		this.settings = settings;
	}

	@Override
	public ColumnMeta[] getColumns(String catalog, String schema, String table) throws Exception
	{
		return settings.getColumns(catalog, schema, table);
	}

	@Override
	public ProcedureInfo[] listProcedures(String schemaPattern, String procedurePattern) throws Exception
	{
		String[] scripts = SchemaCatalog.forTalkdesk().getSchemaNames();
		// The names are sorted so that procedures come back in name order, whatever order the
		// catalog gives.
		Arrays.sort(scripts);
		List<ProcedureInfo> result = new ArrayList<ProcedureInfo>();
		for (String script : scripts)
		{
			if (script.endsWith(".RSB"))
			{
				// Only .RSB scripts count, and their last four characters (the extension) are cut
				// off before the lookup.
				TableMetadata procedure = settings.getMetadata(script.substring(0, script.length() - 4));
				// A script with no metadata, one whose hidden property is "true" in any case, or
				// one whose name fails the pattern is skipped; a null pattern keeps every
				// procedure.
				if (procedure != null && !"true".equalsIgnoreCase(procedure.getProperty("other:ishidden"))
					&& (procedurePattern == null || TextUtil.matches(procedure.getTableName(), procedurePattern)))
				{
					result.add(new ProcedureInfo(procedure.getTableName(), procedure.getProperty("description")));
				}
			}
		}
		return result.toArray(new ProcedureInfo[0]);
	}

	@Override
	public ParamInfo[] listParameters(String catalog, String schema, String procedure) throws Exception
	{
		TableMetadata metadata = settings.getMetadata(procedure);
		List<ParamInfo> result = new ArrayList<ParamInfo>();
		if (metadata == null)
		{
			return new ParamInfo[0];
		}
		for (ColumnMeta column : metadata.getTypeMap().getColumns())
		{
			// Only pseudo-columns become inputs. The position is result.size() + 1, so the first
			// one found is 1 and the next is 2, whatever its place among the columns.
			if ("true".equalsIgnoreCase(column.getProperty("ispseudocolumn")))
			{
				result.add(new ParamInfo(metadata.getTableName(), result.size() + 1, 1, column.getName(), column.getTypeName(),
					column.getType(), column.getLength(), column.getPrecision(), column.getScale()));
			}
		}
		return result.toArray(new ParamInfo[0]);
	}
}
