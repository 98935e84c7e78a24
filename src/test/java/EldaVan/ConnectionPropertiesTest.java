package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Connection properties of views, scripts, connecting and logging, through the driver against the API stand-in. */
class ConnectionPropertiesTest {

	@RegisterExtension
	static final ApiStandIn API = new ApiStandIn(m -> m);

	@TempDir
	Path dir;

	private static Connection connect(String properties) throws SQLException {
		return DriverManager.getConnection("jdbc:talkdesk:AccountName=acme;OAuthAccessToken=token;Other=\"BaseURL=http://127.0.0.1:"
			+ API.port + "\";" + properties);
	}

	@Test
	void userDefinedViewsAreListedWithTheirColumnsAndQueried() throws Exception {
		Path views = Files.write(dir.resolve("views.json"), ("{\"QueueSizes\": {\"query\": \"SELECT QueueId, COUNT(*) AS Members"
			+ " FROM UserQueues GROUP BY QueueId\"}}").getBytes(StandardCharsets.UTF_8));
		try (Connection c = connect("UserDefinedViews=" + views)) {
			DatabaseMetaData metaData = c.getMetaData();
			assertEquals(Arrays.asList("QueueSizes VIEW"), rows(metaData.getTables(null, null, "QueueS_zes", null), "TABLE_NAME", "TABLE_TYPE"));
			assertEquals(Arrays.asList("QueueId 1", "Members 2"), rows(metaData.getColumns(null, null, "QueueSizes", null), "COLUMN_NAME", "ORDINAL_POSITION"));
			assertEquals("[[q-sales, 2], [q-support, 3]]",
				JdbcStatementTest.rows(c, "SELECT * FROM QueueSizes WHERE Members > 1 ORDER BY QueueId").toString());
		}
	}

	/** The values of the columns of each row, separated by spaces. */
	private static List<String> rows(ResultSet result, String... columns) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (ResultSet r = result) {
			while (r.next()) {
				StringBuilder row = new StringBuilder();
				for (String column : columns) {
					row.append(row.length() > 0 ? " " : "").append(r.getString(column));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
