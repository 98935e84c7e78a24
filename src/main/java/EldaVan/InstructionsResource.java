/*
 * Serves a one-row, one-column system table whose single cell holds an applies-to header followed
 * by the text of a bundled instructions resource.
 */
package EldaVan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class InstructionsResource extends SystemTable {

	public InstructionsResource() {
		super("sys_instructions");
	}

	@Override
	public void defineColumns() throws Exception {
		this.columnDefs = new ColumnMeta[1];
		// One column named Instruction, at index 0, defined before the base class completes the
		// definitions.
		this.columnDefs[0] = createColumn(0, "Instruction", 4000);

		super.defineColumns();
	}

	@Override
	public List<RecordStore> execute(Executor rawExecutor, ParsedQuery query, RowSource from, PropertyList now) throws Exception {
		EtlExecutor etlExecutor = (EtlExecutor)rawExecutor;

		//Loading the properties of the connection.
		ConnectionSettings config = etlExecutor.getConnectionSettings();

		//Getting the result set
		List<RecordStore> list = new ArrayList<RecordStore>();

		ColumnMeta[] columns = prepareColumns(this.columnDefs, null);
		HashMap columnHash = indexColumns(columns);

		final String BOTH_RESOURCE_FILE = "instructions.md";

		String applies_to = "";
		try {
			// format fills placeholders {0} to {4} from the array, so the resource text follows a
			// line break after the header.
			applies_to = StringUtils.format("Applies to: {0} Driver for {1} build {2}.{3}{4}", false, new String[] {"Examplesoft", "Talkdesk", "26.0.9839.0" , StringUtils.NEW_LINE, ResourceReader.getInstance().readText(BOTH_RESOURCE_FILE)});
		}	
		catch(Exception e){
			// A read failure becomes a core SqlException naming the resource.
			throw SqlException.create(ErrorCategory.CORE, e, "Error reading the resource file : '{0}'", new Object[] {BOTH_RESOURCE_FILE});
		}

		Vector rowset = new Vector(columns.length);
		// setSize makes slot 0 exist for set; the capacity passed to the constructor alone would
		// leave the vector empty.
		rowset.setSize(columns.length);
		rowset.set(0, applies_to );

		ResultRow resultRow = new ResultRow("",new RowData(false,columnHash,rowset,null));
		list.add( new RowRecordStore( resultRow, true ) );

		return list;
	}
}
