/*
 * Keeps replication status rows in an in-memory SQLite database through a StatusStore, calling
 * createTable, insert, find, update and dropTable in that order. Two stores over the same table
 * use different ReplicationConfig key columns, which shows that keyColumn decides which row find
 * returns. Values are written by index into StatusRecord.values and read back by column name
 * through getValue.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class StatusTableTest {

	@Test
	void statusRowsLiveInTheSqliteCache() throws Exception {
		try (Connection cache = DriverManager.getConnection("jdbc:sqlite::memory:")) {
			Executor executor = new CacheExecutor(cache);
			ColumnRef table = ColumnRef.of(null, null, "ReplicationStatus").build();
			ReplicationConfig byId = new ReplicationConfig();
			byId.keyColumn = "_id";
			StatusStore store = StatusStores.getCurrent().create(null, executor, table, byId);
			store.createTable();

			ReplicationJob job = new ReplicationJob();
			job.id = "Users_copy";
			String id = StatusKeys.recordId(job.id, "Users", "Users_copy");
			Timestamp run = Timestamp.valueOf("2024-05-01 10:00:00");
			// Values follow the order of StatusTable.COLUMNS; the getValue checks below confirm
			// index 7 is Status, 8 is Info and 9 is AffectedRows.
			store.insert(new StatusRecord(StatusTable.COLUMNS, new Object[] { id, job.id, "Users", "Users_copy",
				"SELECT * FROM Users", run, run, "R", null, 0, null }));
			// Keyed by _id, a different source table gives a different record id, and find returns
			// null.
			assertNull(store.find(job, "Teams", "Users_copy"));

			StatusRecord found = store.find(job, "Users", "Users_copy");
			assertEquals("R", store.getValue("Status", found));
			assertEquals(run, store.getValue("LastRunTime", found));
			found.values[7] = "S";
			found.values[9] = 203;
			store.update(found);
			found = store.find(job, "Users", "Users_copy");
			assertEquals("S", store.getValue("Status", found));
			assertEquals(203, store.getValue("AffectedRows", found));
			// The column name must match in case: "status" in lower case throws.
			assertThrows(Exception.class, () -> store.getValue("status", store.find(job, "Users", "Users_copy")));

			// keyed by ReplicateId, the job's row is found whatever the source and destination
			ReplicationConfig byJob = new ReplicationConfig();
			byJob.keyColumn = "ReplicateId";
			StatusStore jobStore = StatusStores.getCurrent().create(null, executor, table, byJob);
			// Keyed by ReplicateId, only job.id is matched, so Teams/Teams_copy still finds the
			// Users row. The update is then seen through the first store.
			found = jobStore.find(job, "Teams", "Teams_copy");
			found.values[8] = "done";
			jobStore.update(found);
			assertEquals("done", store.getValue("Info", store.find(job, "Users", "Users_copy")));

			store.dropTable();
			// After dropTable, find throws instead of returning null.
			assertThrows(Exception.class, () -> store.find(job, "Users", "Users_copy"));
		}
	}
}
