/*
 * Builds an in-memory result listing stored-procedure parameters, one row per parameter, across
 * every schema from getSchemas. For each schema it either takes nameFilter as the only procedure
 * name or lists all procedures. It then asks the schema metadata for each procedure's parameters
 * and turns each parameter into a row of named columns through toParameterRow.
 */
package EldaVan;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

final class ProcedureParametersResult extends ProcedureResultBase {

	public ProcedureParametersResult(QueryContext queryContext, ColumnMeta[] spec) {
		super(queryContext, spec);
	}

	@Override
	public Result execute() throws Exception {
		// initalize result list
		List<RecordStore> resultTable = new ArrayList<RecordStore>();

		for (SchemaEntry item : getSchemas().items) { // schemas
			ArrayList<String> procs = new ArrayList<String>();

			// nameFilter is used as is in every schema, without checking that such a procedure
			// exists there.
			if (nameFilter != null) {
				procs.add(nameFilter);
			} else {
				// get available procs
				ProcedureInfo[] val = new ProcedureInfo[0];
				// A failed listing is reported to errorSink when one is set, and the empty array
				// stays in place, so that schema or procedure adds no rows and the loop continues.
				try {
					val = item.metadata.listProcedures((String) null, (String) null);
				} catch (Exception ex) {
					if (this.errorSink != null)
						this.errorSink.report(0, this.context, StringUtils.stackTraceOf(ex));
				}

				// collect procs
				for (ProcedureInfo proc : val) {
					procs.add(proc.getName());
				}
			}

			// get procedures params
			for (String proc : procs) {
			  ParamInfo[] params = new ParamInfo[0];

				try {
					params = item.metadata.listParameters(null, null, proc);
				} catch (Exception ex) {
					if (this.errorSink != null)
						this.errorSink.report(0, this.context, StringUtils.stackTraceOf(ex));
				}

				for (ParamInfo param : params) {
					resultTable.add(toParameterRow(item, param));
				}
			}
		}

		// create result from result table
		return new ListResult(this.resultSettings, resultTable, this.spec);
	}

	private RecordStore toParameterRow(SchemaEntry schema, ParamInfo source) throws ConfigException {
		RecordStore rs = RecordStoreFactory.create();
		rs.setValue("SPECIFIC_CATALOG", "def");
		rs.setValue("SPECIFIC_SCHEMA", schema.schemaName);
		rs.setValue("SPECIFIC_NAME", source.getSpecificName());
		rs.setValue("ORDINAL_POSITION", source.getOrdinal() + "");
		// Modes 1, 4 and 2 map to IN, OUT and INOUT. Any other mode leaves PARAMETER_MODE unset.
		if (1 == source.getMode()) {
			rs.setValue("PARAMETER_MODE", "IN");
		} else if (4 == source.getMode()) {
			rs.setValue("PARAMETER_MODE", "OUT");
		} else if (2 == source.getMode()) {
			rs.setValue("PARAMETER_MODE", "INOUT");
		}
		rs.setValue("PARAMETER_NAME", source.getParamName());
		rs.setValue("DATA_TYPE", source.getDataTypeName());

		// value type length on strings
		if (source.getType() == Types.VARCHAR) {
			rs.setValue("CHARACTER_MAXIMUM_LENGTH", source.getLength() + "");
			// The octet length counts three bytes per character, so length 50 gives 150.
			rs.setValue("CHARACTER_OCTET_LENGTH", source.getLength() * 3 + "");
			rs.setValue("CHARACTER_SET_NAME", "utf8");
			rs.setValue("COLLATION_NAME", "utf8");
		} else {
			rs.setValue("NUMERIC_PRECISION", source.getPrecision() + "");
			rs.setValue("NUMERIC_SCALE", source.getScale() + "");
		}

		// get maped field Type
		String type = TypeFormatter.format(source.getType(), source.getLength(), source.getPrecision(),
				source.getScale(), true);
		rs.setValue("DTD_IDENTIFIER", type);
		rs.setValue("ROUTINE_TYPE", "PROCEDURE");
		return rs;
	}

}
