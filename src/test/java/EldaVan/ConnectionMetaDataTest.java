/*
 * Checks the DatabaseMetaData the driver builds from its table and procedure scripts through a
 * connection given only AccountName. The checks cover table and column lists, column types and
 * order, report pseudo columns, keys and indexes, and procedures with their parameters. The
 * Tables, Views, BrowsableSchemas and PseudoColumns properties narrow or widen what is listed.
 * Every result set is read through column, which joins the named columns of each row with spaces
 * and closes the set.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConnectionMetaDataTest {

	@Test
	void tablesAndColumnsComeFromTheScripts() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme")) {
			DatabaseMetaData metaData = connection.getMetaData();
			List<String> tables = column(metaData.getTables(null, null, "%", null), "TABLE_NAME");
			// 60 scripts give 60 entries, and Sys_ tables stay out of the list.
			assertEquals(60, tables.size());
			assertTrue(tables.containsAll(Arrays.asList("Account", "Users", "CallsReport", "WFMTimeseriesReport")));
			assertFalse(tables.contains("Sys_Connect"));
			// Asking for type VIEW returns the same 60, while asking for TABLE returns none, so
			// every script is listed as a view.
			assertEquals(60, column(metaData.getTables("Talkdesk", "Talkdesk", null, new String[] { "VIEW" }), "TABLE_TYPE").size());
			assertEquals(0, column(metaData.getTables(null, null, "%", new String[] { "TABLE" }), "TABLE_NAME").size());
			// Every attr of the 60 scripts is a column, the scripts with a raw '<' in a value too.
			assertEquals(707, column(metaData.getColumns(null, null, "%", "%"), "COLUMN_NAME").size());
			try (ResultSet columns = metaData.getColumns(null, null, "Users", null)) {
				List<String> row = new ArrayList<>();
				while (columns.next()) {
					row.add(columns.getString("COLUMN_NAME") + " " + columns.getInt("DATA_TYPE") + " " + columns.getInt("ORDINAL_POSITION") + " " + columns.getString("IS_NULLABLE"));
				}
				// DATA_TYPE holds java.sql.Types codes: 12 VARCHAR, 16 BOOLEAN, 4 INTEGER and 93
				// TIMESTAMP. Only the key column Id is not nullable.
				assertEquals(Arrays.asList("Id 12 1 NO", "Email 12 2 YES", "Name 12 3 YES", "Active 16 4 YES", "Gender 12 5 YES",
					"Extension 4 6 YES", "ExternalPhoneNumber 12 7 YES", "CreatedAt 93 8 YES"), row);
			}
			// The inputs of a report are its pseudo columns, not columns.
			assertFalse(column(metaData.getColumns(null, null, "CallsReport", null), "COLUMN_NAME").contains("TimespanFrom"));
			// getPseudoColumns takes a LIKE pattern, and Timespan% yields TimespanFrom first,
			// typed as TIMESTAMP.
			try (ResultSet pseudo = metaData.getPseudoColumns(null, null, "CallsReport", "Timespan%")) {
				assertTrue(pseudo.next());
				assertEquals("TimespanFrom", pseudo.getString("COLUMN_NAME"));
				assertEquals(Types.TIMESTAMP, pseudo.getInt("DATA_TYPE"));
			}
		}
	}

	@Test
	void primaryKeysAndIndexesAreTheKeyColumnsOfTheScripts() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme")) {
			DatabaseMetaData metaData = connection.getMetaData();
			// A composite key is returned with its columns in order, UserId before QueueId.
			assertEquals(Arrays.asList("UserId", "QueueId"), column(metaData.getPrimaryKeys(null, null, "UserQueues"), "COLUMN_NAME"));
			try (ResultSet index = metaData.getIndexInfo(null, null, "Users", false, false)) {
				assertTrue(index.next());
				// Users has exactly one index, the primary key on Id, named PrimaryKey and
				// reported unique.
				assertEquals("Id PrimaryKey false", index.getString("COLUMN_NAME") + " " + index.getString("INDEX_NAME") + " " + index.getBoolean("NON_UNIQUE"));
				assertFalse(index.next());
			}
		}
	}

	@Test
	void tablesViewsAndBrowsableSchemasRestrictTheMetadata() throws Exception {
		// Tables takes a comma list that ignores spaces and case, so account finds Account; the
		// list returned is sorted by name.
		try (Connection tables = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;Tables=Users, account");
			Connection views = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;Views=Queues");
			Connection schemas = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;BrowsableSchemas=Other")) {
			assertEquals(Arrays.asList("Account", "Users"), column(tables.getMetaData().getTables(null, null, "%", null), "TABLE_NAME"));
			// 14 is the eight Users columns listed above plus six of Account.
			assertEquals(14, column(tables.getMetaData().getColumns(null, null, "%", "%"), "COLUMN_NAME").size());
			assertEquals(Arrays.asList("Queues"), column(views.getMetaData().getTables(null, null, "%", null), "TABLE_NAME"));
			// A BrowsableSchemas value naming no existing schema hides every schema, and with them
			// every table.
			assertEquals(0, column(schemas.getMetaData().getSchemas(), "TABLE_SCHEM").size());
			assertEquals(0, column(schemas.getMetaData().getTables(null, null, "%", null), "TABLE_NAME").size());
		}
	}

	@Test
	void pseudoColumnsNamedAreReportedAsColumns() throws Exception {
		// PseudoColumns holds table=column pairs split by ';', with * standing for every table,
		// and is quoted because of the ';'. UserStatusReport therefore gets only TimespanTo, while
		// CallsReport gets both.
		try (Connection connection = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;PseudoColumns=\"CallsReport=TimespanFrom;*=TimespanTo\"")) {
			assertEquals(Arrays.asList("TimespanTo"), column(connection.getMetaData().getColumns(null, null, "UserStatusReport", "Timespan%"), "COLUMN_NAME"));
			assertEquals(Arrays.asList("TimespanFrom", "TimespanTo"), column(connection.getMetaData().getColumns(null, null, "CallsReport", "Timespan%"), "COLUMN_NAME"));
		}
	}

	@Test
	void proceduresAndTheirParameters() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:talkdesk:AccountName=acme")) {
			DatabaseMetaData metaData = connection.getMetaData();
			// Procedures come back sorted by name.
			assertEquals(Arrays.asList("DownloadPromptAudioFile", "GetCallRecordings", "GetOAuthAccessToken"),
				column(metaData.getProcedures(null, null, "%"), "PROCEDURE_NAME"));
			List<String> rows = new ArrayList<>();
			try (ResultSet columns = metaData.getProcedureColumns(null, null, "GetCallRecordings", "%")) {
				while (columns.next()) {
					rows.add(columns.getString("COLUMN_NAME") + " " + columns.getShort("COLUMN_TYPE") + " " + columns.getInt("DATA_TYPE") + " " + columns.getInt("ORDINAL_POSITION") + " " + columns.getShort("NULLABLE")
						+ " " + columns.getString("CHAR_OCTET_LENGTH"));
				}
			}
			// A string's octet length allows three bytes per character, as INFORMATION_SCHEMA.PARAMETERS gives it.
			assertEquals(Arrays.asList("CallId 1 12 1 0 6000", "Id 3 12 1 1 6000", "CreatedAt 3 93 2 1 null", "Index 3 4 3 1 null", "Duration 3 4 4 1 null",
				"Type 3 12 5 1 6000", "Agents 3 12 6 1 6000"), rows);
			// With procedure pattern %, the Encoding parameter is found across all procedures, and
			// its default is BASE64.
			try (ResultSet columns = metaData.getProcedureColumns(null, null, "%", "Encoding")) {
				assertTrue(columns.next());
				assertEquals("BASE64", columns.getString("COLUMN_DEF"));
			}
			// A single-quoted attribute is read as well.
			try (ResultSet columns = metaData.getProcedureColumns(null, null, "GetOAuthAccessToken", "ExpiresIn")) {
				assertTrue(columns.next());
				assertEquals("The remaining lifetime on the access token. A -1 denotes that it will not expire.", columns.getString("REMARKS"));
			}
		}
	}

	/** The values of the columns of each row, separated by spaces. */
	static List<String> column(ResultSet rows, String... names) throws Exception {
		List<String> values = new ArrayList<>();
		// Taking the set into try-with-resources closes it even when reading fails, so callers
		// pass the set in and never close it themselves.
		try (ResultSet result = rows) {
			while (result.next()) {
				StringBuilder row = new StringBuilder();
				for (String name : names) {
					// A space goes only between values, and a SQL NULL is appended as the text
					// null.
					row.append(row.length() > 0 ? " " : "").append(result.getString(name));
				}
				values.add(row.toString());
			}
		}
		return values;
	}
}
